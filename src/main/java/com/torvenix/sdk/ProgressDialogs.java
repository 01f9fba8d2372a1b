/*
 * Builds a message-only dialog but does not show it; the caller must show and dismiss it.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 加载中弹窗
 */
public class ProgressDialogs {

    public static AlertDialog create(Context context, String text) {
        return new AlertDialog.Builder(context).setMessage(text).create();
    }
}
