/*
 * Sets up the game framework and the SDK server around the SDK under Robolectric. Before each test
 * it resets the SDK's static singletons and loader settings. It starts an SdkServer on loopback
 * that serves a copy of the built plug-in APK, and routes plain HTTP through that server as a
 * proxy. It also grants phone and storage permissions and initialises BzSDK with a listener that
 * records each callback in received. Tests then call the helpers in order: initSdk, a login or pay
 * call, openPluginScreen to build the plug-in screen the SDK started, then click or find on its
 * views. After each test the server stops and the APK copy is deleted.
 */
package com.u8.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.SDKParams;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.dynamicload.internal.DLPluginManager;
import com.torvenix.dynamicload.internal.DLPluginPackage;
import com.torvenix.sdk.AppConfig;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.PluginLoader;
import com.torvenix.sdkserver.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Plays the framework and the game around the SDK, with the SDK server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Passed to the SDK as the string CP_GAME_ID; PayTest expects it back as the pay screen's
     * cpGameId.
     */
    static final int GAME_ID = 1001;

    /** What the game received: "result CODE MSG", "login JSON", "logout". */
    final List<String> received = new CopyOnWriteArrayList<>();
    Application app;
    Activity activity;
    SdkServer server;
    /**
     * A temporary copy made for each test; stopServer deletes it.
     */
    File servedPlugin;

    @Before
    public void setUpHost() throws Exception {
        // Clears each singleton's static field so the next getInstance builds a fresh object.
        // BMApi keeps its instance in bmApi, the other classes in instance. A wrong name throws
        // NoSuchFieldException and fails setup.
        for (Class<?> c : new Class<?>[]{HongguoSDK.class, BMApi.class, PluginLoader.class, DLPluginManager.class, BzSDK.class}) {
            setStatic(c, c == BMApi.class ? "bmApi" : "instance", null);
        }
        // These are statics, so without a reset they would carry values from one test into the
        // next.
        AppConfig.getInstance().downloadMode = 0;
        AppConfig.getInstance().md5 = null;
        PluginLoader.pluginLoaded = false;
        BmNews280Manange.switchAccountListener = null;
        PluginLoader.setBaseUrl(1);
        servedPlugin = File.createTempFile("served", ".apk");
        // Needs target/server/pluginpaysdk.apk to be built first; without it Files.copy throws and
        // every test errors in setup.
        Files.copy(new File("target/server/pluginpaysdk.apk").toPath(), servedPlugin.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Version code 2: the server offers its APK as an update to any plug-in that reports a
        // lower packageVersionCode.
        server = new SdkServer(servedPlugin, 2);
        // Sets the JVM's http.proxyHost and http.proxyPort, so the SDK's plain-HTTP URLs reach
        // this loopback server without being changed.
        server.useAsProxy();
        app = RuntimeEnvironment.getApplication();
        // Granted before any SDK call, so checkSelfPermission reports these permissions as
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BzSDK.getInstance().init(app, activity, new BzSDK.SDKListener() {
            public void onResult(int code, String msg) { received.add("result " + code + " " + msg); }
            public void onLoginResult(String result) { received.add("login " + result); }
            public void onLogout() { received.add("logout"); }
        });
    }

    @After
    public void stopServer() {
        server.stop();
        servedPlugin.delete();
    }

    /**
     * setAccessible opens private fields; the null target works because only static fields are
     * set.
     */
    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    void initSdk() {
        HongguoSDK.getInstance().initSDK(activity, new SDKParams(Collections.singletonMap("CP_GAME_ID", String.valueOf(GAME_ID))));
    }

    /** Runs the main looper until the condition holds, while background HTTP calls answer. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives background work 20 seconds. assertTrue fails with "timed out" once the deadline
        // has passed and the condition still does not hold.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks that background threads posted to the main looper, for example
            // through BzSDK.runOnMainThread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeps between checks so the server's and the SDK's threads can make progress.
            Thread.sleep(10);
        }
    }

    DLPluginPackage plugin() {
        // Returns null until the SDK has loaded the plug-in, so pluginClass then throws
        // NullPointerException.
        return DLPluginManager.getInstance(app).getPackage(BMApi.pluginPkg);
    }

    Class<?> pluginClass(String name) throws ClassNotFoundException {
        return plugin().classLoader.loadClass(name);
    }

    /** Waits for the SDK to start a plug-in screen, then builds it from its intent as Android would. */
    Activity openPluginScreen() throws Exception {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity consumes the
        // intent, so the intent must be kept when it is read.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The screen's class exists only in the plug-in, so it is loaded through the plug-in's
        // class loader. asSubclass throws if the class is not an Activity.
        Class<? extends Activity> screen = pluginClass(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        // Building the screen with the started intent lets it read the extras the SDK sent, such
        // as paysdk and dl.orientation.
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    static void click(Activity screen, String label) {
        View button = find(screen.getWindow().getDecorView(), Button.class, label);
        // Fails when no button has this text, or when performClick ran no click listener.
        assertTrue("no button " + label, button != null && button.performClick());
        // Lets main-thread work posted by the click, such as toasts or result callbacks, run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View view, Class<T> type, String label) {
        // Searches depth first in view order and returns the first match. A null label matches the
        // first view of the type. With a label, the view is cast to TextView, which Button and
        // EditText both are.
        if (type.isInstance(view) && (label == null || label.equals(((android.widget.TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs in on the plug-in's login screen that login() opened; returns the token the game got. */
    String signIn() throws Exception {
        Activity screen = openPluginScreen();
        // Any number signs in; the login screen shows a toast instead when the text does not parse
        // as an int.
        find(screen.getWindow().getDecorView(), EditText.class, null).setText("42");
        click(screen, "登录");
        // The login result may arrive after background HTTP calls, so the main looper runs until a
        // "login " entry appears.
        idleUntil(() -> received.stream().anyMatch(r -> r.startsWith("login ")));
        // The returned string still carries the "login " prefix in front of the JSON.
        return received.stream().filter(r -> r.startsWith("login ")).findFirst().get();
    }

    /** init, login() and sign-in, as the game does it. */
    String loginAsGame() throws Exception {
        initSdk();
        HongguoSDK.getInstance().login();
        return signIn();
    }
}
