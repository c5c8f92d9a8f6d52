/*
 * Starts the app under Robolectric and prints what it shows: the page the WebView loaded, the
 * class behind each JavaScript bridge, and the latest dialog's title and message, or none.
 */
package com.pelnerex.app7855;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as its users do and prints what it shows (not a test): mvn -B test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Started app = new Started();
		// The pause gives the app's background threads time to post their work before waitFor
		// drains the main looper once.
		Thread.sleep(3000);
		app.waitFor(() -> true);
		ShadowWebView webView = shadowOf(app.activity.mWebView);
		System.out.println("page loaded: " + webView.getLastLoadedUrl());
		for(String name : new String[]{"msxfAPI", "bookAPI", "dataStorage"})
			System.out.println("bridge " + name + ": " + app.bridge(name).getClass().getName());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage()));
	}
}
