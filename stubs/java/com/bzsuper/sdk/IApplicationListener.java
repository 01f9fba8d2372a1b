/*
 * Stand-in for the game framework's application hooks: the framework's Application calls these
 * on the channel's proxy application.
 */
package com.bzsuper.sdk;

import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {

	void onProxyCreate();

	void onProxyAttachBaseContext(Context base);

	void onProxyConfigurationChanged(Configuration newConfig);

	void onProxyTerminate();
}
