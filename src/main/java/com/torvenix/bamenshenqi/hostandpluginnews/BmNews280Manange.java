/*
 * Keeps the login and account-switch listeners in static fields. The host sets them through the
 * two init methods and the plug-in reads the fields directly. Each call replaces the previous
 * listener, and a field stays null until its method runs.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 2.8.0 登录、切换账号监听：宿主注册，插件读取
 */
public class BmNews280Manange {

    public static SDKCallBackListener loginListener;

    public static BMSwitchAccountCallBackListener switchAccountListener;

    public static void logininit(SDKCallBackListener listener) {
        loginListener = listener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchAccountListener = listener;
    }
}
