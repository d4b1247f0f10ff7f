/*
 * Logs a debug message when this receiver gets a broadcast; it reads nothing from the intent and
 * starts no transfer or database work.
 */
package com.dallario.tpan.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = "TpanApp.BootCompletedReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Machine boot completed");

	}

}
