/*
 * Stand-in for the maker's update server (www.bookapp.example), which can't be had here.
 * It serves a folder of apks named <package>-<versionCode>.apk on 127.0.0.1, the check on http (port 80) and https (443),
 * the apk on https alone:
 *   GET /apk/check?curr_version=N&apkname=P  {"is_update":1} when the folder holds a higher versionCode of P, else {"is_update":0}
 *   GET /apk/down?curr_version=N&apkname=P   the newest apk of P, 404 when there is none
 * Its certificate for www.bookapp.example is update.p12 (password "update"): the JVM's javax.net.ssl.keyStore
 * hands it to the server, javax.net.ssl.trustStore makes the app trust it. Start it with:
 *   java -Djavax.net.ssl.keyStore=stubs/update/update.p12 -Djavax.net.ssl.keyStorePassword=update stubs/update/UpdateServer.java <folder>
 * stubs/hosts points www.bookapp.example at this machine.
 */
package update;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Both servers share one handler that rescans the folder on every request, so an apk added while
 * it runs is seen at once.
 */
public class UpdateServer {
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		serve(new File(args[0]));
	}
	/** Starts the http and the https server; stop both. */
	public static HttpServer[] serve(final File dir) throws IOException, GeneralSecurityException {
		HttpHandler handler = exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for(String pair : (raw == null ? "" : raw).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String prefix = query.get("apkname") + "-";
			File newest = null;
			int newestVersion = -1;
			File[] files = dir.listFiles();
			for(File file : files == null ? new File[0] : files) {
				String name = file.getName();
				if(name.startsWith(prefix) && name.endsWith(".apk")) {
					try {
						// A name such as P-12.apk gives version 12; a name whose middle is not a
						// number is skipped.
						int version = Integer.parseInt(name.substring(prefix.length(), name.length() - 4));
						if(version > newestVersion) {
							newest = file;
							newestVersion = version;
						}
					} catch (NumberFormatException e) {
					}
				}
			}
			String path = exchange.getRequestURI().getPath();
			byte[] body = new byte[0];
			int status = 200;
			if(path.equals("/apk/check")) {
				int current = Integer.parseInt(query.getOrDefault("curr_version", "0"));
				body = ("{\"is_update\":" + (newestVersion > current ? 1 : 0) + "}").getBytes("UTF-8");
			} else if(path.equals("/apk/down") && newest != null) {
				body = Files.readAllBytes(newest.toPath());
			} else {
				status = 404;
			}
			// A length of -1 sends no body, as for every 404.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		http.createContext("/apk/check", handler);
		https.createContext("/apk/", handler);
		http.start();
		https.start();
		System.out.println("update server on 127.0.0.1:80 and :443 serving " + dir);
		return new HttpServer[]{http, https};
	}
}
