/*
 * Checks that game data is refused with a toast before login and reaches the plug-in's static
 * serviceInfo after it. Also checks that pressing 切换账号 in the plug-in shows a logout toast and
 * sends logout to the game.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bzsuper.sdk.UserExtraData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GameDataAndSwitchTest extends SdkTestBase {

    @Test
    public void gameDataReachesThePluginOnlyAfterLogin() throws Exception {
        initSdk();
        HongguoSDK.getInstance().submitGameData(new UserExtraData("一区"));
        // Drains the main looper so the posted toast appears before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        HongguoSDK.getInstance().login();
        signIn();
        HongguoSDK.getInstance().submitGameData(new UserExtraData("二区"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the post-login submission, 二区, reaches the plug-in; it is read by reflection from
        // the plug-in's class.
        assertEquals("二区", pluginClass("com.torvenix.plugin.mvp.BmPluginInIt").getField("serviceInfo").get(null));
    }

    @Test
    public void accountSwitchInThePluginIsConfirmedAndLogsTheGameOut() throws Exception {
        initSdk();
        HongguoSDK.getInstance().login();

        // Login is started but never completed before the plug-in's switch button is pressed.
        click(openPluginScreen(), "切换账号");

        assertEquals("已退出当前账号，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(received.contains("logout"));
    }
}
