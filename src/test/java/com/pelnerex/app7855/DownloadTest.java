/*
 * Runs the app's update check and download bridges against HTTP servers that serve the files a
 * test writes into a temporary directory. A served file named after a package or book plus a
 * version number is the release or download on offer. Tests then check the saved file under the
 * msxf folder, the toasts in order, the notification and the install intent. Failure cases each
 * show a toast naming the reason: a missing file, unmounted storage or no network.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Each test appends the apkname; the served file is that name, a hyphen and a version, e.g.
	 * com.example.game-3.apk for com.example.game.
	 */
	private static final String DOWN = "https://www.bookapp.example/apk/down?curr_version=0&apkname=";
	private static final byte[] APK = "apk-bytes".getBytes(StandardCharsets.UTF_8);
	private File served;
	private HttpServer[] servers;

	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("apks").toFile();
		servers = UpdateServer.serve(served);
	}

	@After
	public void stop() {
		// The servers are stopped after every test so none outlives it.
		for(HttpServer server : servers)
			server.stop(0);
	}

	private void serveFile(String name, byte[] bytes) throws Exception {
		Files.write(new File(served, name).toPath(), bytes);
	}

	private static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), "msxf/" + path);
	}

	private static List<Notification> notifications(Context context) {
		return shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void networkTypeAndOnline() {
		Started app = new Started();
		ConnectivityManager manager = (ConnectivityManager)app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set directly on the field getTypeName returns, so the bridge sees WIFI
		// and reports wifi.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(manager).setActiveNetworkInfo(wifi);
		assertEquals("wifi", app.api.getNetworkType());
		assertTrue(app.api.onLine());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals("none", app.api.getNetworkType());
		assertFalse(app.api.onLine());
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// Version 2 is newer than the installed app, so startup offers the update.
		serveFile("com.pelnerex.app7855-2.apk", APK);
		Started app = new Started();
		app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级", shadowOf(dialog).getTitle());
		// Confirming starts the download; the wait ends once the install activity has been
		// started.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
		// The release is saved under apk with the msxfapp- prefix and the package name.
		File apk = external("apk/msxfapp-com.pelnerex.app7855.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		assertEquals(List.of("开始下载《炫色书城》", "《炫色书城》下载完成"), app.toasts);
		assertEquals("炫色书城", notifications(app.activity).get(0).tickerText);
		Intent install = shadowOf(app.activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
	}

	@Test
	public void updateIsAskedOnlyForANewerVersionAndOnceAnHour() throws Exception {
		// Version 1 brings no dialog, and the second start within the hour does not ask again even
		// though version 2 is now served.
		serveFile("com.pelnerex.app7855-1.apk", APK);
		Started app = new Started();
		// The pause lets the background check finish before the looper is drained.
		Thread.sleep(1500);
		app.waitFor(() -> true);
		serveFile("com.pelnerex.app7855-2.apk", APK);
		app = new Started();
		Thread.sleep(1500);
		app.waitFor(() -> true);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downApkSavesTheApkAndNotifies() throws Exception {
		serveFile("com.example.game-3.apk", APK);
		Started app = new Started();
		// The arguments are the download URL, the title shown in toasts, a folder under msxf and a
		// file name that gains .apk.
		app.api.downApk(DOWN + "com.example.game", "游戏", "download", "game");
		app.waitFor(() -> app.toasts.contains("《游戏》下载完成") && !notifications(app.activity).isEmpty());
		assertArrayEquals(APK, Files.readAllBytes(external("download/game.apk").toPath()));
		assertEquals("《游戏》下载完成", notifications(app.activity).get(0).tickerText);
	}

	@Test
	public void downZipUnpacksABookToRead() throws Exception {
		// The zip is served as book7-1.apk and holds one chapter file, chapter 1 of book 7.
		File zip = new File(served, "book7-1.apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("book_1.msxf"));
		out.write("§#1#§{\"article_id\":1,\"vip\":0}\n下载的正文".getBytes(StandardCharsets.UTF_8));
		out.close();
		Started app = new Started();
		app.api.downZip(DOWN + "book7", "下载的书", "zip", "7");
		app.waitFor(() -> app.toasts.contains("《下载的书》下载完成"));
		// Once unpacked, the chapter reads like any saved chapter of book 7.
		assertEquals("下载的正文\n", new JSONObject(app.api.loadText(7, 1)).getString("content"));
		// A target of .. would leave the app folder, so the download fails with a toast and
		// nothing lands in the msxf root.
		app.api.downZip(DOWN + "book7", "下载的书", "zip", "..");
		app.waitFor(() -> app.toasts.contains("下载失败，请重试"));
		assertFalse(external("book_1.msxf").exists());
	}

	@Test
	public void downloadsToastWhyTheyFail() throws Exception {
		Started app = new Started();
		app.api.downApk(DOWN + "missing", "游戏", "download", "game");
		app.waitFor(() -> app.toasts.contains("下载失败，请重试"));
		// The zip's failure is checked as the fourth recorded toast, after the toasts of the
		// failed apk download.
		app.api.downZip(DOWN + "missing", "书", "zip", "8");
		app.waitFor(() -> app.toasts.size() == 4);
		assertEquals("下载失败，请重试", app.toasts.get(3));
		// With storage unmounted, the download and the update dialog's confirm each add one toast,
		// the fifth and the sixth.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		app.api.downApk(DOWN + "missing", "游戏", "download", "game");
		app.waitFor(() -> app.toasts.contains("SD卡不可用，请检查否正确安装"));
		app.activity.showUpdataDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> app.toasts.size() == 6);
		assertEquals("SD卡不可用，请检查否正确安装", app.toasts.get(5));
		// Without a network, the zip download stops at once with the seventh toast.
		shadowOf((ConnectivityManager)app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.api.downZip(DOWN + "missing", "书", "zip", "8");
		app.waitFor(() -> app.toasts.size() == 7);
		assertEquals("网络不给力，请先连接网络", app.toasts.get(6));
	}
}
