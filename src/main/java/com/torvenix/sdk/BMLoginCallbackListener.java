/*
 * The login result arrives as a Bundle, so the implementer must know its keys.
 */
package com.torvenix.sdk;

import android.os.Bundle;

/**
 * 登录回调
 */
public interface BMLoginCallbackListener {

    void onLoginSuccess(Bundle bundle);
}
