/*
 * Stand-in for the game framework's activity callback: the framework forwards the game
 * Activity's events to it.
 */
package com.bzsuper.sdk;

public abstract class ActivityCallbackAdapter {

	public void onDestroy() {
	}

	public void onBackPressed() {
	}
}
