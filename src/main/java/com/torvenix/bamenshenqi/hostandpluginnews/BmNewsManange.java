/*
 * Stores the payment listener in a static field. payInit replaces any earlier one, and readers see
 * null until it is called.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 支付监听：宿主注册，插件读取
 */
public class BmNewsManange {

    public static SDKCallBackListener payListener;

    public static void payInit(SDKCallBackListener listener) {
        payListener = listener;
    }
}
