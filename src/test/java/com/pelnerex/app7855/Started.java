package com.pelnerex.app7855;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app as its users start it, its bridges as WorkActivity registers them, and a wait for its threads. */
class Started {
	final ActivityController<WorkActivity> controller = Robolectric.buildActivity(WorkActivity.class).setup();
	final WorkActivity activity = controller.get();
	final WorkActivity.MsxfApi api = (WorkActivity.MsxfApi)bridge("msxfAPI");

	Object bridge(String name) {
		return shadowOf(activity.mWebView).getJavascriptInterface(name);
	}

	/** Idles the main looper until done holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if(done.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
