/*
 * Checks start-up through the proxy application. In the app's own process, attach plus create
 * loads the bundled plug-in, version 1 from BmPlugin.apk. When the process is listed under another
 * name, attach loads nothing.
 */
package com.u8.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.torvenix.sdk.PluginLoader;

import org.junit.Test;

import java.util.Collections;

public class AppStartTest extends SdkTestBase {

    @Test
    public void attachInTheAppProcessLoadsTheAssetPlugin() {
        HongguoProxyApplication proxy = new HongguoProxyApplication();
        proxy.onProxyAttachBaseContext(app);
        proxy.onProxyCreate();

        assertTrue(PluginLoader.pluginLoaded);
        assertEquals(1, plugin().packageInfo.versionCode);
        assertTrue(plugin().path.endsWith("/BmPlugin.apk"));
    }

    @Test
    public void attachInAnotherProcessLoadsNothing() {
        // Lists a single process, named ":remote" and carrying this pid, so the current process no
        // longer appears under the plain package name.
        ActivityManager.RunningAppProcessInfo remote = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":remote", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(remote));

        // Only attach is called here, and the assertion shows no plug-in was loaded.
        new HongguoProxyApplication().onProxyAttachBaseContext(app);

        assertNull(plugin());
    }
}
