/*
 * Stand-in for the maker's update server (www.bookapp.example), which can't be had here.
 * It serves a folder of apks named <package>-<versionCode>.apk on 127.0.0.1 port 80:
 *   GET /apk/check?curr_version=N&apkname=P  {"is_update":1} when the folder holds a higher versionCode of P, else {"is_update":0}
 *   GET /apk/down?curr_version=N&apkname=P   the newest apk of P, 404 when there is none
 * Start it with: java stubs/update/UpdateServer.java <folder>
 * stubs/hosts points www.bookapp.example at this machine.
 */
package update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		serve(new File(args[0]));
	}
	public static HttpServer serve(final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/apk/", exchange -> {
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
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("update server on 127.0.0.1:80 serving " + dir);
		return server;
	}
}
