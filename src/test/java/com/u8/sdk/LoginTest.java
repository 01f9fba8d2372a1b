package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginDownloadsTheOfferedUpdateAndHandsTheTokenToTheGame() throws Exception {
        String login = loginAsGame();

        assertTrue(new JSONObject(login.substring("login ".length())).getString("token").length() > 0);
        assertTrue(HongguoSDK.getInstance().isLogined());
        assertTrue(plugin().path.endsWith("hostTemp.apk"));
        assertEquals(2, plugin().packageInfo.versionCode);
        assertEquals(GAME_ID, pluginClass("com.torvenix.plugin.mvp.BmPluginInIt").getField("cpGameId").get(null));
    }
}
