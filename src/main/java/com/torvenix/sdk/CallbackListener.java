package com.torvenix.sdk;

/**
 * 旧版登录、支付回调
 */
public interface CallbackListener extends BMLoginCallbackListener, BMPaymentCallbackListener {
}
