/*
 * Checks whether the active network is connected and, when a type is given, whether it is of that
 * type, with an optional toast when it is not.
 */
package com.dallario.tpan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dallario.tpan.R;

public final class NetworkUtil {

	/**
	 * true when a network is connected; type is a ConnectivityManager.TYPE_*, -1 for any.
	 * showTip shows a toast when there is none.
	 */
	public static boolean getNetWorkStatus(Context context, boolean showTip, int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is active, which counts as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected() && (type == -1 || info.getType() == type);
		if (!connected && showTip) {
			Toast.makeText(context, R.string.dialog_error_no_network, Toast.LENGTH_SHORT).show();
		}
		return connected;
	}
}
