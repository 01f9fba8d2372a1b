/*
 * Lets the plug-in ask the host to switch accounts, handing over the listener the host answers
 * through.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 插件通知宿主：用户切换账号
 */
public interface BMSwitchAccountCallBackListener {

    void onBmSwitchAccount(BMSwitchResultListener mBMSwitchListener);
}
