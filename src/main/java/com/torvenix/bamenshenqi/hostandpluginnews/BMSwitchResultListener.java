/*
 * Passed into onBmSwitchAccount so the host can report back to the plug-in.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 宿主通知插件：切换账号已完成
 */
public interface BMSwitchResultListener {

    void onSwitchSuccess();
}
