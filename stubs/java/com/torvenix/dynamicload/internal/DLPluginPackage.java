/*
 * Small replacement for the plug-in APK loader: one loaded plug-in APK.
 */
package com.torvenix.dynamicload.internal;

import android.content.pm.PackageInfo;

/**
 * Holds a loaded plug-in's name, path, loader, info.
 */
public class DLPluginPackage {

    public final String packageName;
    public final String path;
    public final ClassLoader classLoader;
    public final PackageInfo packageInfo;

    public DLPluginPackage(String packageName, String path, ClassLoader classLoader, PackageInfo packageInfo) {
        this.packageName = packageName;
        this.path = path;
        this.classLoader = classLoader;
        this.packageInfo = packageInfo;
    }
}
