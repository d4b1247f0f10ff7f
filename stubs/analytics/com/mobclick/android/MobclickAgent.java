// Stand-in for the analytics service's client (not rebuilt): the static calls the app makes, doing nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void setDefaultReportPolicy(Context context, int policy) {
	}

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onEvent(Context context, String eventId, String label, int count) {
	}
}
