/*
 * Stand-in for the game framework's BzSDK (the host that loads this channel SDK): it holds the
 * game's Application and Activity and hands every result on to the game's listener.
 */
package com.bzsuper.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public class BzSDK {

	/** What the game sees of the channel SDK. */
	public interface SDKListener {
		void onResult(int code, String msg);

		void onLoginResult(String result);

		void onLogout();
	}

	private static BzSDK instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Application application;

	private Activity context;

	private SDKListener listener;

	private ActivityCallbackAdapter activityCallback;

	public static BzSDK getInstance() {
		if (instance == null) {
			instance = new BzSDK();
		}
		return instance;
	}

	/** The framework calls this once the game's Application and main Activity exist. */
	public void init(Application application, Activity context, SDKListener listener) {
		this.application = application;
		this.context = context;
		this.listener = listener;
	}

	public Application getApplication() {
		return application;
	}

	public Activity getContext() {
		return context;
	}

	public void setActivityCallback(ActivityCallbackAdapter callback) {
		this.activityCallback = callback;
	}

	public void onResult(int code, String msg) {
		listener.onResult(code, msg);
	}

	public void onLoginResult(String result) {
		listener.onLoginResult(result);
	}

	public void onLogout() {
		listener.onLogout();
	}

	public void runOnMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}
}
