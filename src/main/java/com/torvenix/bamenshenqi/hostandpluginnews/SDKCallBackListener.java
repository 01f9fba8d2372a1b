/*
 * Callback with an untyped Object argument, so the receiver must check the argument's type before
 * casting it.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 插件回调宿主
 */
public interface SDKCallBackListener {

    void onSccueess(Object object);
}
