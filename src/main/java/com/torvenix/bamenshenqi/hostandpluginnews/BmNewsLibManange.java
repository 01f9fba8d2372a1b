/*
 * Keeps one static listener for the plug-in to read. A later setJiaLibInIt call overwrites it, and
 * it stays null until the first call.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 插件库初始化监听：宿主注册，插件读取
 */
public class BmNewsLibManange {

    public static SDKCallBackListener jiaLibListener;

    public static void setJiaLibInIt(SDKCallBackListener listener) {
        jiaLibListener = listener;
    }
}
