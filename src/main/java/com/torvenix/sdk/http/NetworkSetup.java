/*
 * Turns on redirect following for every HttpURLConnection created afterwards in the process.
 */
package com.torvenix.sdk.http;

import java.net.HttpURLConnection;

/**
 * 网络请求全局设置
 */
public class NetworkSetup {

    public static void init() {
        HttpURLConnection.setFollowRedirects(true);
    }
}
