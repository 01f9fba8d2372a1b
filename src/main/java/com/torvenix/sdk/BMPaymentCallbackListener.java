/*
 * The three outcomes of a payment each carry the game's order number. Only the cancel callback has
 * no code or message.
 */
package com.torvenix.sdk;

/**
 * 支付回调
 */
public interface BMPaymentCallbackListener {

    void onPaymentSuccess(int resCode, String resMsg, String gameOrderNo);

    void onPaymentError(int resCode, String resMsg, String gameOrderNo);

    void onPayCancel(String gameOrderNo);
}
