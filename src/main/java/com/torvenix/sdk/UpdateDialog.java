/*
 * Builds a non-cancelable update prompt from the shared AppConfig. The message is fixed at
 * construction, so AppConfig must already be filled when the dialog is created, and the caller
 * must call show.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 插件更新弹窗：立即更新回调 true，下次再说回调 false
 */
public class UpdateDialog {

    private final AlertDialog dialog;

    public UpdateDialog(Context context, final InitCallback<Boolean> callback) {
        AppConfig config = AppConfig.getInstance();
        // Shows the size in megabytes with two decimals: a packageSize of 5,242,880 gives "5.00M".
        // A null updateContent becomes an empty last line.
        String message = "新版本：" + config.packageVersionName
                + "\n大小：" + String.format("%.2f", config.packageSize / 1024f / 1024f) + "M"
                + "\n" + (config.updateContent == null ? "" : config.updateContent);
        // Because setCancelable(false) is set, back and outside taps do not close the dialog,
        // which leaves the two buttons that each answer the callback.
        dialog = new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onResult(false);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
