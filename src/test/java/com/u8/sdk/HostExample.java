/*
 * Runs the whole SDK flow in one method and calls show after each step. show prints each game
 * callback once and prints a dialog or toast only when it differs from the last one printed.
 */
package com.u8.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.UserExtraData;
import com.torvenix.sdk.PluginLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the game framework and the game around the SDK, on Robolectric, with the SDK
 * server stand-in on loopback, and prints what the game and the player see. Not part of the test
 * run: mvn -q test -Dtest=HostExample
 */
public class HostExample extends SdkTestBase {

    /**
     * Index of the first entry in received not yet printed, so each callback is printed once.
     */
    private int shown;
    /**
     * The last dialog and toast printed; show compares new ones against these.
     */
    private AlertDialog lastDialog;
    private String lastToast;

    private void show(String step) {
        // Idling first lets posted callbacks, dialogs and toasts arrive before anything is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        while (shown < received.size()) {
            System.out.println("   game got: " + received.get(shown++));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so a new dialog with the same text still prints.
        if (dialog != null && dialog != lastDialog) {
            lastDialog = dialog;
            System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // Compared by text, so an identical toast from a later step is not printed again.
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("   toast: " + toast);
        }
    }

    @Test
    public void run() throws Exception {
        HongguoProxyApplication proxy = new HongguoProxyApplication();
        proxy.onProxyAttachBaseContext(app);
        proxy.onProxyCreate();
        show("app start: plug-in loaded = " + PluginLoader.pluginLoaded);

        initSdk();
        show("initSDK");

        HongguoSDK.getInstance().login();
        signIn();
        show("login(), signed in on the plug-in's screen; plug-in version " + plugin().packageInfo.versionCode);

        HongguoSDK.getInstance().submitGameData(new UserExtraData("一区"));
        // Drains the main looper so the plug-in has the server name before it is read by
        // reflection.
        shadowOf(Looper.getMainLooper()).idle();
        show("submitGameData: the plug-in has server "
                + pluginClass("com.torvenix.plugin.mvp.BmPluginInIt").getField("serviceInfo").get(null));

        HongguoSDK.getInstance().pay(new PayParams("202612180000000000000001", "60钻石", 6, "勇者", "3", "一区"));
        // pay alone only opens the plug-in's screen; the 支付 button must be clicked to finish the
        // payment.
        click(openPluginScreen(), "支付");
        show("pay 6 for 60钻石, 支付 pressed");

        // A second login opens the plug-in's login screen, which is where the 切换账号 button is
        // clicked.
        HongguoSDK.getInstance().login();
        Activity loginScreen = openPluginScreen();
        click(loginScreen, "切换账号");
        show("切换账号 pressed on the plug-in's login screen");

        HongguoSDK.getInstance().logout();
        show("logout()");

        // exit only opens the confirmation dialog. Nothing clicks it, so the run ends with the app
        // still running.
        HongguoSDK.getInstance().exit();
        show("exit() (not confirmed)");
    }
}
