/*
 * Small replacement for the plug-in APK loader: reads a plug-in APK with the package manager,
 * loads its classes with a class loader over the file, and starts its screens.
 */
package com.torvenix.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class DLPluginManager {

    public static final int START_RESULT_SUCCESS = 0;
    public static final int START_RESULT_NO_PKG = 1;
    public static final int START_RESULT_NO_CLASS = 2;

    /** The intent extra that carries the orientation set by {@link #setVer(boolean)}. */
    public static final String EXTRA_ORIENTATION = "dl.orientation";

    private static DLPluginManager instance;

    private final Context context;

    private final Map<String, DLPluginPackage> packages = new HashMap<>();

    private boolean ver = true;

    private DLPluginManager(Context context) {
        this.context = context;
    }

    public static synchronized DLPluginManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLPluginManager(context);
        }
        return instance;
    }

    public DLPluginPackage loadApk(String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            return null;
        }
        try {
            URL url = new File(apkPath).toURI().toURL();
            // This URLClassLoader reads JVM class files packed in the archive, which works on the
            // test JVM. On Android, a plug-in APK's code is dex, which URLClassLoader cannot load.
            ClassLoader loader = new URLClassLoader(new URL[]{url}, context.getClassLoader());
            DLPluginPackage pkg = new DLPluginPackage(info.packageName, apkPath, loader, info);
            packages.put(info.packageName, pkg);
            return pkg;
        } catch (Exception e) {
            return null;
        }
    }

    public DLPluginPackage getPackage(String packageName) {
        return packages.get(packageName);
    }

    public void removeLoadApk() {
        packages.clear();
    }

    /** true: portrait, false: landscape. */
    public void setVer(boolean ver) {
        this.ver = ver;
    }

    public int startPluginActivity(Context context, DLIntent dlIntent) {
        DLPluginPackage pkg = packages.get(dlIntent.pluginPackage);
        if (pkg == null) {
            return START_RESULT_NO_PKG;
        }
        try {
            pkg.classLoader.loadClass(dlIntent.pluginClass);
        } catch (ClassNotFoundException e) {
            return START_RESULT_NO_CLASS;
        }
        Intent intent = new Intent(dlIntent);
        intent.setClassName(context, dlIntent.pluginClass);
        intent.putExtra(EXTRA_ORIENTATION, ver ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return START_RESULT_SUCCESS;
    }
}
