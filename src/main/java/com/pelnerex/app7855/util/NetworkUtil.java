/*
 * Reports connectivity from the active network: whether there is one and it is connected, and its
 * type name in lower case.
 */
package com.pelnerex.app7855.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

//网络状态
public class NetworkUtil {
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetworkInfo(context);
		return info != null && info.isConnected();
	}
	public static String checkNetworkType(Context context) {
		if(!isNetworkAvailable(context))
			return "none";
		// Reached only when a connected network exists; a type name of WIFI gives wifi, and no
		// connected network gives none.
		return activeNetworkInfo(context).getTypeName().toLowerCase();
	}
	private static NetworkInfo activeNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
}
