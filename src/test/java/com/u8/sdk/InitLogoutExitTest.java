/*
 * Checks that init reports success, sets the switch listener, installs the crash handler and
 * clears pluginLoaded. Also checks that logout and switchLogin reach the game only after the main
 * looper runs, and that pressing the exit dialog's positive button, 取消, closes it without
 * finishing the activity.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.sdk.PluginLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

public class InitLogoutExitTest extends SdkTestBase {

    @Test
    public void initReportsSuccessAndPreparesTheSdk() {
        // Set to true beforehand so the final assertion shows that init resets it to false.
        PluginLoader.pluginLoaded = true;

        initSdk();

        assertEquals(Collections.singletonList("result 1 init success"), received);
        assertNotNull(BmNews280Manange.switchAccountListener);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyCrashHandler);
        assertFalse(PluginLoader.pluginLoaded);
    }

    @Test
    public void logoutAndSwitchLoginReachTheGameOnTheMainThread() {
        initSdk();
        received.clear();

        HongguoSDK.getInstance().logout();
        HongguoSDK.getInstance().switchLogin();
        // Nothing arrives synchronously, because both calls post to the main thread.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // switchLogin reaches the game as a logout as well.
        assertEquals(Arrays.asList("logout", "logout"), received);
    }

    @Test
    public void exitAsksAndCancelKeepsTheGameRunning() {
        initSdk();

        HongguoSDK.getInstance().exit();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出确认", shadowOf(dialog).getTitle().toString());
        // The positive button is 取消, so pressing it must leave the activity running.
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
