package com.torvenix;

import android.app.Application;

/**
 * 宿主Application基类
 */
public class HostApplicontion extends Application {
}
