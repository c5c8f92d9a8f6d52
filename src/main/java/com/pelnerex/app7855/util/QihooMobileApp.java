/*
 * Starts the launcher activity of package com.qihoo.appstore when it is installed and does nothing
 * otherwise.
 */
package com.pelnerex.app7855.util;

import android.content.Context;
import android.content.Intent;

//360手机助手
public class QihooMobileApp {
	public static void start360MobileApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.qihoo.appstore");
		if(intent != null)
			context.startActivity(intent);
	}
}
