/*
 * Checks WorkActivity through its WebView and activity shadows: what startup loads and registers,
 * where links go, how back, menu and exit behave, lifecycle reports, phone identifiers and the
 * page helpers. Each test gets a newly started app, and the exit tests turn System.exit into an
 * exception so the test JVM keeps running.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.pelnerex.app7855.util.BookManager;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {
	private final Started app = new Started();
	private final ShadowWebView webView = shadowOf(app.activity.mWebView);

	@Test
	public void startLoadsTheShelfWithItsBridges() {
		assertEquals("file:///android_asset/www/shelf.html", webView.getLastLoadedUrl());
		assertTrue(app.bridge("msxfAPI") instanceof WorkActivity.MsxfApi);
		assertTrue(app.bridge("bookAPI") instanceof BookManager);
		assertTrue(app.bridge("dataStorage") instanceof WorkActivity.DataStorage);
		assertTrue(webView.wasClearCacheCalled());
		// Startup stores the install flag as 1 in the activity's private preferences.
		assertEquals(1, app.activity.getPreferences(Context.MODE_PRIVATE).getInt("msxfapp_install", 0));
	}

	@Test
	public void linksOpenSmsTheAppsPagesOrOutside() {
		WebViewClient client = webView.getWebViewClient();
		// An sms link becomes a view intent that carries the number and the body as extras.
		client.shouldOverrideUrlLoading(app.activity.mWebView, "sms:10086?body=hi");
		Intent sms = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("10086", sms.getStringExtra("address"));
		assertEquals("hi", sms.getStringExtra("sms_body"));
		// https links on the app's own host load in the WebView; the same host over http, and
		// other hosts, open outside the app.
		client.shouldOverrideUrlLoading(app.activity.mWebView, "https://phone.bookapp.example/book.html");
		assertEquals("https://phone.bookapp.example/book.html", webView.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(app.activity.mWebView, "http://phone.bookapp.example/book.html");
		assertEquals("http://phone.bookapp.example/book.html", shadowOf(app.activity).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(app.activity.mWebView, "http://other.example/");
		assertEquals("http://other.example/", shadowOf(app.activity).getNextStartedActivity().getDataString());
		// With activity checking on, starting an intent that nothing resolves fails, yet the
		// client still returns true for the unknown scheme.
		shadowOf(app.activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(app.activity.mWebView, "nosuchapp:open"));
		// A load error replaces the page with the bundled error page.
		client.onReceivedError(app.activity.mWebView, -2, "offline", "http://phone.bookapp.example/");
		assertEquals("file:///android_asset/www/error.html", webView.getLastLoadedUrl());
	}

	@Test
	public void backGoesBackOrAsksToExitOnATopPage() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// On book.html with history, back goes back and asks nothing; cate.html counts as a top
		// page, where back is consumed and the exit question shows.
		app.activity.mWebView.loadUrl("file:///android_asset/www/book.html");
		webView.setCanGoBack(true);
		app.activity.dispatchKeyEvent(back);
		assertEquals(1, webView.getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		app.activity.mWebView.loadUrl("file:///android_asset/www/cate.html");
		assertTrue(app.activity.dispatchKeyEvent(back));
		assertEquals("是否退出炫色书城？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuReloadsOrAsksToExit() {
		// Menu item 1 reloads the page and item 2 opens the exit dialog.
		shadowOf(app.activity).clickMenuItem(1);
		assertEquals(1, webView.getReloadInvocations());
		shadowOf(app.activity).clickMenuItem(2);
		assertEquals("退出提示：", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void exitStaysOnCancelAndEndsOnConfirm() {
		app.activity.showExitAlertDialog();
		// Cancelling leaves the activity running; confirming finishes it and exits with status 0,
		// and on the default channel starts no other app.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(app.activity.isFinishing());
		assertTrue(confirmExit());
		assertTrue(app.activity.isFinishing());
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}

	@Test
	public void exitOnThe360adChannelStartsThe360AppFirst() throws Exception {
		PackageManager pm = app.activity.getPackageManager();
		// The channel comes from the application meta-data. Registering a launcher activity for
		// the store package lets its launch intent resolve.
		shadowOf(pm).getInternalMutablePackageInfo(app.activity.getPackageName()).applicationInfo.metaData.putString("BaiduMobAd_CHANNEL", "360ad");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.qihoo.appstore");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.qihoo.appstore";
		info.activityInfo.name = "com.qihoo.appstore.Main";
		shadowOf(pm).addResolveInfoForIntent(launch, info);
		assertEquals("360ad", app.api.getChannel());
		// With that channel, confirming exit starts the store app before the app ends.
		assertTrue(confirmExit());
		assertEquals("com.qihoo.appstore", shadowOf(app.activity).getNextStartedActivity().getComponent().getPackageName());
	}

	/** Presses 确定 on the exit dialog; true when the app then asked to end the process. */
	private boolean confirmExit() {
		app.activity.showExitAlertDialog();
		// The replacement allows every permission but throws on exit with the status in its
		// message; finally restores the previous manager.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling runs any exit the click posted; reaching the return means no exit was asked
			// for.
			shadowOf(Looper.getMainLooper()).idle();
			return false;
		} catch (SecurityException e) {
			return e.getMessage().equals("exit 0");
		} finally {
			System.setSecurityManager(previous);
		}
	}

	@Test
	public void resumeAndPauseReportToStats() {
		// Pausing after startup means both resume and pause have been logged under the StatService
		// tag with the activity's class name.
		app.controller.pause();
		String name = WorkActivity.class.getName();
		assertTrue(ShadowLog.getLogsForTag("StatService").stream().anyMatch(log -> log.msg.equals("onResume " + name)));
		assertTrue(ShadowLog.getLogsForTag("StatService").stream().anyMatch(log -> log.msg.equals("onPause " + name)));
	}

	@Test
	public void phoneNumberAndUniqueId() {
		TelephonyManager manager = (TelephonyManager)app.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setLine1Number("13800138000");
		assertEquals("13800138000", app.api.mobileNumber());
		// Without a device id the unique id is 10 followed by 13 digits; once a device id is set,
		// it is returned as is.
		assertTrue(app.api.mobileUniqid().matches("10\\d{13}"));
		shadowOf(manager).setDeviceId("861234567890123");
		assertEquals("861234567890123", app.api.mobileUniqid());
	}

	@Test
	public void pageHelpers() {
		assertTrue(app.api.allowOffline());
		assertEquals("msxf", app.api.getChannel());
		// goUrl loads the app's dev host in the WebView and opens other hosts outside; an empty
		// showMsg shows no toast.
		app.api.goUrl("https://phonedev.bookapp.example/user.html");
		app.api.goUrl("https://other.example/");
		app.api.showMsg("");
		// Idling runs the work the bridge calls posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://phonedev.bookapp.example/user.html", webView.getLastLoadedUrl());
		assertEquals("https://other.example/", shadowOf(app.activity).getNextStartedActivity().getDataString());
		assertEquals(0, ShadowToast.shownToastCount());
		app.api.showMsg("已加入书架");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
	}
}
