/*
 * Small replacement for the plug-in APK loader: an Intent naming a plug-in's screen.
 */
package com.torvenix.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

    final String pluginPackage;
    final String pluginClass;

    public DLIntent(String pluginPackage, String pluginClass) {
        this.pluginPackage = pluginPackage;
        this.pluginClass = pluginClass;
    }
}
