/*
 * Covers the login path. It checks that login downloads an offered update. It checks each case
 * that falls back to the bundled plug-in: an unreachable server, a wrong or missing MD5, choosing
 * to update later, a slow download and a broken local copy. It also checks failures that stay
 * visible: a plug-in that cannot load at all, no network, a missing permission, and a login screen
 * that will not start.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.PluginLoader;
import com.torvenix.sdk.SpeedMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

public class LoginTest extends SdkTestBase {

    @Test
    public void loginDownloadsTheOfferedUpdateAndHandsTheTokenToTheGame() throws Exception {
        String login = loginAsGame();

        // The login line is "login " followed by JSON, and its token must be non-empty.
        assertTrue(new JSONObject(login.substring("login ".length())).getString("token").length() > 0);
        assertTrue(HongguoSDK.getInstance().isLogined());
        // The update is loaded from hostTemp.apk as version 2, and the plug-in has received the
        // game id.
        assertTrue(plugin().path.endsWith("/hostTemp.apk"));
        assertEquals(2, plugin().packageInfo.versionCode);
        assertEquals(GAME_ID, pluginClass("com.torvenix.plugin.mvp.BmPluginInIt").getField("cpGameId").get(null));
    }

    /** The login went through with the plug-in from the assets. */
    void assertLocalPluginLogin(String login) {
        // A bundled-plug-in login still hands a token to the game, but it runs version 1 from
        // BmPlugin.apk.
        assertTrue(login.contains("token"));
        assertTrue(plugin().path.endsWith("/BmPlugin.apk"));
        assertEquals(1, plugin().packageInfo.versionCode);
    }

    @Test
    public void unreachableServerLoadsTheLocalPlugin() throws Exception {
        // Sets the proxy port to 1 so the update server cannot be reached.
        System.setProperty("http.proxyPort", "1");

        assertLocalPluginLogin(loginAsGame());
    }

    @Test
    public void downloadWithTheWrongMd5LoadsTheLocalPlugin() throws Exception {
        // One extra byte changes the served file's MD5, so the download is rejected and
        // hostTemp.apk is removed.
        Files.write(servedPlugin.toPath(), new byte[]{1}, StandardOpenOption.APPEND);

        assertLocalPluginLogin(loginAsGame());
        assertFalse(new File(app.getFilesDir(), "hostTemp.apk").exists());
    }

    @Test
    public void downloadWithNoMd5LoadsTheLocalPlugin() throws Exception {
        // With no MD5 offered, the download cannot be checked and is discarded the same way.
        server.setSendMd5(false);

        assertLocalPluginLogin(loginAsGame());
        assertFalse(new File(app.getFilesDir(), "hostTemp.apk").exists());
    }

    AlertDialog updateDialog() throws Exception {
        // Update type 1 makes login wait on the 发现新版本 dialog, which idleUntil polls for before the
        // dialog is returned.
        server.setUpdateType(1);
        initSdk();
        HongguoSDK.getInstance().login();
        idleUntil(() -> "发现新版本".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateDialogLaterLoadsTheLocalPlugin() throws Exception {
        // The negative button, 下次再说, skips the update.
        updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertLocalPluginLogin(signIn());
    }

    @Test
    public void updateDialogNowDownloadsTheUpdate() throws Exception {
        // The positive button, 立即更新, downloads the update, so version 2 loads after sign-in.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        signIn();
        assertEquals(2, plugin().packageInfo.versionCode);
    }

    @Test
    public void twoSlowReportsLoadTheLocalPlugin() throws Exception {
        // A 3 s delay before the file is served keeps the download slow enough for SpeedMonitor to
        // report it.
        server.setDownloadDelay(3000);
        BMApi.httpAndDownloadApkTime = 5;
        initSdk();
        HongguoSDK.getInstance().login();
        idleUntil(() -> BMApi.httpAndDownloadApkTime == 0);

        // Two sampling intervals pass, giving two slow reports, after which the bundled plug-in is
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeedMonitor.INTERVAL_MS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeedMonitor.INTERVAL_MS));

        assertLocalPluginLogin(signIn());
        // the late download changes nothing
        idleUntil(() -> new File(app.getFilesDir(), "hostTemp.apk").length() == servedPlugin.length());
        // Gives the late download time to post its result; the loaded plug-in must remain version
        // 1.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, plugin().packageInfo.versionCode);
    }

    @Test
    public void brokenLocalPluginIsReportedAndReplacedFromTheAssets() throws Exception {
        // Three junk bytes make the stored plug-in unreadable, so it is reported and replaced by
        // the copy from the assets.
        Files.write(new File(app.getFilesDir(), "BmPlugin.apk").toPath(), new byte[]{1, 2, 3});

        assertLocalPluginLogin(loginAsGame());
        idleUntil(() -> server.reports.stream().anyMatch(r -> r.get("logInfo").startsWith("插件加载失败")));
    }

    @Test
    public void pluginThatFailsAgainFromTheAssetsStaysUnloaded() throws Exception {
        File local = new File(app.getFilesDir(), "BmPlugin.apk");
        // A directory at the plug-in's path makes loading fail both from the stored file and again
        // after the assets are used.
        local.mkdirs();
        Files.write(new File(local, "in-the-way").toPath(), new byte[]{1});
        initSdk();

        HongguoSDK.getInstance().login();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("sdk插件加载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(PluginLoader.pluginLoaded);
    }

    @Test
    public void offlineLoginAnswersCodeZero() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login answers at once with code 0, without the main looper being
        // idled.
        shadowOf(cm).setActiveNetworkInfo(null);
        initSdk();

        HongguoSDK.getInstance().login();

        assertEquals("result 0 The network now is unavailable", received.get(received.size() - 1));
    }

    @Test
    public void missingPermissionIsRequestedWithCodeOne() {
        // With READ_PHONE_STATE denied, login requests the permission with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        initSdk();

        HongguoSDK.getInstance().login();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void loginScreenThatWontStartIsReportedAndOffersExit() throws Exception {
        loginAsGame();
        // Removing the loaded APK after a good login makes the next plug-in screen fail to start.
        DLPluginManager.getInstance(app).removeLoadApk();

        HongguoSDK.getInstance().login();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("加载出错，请退出游戏重试", shadowOf(dialog).getMessage().toString());
        assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The stored plug-in file is deleted, and the first report carries errorCode 1 and the
        // exact message checked below.
        assertFalse(new File(app.getFilesDir(), "BmPlugin.apk").exists());
        idleUntil(() -> !server.reports.isEmpty());
        assertEquals("BmApi login280Proxy startPluginActivity error = 1", server.reports.get(0).get("logInfo"));
        assertEquals("1", server.reports.get(0).get("errorCode"));
    }
}
