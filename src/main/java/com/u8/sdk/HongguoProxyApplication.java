/*
 * Hooks the host application's lifecycle callbacks. On base-context attach it runs BmHostInit only
 * in the main process, which it identifies by comparing the current process name with the package
 * name. The create, configuration-change and terminate hooks do no setup.
 */
package com.u8.sdk;

import android.content.Context;
import android.content.res.Configuration;

import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.IApplicationListener;
import com.torvenix.HostApplicontion;
import com.torvenix.sdk.BmHostInit;
import com.torvenix.sdk.PluginLoader;

public class HongguoProxyApplication extends HostApplicontion implements IApplicationListener {

    @Override
    public void onProxyCreate() {
        PluginLoader.getProcessName(BzSDK.getInstance().getApplication(), android.os.Process.myPid());
    }

    @Override
    public void onProxyAttachBaseContext(Context base) {
        // The name is looked up by this process's pid, so any process whose name differs from the
        // package name skips initialization.
        String processName = PluginLoader.getProcessName(base, android.os.Process.myPid());
        // 仅在宿主进程中调用初始化
        if (base.getPackageName().equals(processName)) {
            BmHostInit.initBm(base);
        }
    }

    @Override
    public void onProxyConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onProxyTerminate() {

    }
}
