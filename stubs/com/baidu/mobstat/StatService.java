/*
 * Stand-in for the Baidu mobile statistics SDK, which can't be had here.
 * It sends nothing: it only logs each report under the tag "StatService".
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
	public static void onResume(Context context) {
		// Only the Context's class name is used here.
		Log.i("StatService", "onResume " + context.getClass().getName());
	}
	public static void onPause(Context context) {
		Log.i("StatService", "onPause " + context.getClass().getName());
	}
}
