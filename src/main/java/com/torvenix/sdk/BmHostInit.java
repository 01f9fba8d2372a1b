/*
 * Single start-up entry point that delegates to PluginLoader's start-up load and passes no
 * callback.
 */
package com.torvenix.sdk;

import android.content.Context;

/**
 * 宿主进程初始化：启动时加载本地插件（不存在时从assets复制）
 */
public class BmHostInit {

    public static void initBm(Context context) {
        PluginLoader.getInstance().loadPluginOnStart(context, null);
    }
}
