// Stand-in for the app's web servers (server.example, sms.voip.example, proxy.example, proxy.merchant.example): the /talksrv/*.php requests over HTTP and HTTPS.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServer {

	public static String host = "127.0.0.1";
	public static int httpPort = 80, httpsPort = 443;
	/** Country answered by ts_ip_country.php. */
	public static String country = System.getProperty("stubserver.country", "GB");
	public static String serverList = "msg1.server.example\nmsg2.server.example";

	static HttpServer http;
	static HttpsServer https;
	static ExecutorService pool;

	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "WebServer-worker");
				t.setDaemon(true);
				return t;
			}
		});
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} catch (RuntimeException e) {
					log("error: " + e);
					reply(ex, 500, "ERROR".getBytes());
				}
			}
		};
		http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
		http.createContext("/", handler);
		http.setExecutor(pool);
		String ks = System.getProperty("stubserver.keystore");
		if (ks != null) {
			char[] pw = "changeit".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(ks);
			try {
				store.load(in, pw);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", handler);
			https.setExecutor(pool);
		} else {
			log("no -Dstubserver.keystore: HTTPS not started");
		}
		// the dispatcher threads inherit daemon status from the thread that starts them
		Thread t = MessageServer.daemon("WebServer-start", new Runnable() {
			public void run() {
				http.start();
				if (https != null)
					https.start();
			}
		});
		t.join();
		log("listening on " + host + ":" + httpPort + (https != null ? " and https " + httpsPort : ""));
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (pool != null)
			pool.shutdownNow();
		http = null;
		https = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	static void log(String s) {
		System.out.println("[WebServer] " + s);
	}

	static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		log(ex.getRequestMethod() + " " + path);
		String r;
		synchronized (Accounts.class) {
			if ("ts_servers_list.php".equals(page)) {
				r = serverList;
			} else if ("ts_ip_country.php".equals(page)) {
				r = country;
			} else if ("et_mail_verify.php".equals(page)) {
				r = verify(q);
			} else if ("ts_find_account.php".equals(page)) {
				Accounts.Account a = Accounts.byNumber(q.get("num"));
				r = a == null ? "{}" : "{\"id\":\"" + a.id + "\",\"name\":\"" + json(a.name) + "\"}";
			} else if ("ts_check_contacts.php".equals(page)) {
				r = checkContacts(new String(body, StandardCharsets.UTF_8));
			} else if ("ts_upload_obj.php".equals(page)) {
				r = Accounts.putObject(body);
				log("stored object " + r + " (" + q.get("filename") + ", " + body.length + " bytes)");
			} else if ("ts_download_obj.php".equals(page)) {
				byte[] data = Accounts.getObject(q.get("objid"));
				if (data == null) {
					reply(ex, 404, "ERROR".getBytes());
					return;
				}
				// the client skips the first 6 bytes
				byte[] out = new byte[6 + data.length];
				System.arraycopy("000000".getBytes(), 0, out, 0, 6);
				System.arraycopy(data, 0, out, 6, data.length);
				reply(ex, 200, out);
				return;
			} else if ("ts_sms_text.php".equals(page)) {
				r = sms(q);
			} else if ("ts_update_sip.php".equals(page)) {
				Accounts.Account a = Accounts.get(q.get("accountid"));
				String pw = q.get("passwd");
				if (a != null && pw != null && !"".equals(pw)) {
					a.sipPassword = pw;
					r = "OK";
				} else {
					r = "ERROR";
				}
			} else if ("ts_get_credit.php".equals(page)) {
				Accounts.Account a = Accounts.get(q.get("accountid"));
				if (a != null && a.session != null && a.session.equals(q.get("sessionid")))
					r = "credit=" + a.credit + "\r\n";
				else
					r = "ERROR";
			} else {
				reply(ex, 404, "Not found".getBytes());
				return;
			}
		}
		reply(ex, 200, r.getBytes(StandardCharsets.UTF_8));
	}

	/** Issues the 4-digit code and "sends" it to the phone or e-mail: here, the log. */
	static String verify(Map<String, String> q) {
		Accounts.Account a = Accounts.get(q.get("accid"));
		if (a == null)
			return "ERROR";
		String code = Accounts.issueCode(a);
		log("verification code for account " + a.id + " to " + q.get("to") + ": " + code);
		return "OK";
	}

	/** Body json={"data":[{"lid":"1","num":"..."},{"lid":"2","email":"..."}]}: answers the registered ones. */
	static String checkContacts(String body) {
		if (body.startsWith("json="))
			body = body.substring(5);
		if (!body.startsWith("{")) {
			try {
				body = URLDecoder.decode(body, "UTF-8");
			} catch (Exception e) {
				return "{\"data\":[]}";
			}
		}
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{[^{}\\[\\]]*\\}").matcher(body);
		while (m.find()) {
			String lid = member(m.group(), "lid");
			String num = member(m.group(), "num");
			if (num == null)
				num = member(m.group(), "email");
			Accounts.Account a = Accounts.byNumber(num);
			if (lid != null && a != null) {
				sb.append(sb.length() == 0 ? "" : ",");
				sb.append("{\"lid\":\"").append(json(lid)).append("\",\"id\":\"").append(a.id).append("\"}");
			}
		}
		return "{\"data\":[" + sb + "]}";
	}

	/** OK when the text is sent (to the log), APP when the number belongs to a user, ERROR on bad input. */
	static String sms(Map<String, String> q) {
		Accounts.Account from = Accounts.bySession(q.get("sessionkey"));
		String num = q.get("num");
		String text = q.get("text");
		if (from == null || num == null || !num.matches("\\+?[0-9]{3,20}") || text == null || "".equals(text))
			return "ERROR";
		if (Accounts.byNumber(num) != null)
			return "APP";
		log("SMS from account " + from.id + " to " + num + ": " + text);
		return "OK";
	}

	static String member(String obj, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(obj);
		return m.find() ? m.group(1).trim() : null;
	}

	static String json(String s) {
		StringBuilder sb = new StringBuilder();
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				// skip a malformed pair
			}
		}
		return q;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
