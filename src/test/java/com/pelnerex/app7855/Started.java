/*
 * Starts WorkActivity with external storage mounted, fetches its JavaScript bridges from the
 * WebView, and lets tests drain the main looper while recording each toast. Tests call waitFor
 * after any bridge call whose work runs on another thread.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app as its users start it on a phone with an SD card, its bridges as WorkActivity registers them, and a wait for its threads. */
class Started {
	{
		// Instance initializers run in textual order, so storage is mounted before the activity is
		// set up below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
	final ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class).setup();
	final WorkActivity activity = controller.get();
	final WorkActivity.MsxfApi api = (WorkActivity.MsxfApi)bridge("msxfAPI");
	/** The toasts shown while waitFor ran the main looper, in order. */
	final List<String> toasts = new ArrayList<>();

	Object bridge(String name) {
		return shadowOf(activity.mWebView).getJavascriptInterface(name);
	}

	/** Runs the main looper's tasks as the app's threads post them until done holds, for ten seconds at most. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 200 rounds of 50 ms bound the wait at ten seconds.
		for(int i = 0; i < 200; i++) {
			while(!looper.isIdle()) {
				// Running one task at a time catches every toast in order, even when several are
				// shown before the looper goes idle.
				int shown = ShadowToast.shownToastCount();
				looper.runOneTask();
				if(ShadowToast.shownToastCount() > shown)
					toasts.add(ShadowToast.getTextOfLatestToast());
			}
			if(done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
