/*
 * Hosts the app's whole interface in one WebView, which starts at the bundled shelf page and calls
 * native code through three JavaScript bridges: msxfAPI (MsxfApi), bookAPI and dataStorage. The
 * hourly update check and the bridge calls that need I/O start worker threads. Those threads
 * report back only by sending Message codes to handler, whose handleMessage runs on the main
 * thread and shows toasts or the upgrade dialog. Downloads share downNum for notification ids and
 * downApkName for toast text. onCreate must create mDBManager before initView, because the
 * DataStorage and SaveRecord bridges read it.
 */
package com.pelnerex.app7855;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.baidu.mobstat.StatService;
import com.pelnerex.app7855.pay.alipay.MAliPay;
import com.pelnerex.app7855.util.BookManager;
import com.pelnerex.app7855.util.DBManager;
import com.pelnerex.app7855.util.DataParse;
import com.pelnerex.app7855.util.DownLoadManager;
import com.pelnerex.app7855.util.FileManager;
import com.pelnerex.app7855.util.LocalStorage;
import com.pelnerex.app7855.util.NetworkUtil;
import com.pelnerex.app7855.util.QihooMobileApp;
import com.pelnerex.app7855.util.SaveRecord;
import com.pelnerex.app7855.util.ZipManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WorkActivity extends Activity{
	/**
	 * One Toast shared by every instance. showToast reuses it, so a new message replaces the text
	 * on screen instead of queueing another toast.
	 */
	private static Toast mToast;
	/**
	 * Created on the main thread during construction, so Runnables posted from bridge calls run on
	 * the UI thread, where the WebView and Toast may be touched.
	 */
	private Handler mHandler = new Handler();
	WebView mWebView;
	Notification mNotification;
	DBManager mDBManager;
	/**
	 * Message codes for handler. Worker threads send only these what values, and the negative ones
	 * are error cases.
	 */
	private final int UPDATA_CLIENT = 9;
	private final int DOWN_ING = 1;
	private final int DOWN_FINISH = 2;
	private final int SDCARD_NOMOUNTED = -1;
	private final int DOWN_ERROR = -2;
	private final int NETWORK_ERROR = -3;
	private final int ALIPAY_PAY = 999;
	/**
	 * Queried with curr_version and apkname. The response body must be JSON with an integer
	 * is_update, where 1 means an upgrade is offered.
	 */
	private final String checkVersionUrl = "http://www.bookapp.example/apk/check";
	private final String downNewAPPUrl = "https://www.bookapp.example/apk/down";
	/**
	 * Next notification id, starting at 1. getAndIncrement gives each download its own id, so
	 * notifications for different downloads do not replace each other.
	 */
	private AtomicInteger downNum = new AtomicInteger(1);
	/**
	 * Written by each download thread and read later by handler when it builds the start and
	 * finish toasts.
	 */
	private String downApkName = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDBManager = new DBManager(this);
		setContentView(R.layout.work_act);
		initView();
		mWebView.loadUrl("file:///android_asset/www/shelf.html");
		long nowTimestamp = System.currentTimeMillis();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		long lastTimestamp = preferences.getLong("lastTimestamp", 0);
		// Runs the check at most once per 60 * 60 * 1000 = 3,600,000 ms. With a stored stamp T, a
		// launch at T + 1,800,000 skips it and one at T + 3,600,001 runs it. The stamp is saved
		// when the check starts, not when it succeeds, so a failed check also waits an hour.
		if(lastTimestamp == 0 || (lastTimestamp > 0 && nowTimestamp > (lastTimestamp + 60 * 60 *1000))) {
			CheckVersionTask();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("lastTimestamp", nowTimestamp);
			editor.commit();
		}
		int versionInstall = preferences.getInt("msxfapp_install", 0);
		int versionNow = getPackageVersionCode();
		// When the stored versionCode differs from the running one, the WebView cache and history
		// are wiped so pages cached under another build are not reused. The new code is then
		// stored, so this happens once per install or upgrade.
		if(versionInstall != versionNow) {
			mWebView.clearCache(true);
			mWebView.clearHistory();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("msxfapp_install", versionNow);
			editor.commit();
		}
	}
	//更新检测
	public void CheckVersionTask() {
		new Thread() {
			public void run() {
				try {
					if(NetworkUtil.isNetworkAvailable(WorkActivity.this)) {
						PackageInfo packageInfo = WorkActivity.this.getPackageManager().getPackageInfo(WorkActivity.this.getPackageName(), 0);
						String urlStr = checkVersionUrl + "?curr_version=" + packageInfo.versionCode + "&apkname=" + packageInfo.packageName;
						HttpClient client = new DefaultHttpClient();
						StringBuilder builder = new StringBuilder();
						HttpGet get = new HttpGet(urlStr);  
						HttpResponse response = client.execute(get);  
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); 
						String nextLine = reader.readLine();	
						while(nextLine != null){
							builder.append(nextLine);
							nextLine = reader.readLine();
						} 
						reader.close();
						// A new client is made for every check, so its connection manager is shut
						// down once the body has been read.
						client.getConnectionManager().shutdown();
						String result = builder.toString();
						if(!result.equals("")) {
							JSONObject jsonObject = new JSONObject(result);
							if(jsonObject.getInt("is_update") == 1) {
								Message message = new Message();  
								message.what = UPDATA_CLIENT;  
								handler.sendMessage(message); 
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	//初始化WebView
	public void initView(){
		mWebView = findViewById(R.id.webview);
		WebSettings settings = mWebView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setSavePassword(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setLoadsImagesAutomatically(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
		// 1024 * 1024 * 32 = 33,554,432 bytes is the starting app-cache ceiling.
		// onReachedMaxAppCacheSize below can raise it.
		settings.setAppCacheMaxSize(1024 * 1024 * 32);
		settings.setDatabaseEnabled(true);
		settings.setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		settings.setTextSize(WebSettings.TextSize.NORMAL);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// These names are the JavaScript globals the pages call, for example
		// msxfAPI.loadText(...). Renaming one breaks every page that uses it.
		mWebView.addJavascriptInterface(new MsxfApi(), "msxfAPI");
		mWebView.addJavascriptInterface(new BookManager(), "bookAPI");
		mWebView.addJavascriptInterface(new DataStorage(), "dataStorage");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("sms:")) {
					Intent intent;
					try {
						intent = new Intent(Intent.ACTION_VIEW);
						// Example: sms:12345?body=hi gives the number 12345, and because the query
						// starts with body=, substring(5) puts hi into sms_body. Without a ?,
						// everything after sms: is the number.
						int i = url.indexOf('?');
						String number = "";
						if (i == -1) {
							number = url.substring("sms:".length());
						} else {
							number = url.substring("sms:".length(), i);
							String query = Uri.parse(url).getQuery();
							if (query != null) {
								if (query.startsWith("body=")) {
									intent.putExtra("sms_body", query.substring(5));
								}
							}

						}
						Uri data = Uri.parse("sms:"+number);
						intent.setData(data);
						intent.putExtra("address", number);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						
					} 
				} else if(isAppUrl(url)) {
					view.loadUrl(url);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}
				return true;
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				view.loadUrl("file:///android_asset/www/error.html");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onExceededDatabaseQuota(String url,
					String databaseIdentifier, long currentQuota,
					long estimatedSize, long totalUsedQuota,
					WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the estimated size each time, so a database estimated at 5 MB gets
				// a 10 MB quota. There is no upper limit.
				quotaUpdater.updateQuota(estimatedSize * 2);
			}
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Same doubling for the app cache: needing 4 MB more raises the quota to 8 MB.
				quotaUpdater.updateQuota(spaceNeeded * 2);
			}			
		});
	}
	private boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:")) {
			return true;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		host = host.toLowerCase();
		return host.equals("phone.bookapp.example") || host.equals("phone_v3.bookapp.example") || host.equals("phonedev.bookapp.example");
	}
	/**
	 * Returns 1 when the package lookup fails, so onCreate's install check then compares against
	 * 1.
	 */
	public int getPackageVersionCode(){
		int versionCode = 1;
		try {
			PackageInfo packageInfo = WorkActivity.this.getPackageManager().getPackageInfo(WorkActivity.this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	/**
	 * Reads the BaiduMobAd_CHANNEL manifest meta-data as text. Only a missing package falls back
	 * to msxf, which is why getChannel wraps this call in its own catch-all.
	 */
	public String getMetaDataChannel(){
		String channel = "msxf";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.get("BaiduMobAd_CHANNEL").toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
	//java <=> js协议
	public class MsxfApi{
		//网络类型
		@JavascriptInterface
		public String getNetworkType(){
			return NetworkUtil.checkNetworkType(WorkActivity.this);
		}
		//是否联网
		@JavascriptInterface
		public boolean onLine(){
			return NetworkUtil.isNetworkAvailable(WorkActivity.this);
		}
		//查询手机号码
		@JavascriptInterface
		public String mobileNumber(){
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			return manager.getLine1Number();
		}
		//查询手机唯一识别码
		@JavascriptInterface
		public String mobileUniqid(){
			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String mobileUniqid = manager.getDeviceId();
			// When no device id is available, builds a 15-character substitute: 10 followed by one
			// digit per Build field, each digit being that field's length mod 10. Example: a
			// 7-character BRAND contributes 7 and a 12-character MODEL contributes 2. Devices
			// whose build strings have equal lengths therefore get equal values.
			if(TextUtils.isEmpty(mobileUniqid)){
				mobileUniqid = "10";
				mobileUniqid += Build.BOARD.length()%10;
				mobileUniqid += Build.BRAND.length()%10;
				mobileUniqid += Build.CPU_ABI.length()%10;
				mobileUniqid += Build.DEVICE.length()%10;
				mobileUniqid += Build.DISPLAY.length()%10;
				mobileUniqid += Build.HOST.length()%10;
				mobileUniqid += Build.ID.length()%10;
				mobileUniqid += Build.MANUFACTURER.length()%10;
				mobileUniqid += Build.MODEL.length()%10;
				mobileUniqid += Build.PRODUCT.length()%10;
				mobileUniqid += Build.TAGS.length()%10;
				mobileUniqid += Build.TYPE.length()%10;
				mobileUniqid += Build.USER.length()%10;
			}
			return mobileUniqid;
		}
		//支付宝支付
		@JavascriptInterface
		public void alipay(final String ordersn, final float money){
			if(!onLine()){
				showToast("网络不给力，请先连接网络");
				return;
			}
			new Thread() {
				public void run() {
					try {
						//订单
						MAliPay mAliPay = new MAliPay();
						String orderInfo = mAliPay.makeOrder(ordersn, money);
						//调用支付宝
						AliPay aliPay = new AliPay(WorkActivity.this, handler);
						String result = aliPay.pay(orderInfo);
						JSONObject resultJson = mAliPay.getResult(result);
						int resultCode = resultJson.getInt("resultCode");
						Message msg = new Message();
						msg.what = ALIPAY_PAY;
						// Only resultCode 9000 counts as paid. Any other code toasts the
						// resultStatus text. A paid result still checks isSignOk and shows a
						// signature-failure text instead of the success text when it is false.
						if(resultCode != 9000) {
							msg.obj = resultJson.getString("resultStatus");
							handler.sendMessage(msg);						
						} else {
							String resultInfo = "";
							if(!resultJson.getBoolean("isSignOk")) {
								resultInfo = "充值失败：签名认证失败,请重试";
							} else {
								resultInfo = "充值成功，2分钟内完成陌上币兑换";
							}
							msg.obj = resultInfo;
							handler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
		//下载apk
		@JavascriptInterface
		public void downApk(final String urlPath, final String appName, final String filesDir, final String newFileName) {
			new Thread() {
				public void run() {
					downApkName = appName;
					try {
						if(!onLine()){
							Message msg = new Message();
							msg.what = NETWORK_ERROR;
							handler.sendMessage(msg);
							return;
						}
						if(!FileManager.hasSDCard()){
							Message msg = new Message();
							msg.what = SDCARD_NOMOUNTED;
							handler.sendMessage(msg);
							return;
						}
						Message msg = new Message();
						msg.what = DOWN_ING;
						handler.sendMessage(msg);
						DownLoadManager down = new DownLoadManager();
						File file = down.getFileFromServer(urlPath,newFileName+".apk",filesDir);
						if(file.exists()) {
							Message msg2 = new Message();
							msg2.what = DOWN_FINISH;
							handler.sendMessage(msg2);
							// The notification id is taken only here, at completion, whereas
							// downZip reserves one at the start.
							showCustomNotification("《"+appName+"》下载完成", "下载完成，点击安装", file, downNum.getAndIncrement());
						}
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						e.printStackTrace();
					}
				}
			}.start();
		}
		//下载资源包
		@JavascriptInterface
		public void downZip(final String urlPath, final String appName, final String filesDir, final String newFileName) {
			new Thread() {
				public void run() {
					downApkName = appName;
					// Reserved up front, so the start, finish and failure notifications of this
					// download all replace the same entry.
					int notificationId = downNum.getAndIncrement();
					try {
						if(!onLine()) {
							Message msg = new Message();
							msg.what = NETWORK_ERROR;
							handler.sendMessage(msg);
							return;
						}
						if(!FileManager.hasSDCard()) {
							Message msg = new Message();
							msg.what = SDCARD_NOMOUNTED;
							handler.sendMessage(msg);
							return;
						}
						Message msg = new Message();
						msg.what = DOWN_ING;
						handler.sendMessage(msg);
						showDefaultNotification("开始下载《"+appName+"》", "正在下载中...", notificationId);
						DownLoadManager down = new DownLoadManager();
						File zipFile = down.getFileFromServer(urlPath,newFileName + ".zip",filesDir);
						if(zipFile.exists()) {
							// The archive is unpacked into a folder named newFileName inside the
							// book root, and the zip itself is left in filesDir.
							String unzipPath = FileManager.inside(new FileManager().rootDir("book"), newFileName).getPath();
							ZipManager.unzip(zipFile,unzipPath);
							Message msg2 = new Message();
							msg2.what = DOWN_FINISH;  
							handler.sendMessage(msg2);
							showDefaultNotification("《"+appName+"》下载完成", "已完成下载，在书架点击阅读即可", notificationId);
						}
					} catch (Exception e) {
						Message msg = new Message();
						msg.what = DOWN_ERROR;  
						handler.sendMessage(msg);
						showDefaultNotification("《"+appName+"》下载失败", "网络或其它原因失败，请重新尝试", notificationId);
						e.printStackTrace();
					}
				}
			}.start();
		}
		//加载章节
		@JavascriptInterface
		public String loadText(int bookId, int articleId) {
			JSONObject jsonObject = new JSONObject();
			String dataText = "nodata";
			try {
				String path = new FileManager().rootDir("book") + "/" + bookId + "/book_" + articleId + ".msxf";
				InputStreamReader inputReader = null;
				File file = new File(path);
				if(file.isFile())
					inputReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
				else {
					path = "www/book/" + bookId + "/book_" + articleId + ".msxf";
					AssetManager assetManager = getAssets();
					inputReader = new InputStreamReader(assetManager.open(path),"UTF-8");
				}
				BufferedReader bufReader = new BufferedReader(inputReader, 8192);
				String lineStr = "";
				String jsonStr = "";
				String contentText = "";
				int readStep = 0;
				// The first line containing the marker §#articleId#§ holds the chapter header;
				// with the marker removed it becomes jsonStr, and every later line is content.
				// Example: for article 12, the line §#12#§{...} yields {...}. The marker §#1#§
				// does not match that line, because the # after the 1 is required. Lines before
				// the marker are ignored.
				Pattern pattern = Pattern.compile("§#"+articleId + "#§(.*?)", Pattern.CASE_INSENSITIVE);
			    while((lineStr = bufReader.readLine()) != null )  {
			    	if(readStep == 0 && pattern.matcher(lineStr).find()){
			    		readStep = 1;
			    		jsonStr = lineStr.replaceAll("§#"+articleId + "#§","");
			    	} else if(readStep == 1) {
			    		// Each line gets its newline back, since readLine strips line endings.
			    		contentText += lineStr + "\n";
			    	}
			    }
			    inputReader.close();
				bufReader.close();
				if(jsonStr != "") {
			    	// DataParse.commData turns the header into comm, using the book id. comm must
			    	// carry vip and article_id, and also key and iv for vip chapters; otherwise
			    	// getInt or getString throws and the result is nodata.
			    	String commStr = DataParse.commData(bookId, jsonStr);
			    	if(commStr != ""){
			    		JSONObject jObj = new JSONObject(commStr);
			    		int vip = jObj.getInt("vip");
			    		// For VIP chapters, isbuy (1 or 0) from the local purchase table is added
			    		// to comm. content stays nodata unless the chapter is bought and
			    		// DataParse.parseContent returns text from key, iv and the stored body.
			    		// Non-VIP chapters return the body exactly as read.
			    		if(vip == 1) {
							boolean isbuy = readBuyRecord(bookId, jObj.getInt("article_id"));
							if(isbuy) {
								jObj.put("isbuy",1);
							} else {
								jObj.put("isbuy",0);
							}
							jsonObject.put("content", "nodata");
			    			if(isbuy) {
								String parseText = DataParse.parseContent(jObj.getString("key"), jObj.getString("iv"), contentText);
								if(parseText != "") {
									jsonObject.put("content", parseText);
								}
			    			}
			    		}else{
			    			jsonObject.put("content", contentText);
			    		}
			    		jsonObject.put("comm", jObj);
			    		return jsonObject.toString();
			    	}	
				}
			} catch (Exception e) {
			}
			return dataText;
		}
		//保存章节
		@JavascriptInterface
		public void saveChapter(String bookId, String articleId, String dataText) {
			if("".equals(bookId) || "".equals(articleId) || "".equals(dataText))
				return;			
			try {
				String path = FileManager.inside(new FileManager().rootDir("book"), bookId + "/book_" + articleId + ".msxf").getPath();
				new BookManager().saveFile(path, dataText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//判断书本存在
		@JavascriptInterface
		public boolean existBook(String bookId) {
			AssetManager assetManager = getAssets();
			String bookPath = "www/book/" + bookId + "/book.json";
			boolean isExists = false;
			try {
				assetManager.open(bookPath).close();
				isExists = true;
			} catch (Exception e) {}
			return isExists;
		}
		//判断章节存在
		@JavascriptInterface
		public boolean existChapter(String bookId, String articleId) {
			boolean isExists = true;
			try {
				String chapterUnzipPath = new FileManager().rootDir("book") + "/" + bookId + "/book_" + articleId + ".msxf";
				File unzipFile = new File(chapterUnzipPath);
				if(!unzipFile.isFile()){
					String chapterPath = "www/book/" + bookId + "/book_" + articleId + ".msxf";
					AssetManager assetManager = getAssets();
					assetManager.open(chapterPath).close();
				}
			} catch (Exception e) {
				isExists = false;
			}
			return isExists;
		}
		//是否允许离线看
		@JavascriptInterface
		public boolean allowOffline(){
			// Offline reading is always allowed.
			return true;
		}
		//读取章节购买记录
		@JavascriptInterface
		public boolean readBuyRecord(int bookId, int articleId) {
			// Non-positive ids return false without touching the database. Otherwise a new
			// SaveRecord over the shared mDBManager answers.
			if(bookId <= 0 || articleId <= 0) 
				return false;
			SaveRecord saveRecord = new SaveRecord(WorkActivity.this,mDBManager);
			return saveRecord.readBuyRecord(bookId, articleId);
		}
		//保存章节购买记录
		@JavascriptInterface
		public void saveBuyRecord(int bookId, int articleId, String key) {
			// Non-positive ids are dropped silently. Otherwise the key is stored alongside the
			// book and article pair.
			if(bookId <= 0 || articleId <= 0) 
				return;
			SaveRecord saveRecord = new SaveRecord(WorkActivity.this,mDBManager);
			saveRecord.saveBuyRecord(bookId, articleId, key);
		}
		//在WebView中加载指定网页
		@JavascriptInterface
		public void goUrl(final String url) {
			// Posted to mHandler because loadUrl must run on the UI thread. The isAppUrl rule used
			// for link clicks decides between loading in place and opening an external app, and a
			// URL no activity can open is ignored.
			mHandler.post(new Runnable() {
				public void run() {
					if (isAppUrl(url)) {
						mWebView.loadUrl(url);
					} else {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					}
				}
			});
		}
		//显示外部传来的信息
		@JavascriptInterface
		public void showMsg(final String msg) {
			// Empty messages are skipped. The toast is shown on the main thread through mHandler.
			if(!"".equals(msg)) {
				mHandler.post(new Runnable() {
					public void run() {
						showToast(msg);
					}
				});
			}
		}
		//获取渠道号
		@JavascriptInterface
		public String getChannel() {
			// Falls back to msxf for any exception from the meta-data lookup, including a missing
			// BaiduMobAd_CHANNEL entry.
			String channel = "msxf";
			try {
				channel = getMetaDataChannel();
			} catch(Exception e){
				channel = "msxf";
			}
			return channel;
		}
	}
	//本地键值存储
	public class DataStorage{
		LocalStorage mLocalStorage = new LocalStorage(WorkActivity.this,mDBManager);
		@JavascriptInterface
		public void setItem(String key,String value){
			mLocalStorage.setItem(key,value);
		}
		@JavascriptInterface
		public String getItem(String key){
			return mLocalStorage.getItem(key);
		}
		@JavascriptInterface
		public void removeItem(String key){
			mLocalStorage.removeItem(key);
		}
		@JavascriptInterface
		public void removeItemByPrefix(String prefix){
			mLocalStorage.removeItemByPrefix(prefix);
		}
	}	
	//后台下载提示
	public void showDefaultNotification(String title,String content,int notificationId){  
		mNotification = new Notification(R.drawable.icon,  
		title, System.currentTimeMillis() + 10000);  
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;  
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,intent,0);  
		mNotification.setLatestEventInfo(this, title, content,pendingIntent);  
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
		notificationManager.notify(notificationId, mNotification);  
	}
	//下载完成提示
	public void showCustomNotification(String title,String content,File file,int notificationId){  
		mNotification = new Notification(R.drawable.icon,title, System.currentTimeMillis() + 10000);  
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(file);  
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,intent,0);  
		mNotification.setLatestEventInfo(this, title, content,pendingIntent);  
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);  
		notificationManager.notify(notificationId, mNotification);  
	}
	@Override  
	protected void onPause(){  
		super.onPause();  
		// Paired with StatService.onResume so the statistics service sees each visible period.
		StatService.onPause(this);
	}  
	@Override  
	protected void onResume(){  
		super.onResume();
		StatService.onResume(this);  
	}
	@Override  
	protected void onDestroy(){  
		// Tears down the WebView first, then closes the DBManager shared by the bridges, then lets
		// the activity finish its own teardown.
		mWebView.stopLoading();
		mWebView.removeAllViews();
		mWebView.destroy();
		mDBManager.close();
		super.onDestroy();  
	}
	public boolean canGoBack(){
		// Any exception from the WebView is treated as having no history.
		boolean canGoBack = false;
		try{
			canGoBack = mWebView.canGoBack();
		}catch(Exception e){
			e.printStackTrace();
		}
		return canGoBack;
	}
	@Override  
	public boolean dispatchKeyEvent(KeyEvent event){
		// On back-key down, it asks to exit and consumes the key when there is no history or when
		// the current URL contains a top-level page name (shelf, start, cate, top, user, so).
		// Otherwise it steps the WebView back and returns false. Example: at .../www/cate.html
		// with history, back shows the exit dialog instead of returning. Other keys and back-key
		// up use the default dispatch.
		boolean canGoBack = canGoBack();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if(canGoBack){
				String url = mWebView.getUrl();
				if(url.contains("www/shelf.html")||url.contains("start.html")||url.contains("cate.html")||url.contains("top.html")||url.contains("user.html")||url.contains("so.html")){
					showExitAlertDialog();
					return true;
				}else{
					goBack();
				}  
			}
			else{
				showExitAlertDialog();
				return true;
			}
			return false;
		} else {  
			return super.dispatchKeyEvent(event);  
		}
	}
	public void goBack(){
		try{
			mWebView.goBack();
		}catch(Exception e){}
	}
	/**
	 * Must run on the main thread. It reuses the static toast and re-centers it on every call.
	 */
	public void showToast(String msg) {
		if(mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(msg);
		}
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	//菜单
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items 1 and 2 are the ids onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 1, 1, "刷新").setIcon(R.drawable.menu_refresh);
		menu.add(Menu.NONE, 2, 2, "退出").setIcon(R.drawable.menu_quit);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 1:
				mWebView.reload();
				break;
			case 2:
				showExitAlertDialog();
				break;
		}  
		return false;
	}
	//退出程序提示
	public void showExitAlertDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			// Confirming dismisses the dialog and calls QihooMobileApp.start360MobileApp only for
			// the 360ad channel. It then finishes the activity and ends the process with
			// System.exit(0). Cancelling only dismisses the dialog.
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {  
					case AlertDialog.BUTTON_POSITIVE:  
						dialog.dismiss();
						String channel = getMetaDataChannel();
						if(channel.equals("360ad")){
							QihooMobileApp.start360MobileApp(WorkActivity.this);
						}
						WorkActivity.this.finish();
						System.exit(0);
						break;
					case AlertDialog.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}  
			}
		};
		new AlertDialog.Builder(this)
			.setTitle("退出提示：")
			.setMessage("是否退出炫色书城？")
			.setPositiveButton("确定", listener)
			.setNegativeButton("取消", listener)
			.show();
	}
	//升级提示
	protected void showUpdataDialog() {  
		// Shown by handler after the update check. On confirm, the SD card is checked on the main
		// thread, then a worker thread downloads from downNewAPPUrl with the current version and
		// package into the apk folder as msxfapp-<package>.apk. It posts a notification, waits
		// 3,500 ms and opens the installer itself. Failures send DOWN_ERROR.
		AlertDialog.Builder builer = new AlertDialog.Builder(this) ;  
		builer.setTitle("版本升级");  
		builer.setMessage("检测到有新版本，是否要更新");  
		builer.setPositiveButton("确定升级", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {				
				if(!FileManager.hasSDCard()){
					Message msg = new Message();
					msg.what = SDCARD_NOMOUNTED;
					handler.sendMessage(msg);
					return;
				}
				new Thread() {
					public void run() {
						try {
							// Set before DOWN_ING is sent, so the start toast names this app.
							downApkName = getString(R.string.app_name);
							Message msg = new Message();
							msg.what = DOWN_ING;
							handler.sendMessage(msg);
							PackageInfo packageInfo = WorkActivity.this.getPackageManager().getPackageInfo(WorkActivity.this.getPackageName(), 0);
							String urlStr = downNewAPPUrl + "?curr_version=" + packageInfo.versionCode + "&apkname=" + packageInfo.packageName;
							DownLoadManager down = new DownLoadManager();
							File file = down.getFileFromServer(urlStr, "msxfapp-"+packageInfo.packageName+".apk", "apk");
							if(file.exists()) {
								Message msg2 = new Message();
								msg2.what = DOWN_FINISH;
								handler.sendMessage(msg2);
								showCustomNotification(getString(R.string.app_name),"下载完成，点击安装",file,downNum.getAndIncrement());	
								sleep(3500);
								installApk(file);
							}
						} catch (Exception e) {
							Message msg = new Message();
							msg.what = DOWN_ERROR;
							handler.sendMessage(msg);
							e.printStackTrace();
						}
					}
				}.start();
			}  
		});  
		builer.setNegativeButton("暂不升级", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int which) {  
				
			}  
		});  
		AlertDialog dialog = builer.create();  
		dialog.show();  
	}  
	//安装App
	protected void installApk(File file) {  
		// Hands the file to the system installer through its package-archive MIME type.
		Intent intent = new Intent();  
		intent.setAction(Intent.ACTION_VIEW);  
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");  
		startActivity(intent);  
	}
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may show
	 * toasts and dialogs. ALIPAY_PAY needs a non-null obj whose text is shown. Unknown codes are
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case UPDATA_CLIENT:
					showUpdataDialog();
					break;
				case SDCARD_NOMOUNTED:
					showToast("SD卡不可用，请检查否正确安装");
					break;
				case DOWN_ING:
					showToast("开始下载《" + downApkName +"》");
					break;
				case DOWN_FINISH:
					showToast("《" + downApkName +"》下载完成");
					break;
				case DOWN_ERROR:
					showToast("下载失败，请重试");
					break;
				case ALIPAY_PAY:
					String result = msg.obj.toString();
					showToast(result);
					break;
				case NETWORK_ERROR:
					showToast("网络不给力，请先连接网络");
					break;
				default:
					break; 
			}
		}
	};
}
