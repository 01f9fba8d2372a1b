/*
 * Stand-in for the login/pay plug-in (a sign-in and billing service), built into the asset
 * pluginpaysdk.apk: keeps what the host hands it.
 */
package com.torvenix.plugin.mvp;

import android.content.Context;

import java.util.Map;

public class BmPluginInIt {

    public static Context context;
    public static int cpGameId;
    public static String pluginUrl;
    public static Map sdkValue;
    public static boolean netUrl;
    public static String serviceInfo;

    public void init(Context context, int cpGameId, String pluginUrl, Map sdkValue, boolean netUrl) {
        BmPluginInIt.context = context;
        BmPluginInIt.cpGameId = cpGameId;
        BmPluginInIt.pluginUrl = pluginUrl;
        BmPluginInIt.sdkValue = sdkValue;
        BmPluginInIt.netUrl = netUrl;
    }

    public static void reportServiceInfo(String serverName) {
        serviceInfo = serverName;
    }
}
