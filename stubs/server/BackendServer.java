/*
 * Stand-in for the app's three services, which can't be had here: the channel-update server, the
 * icon server and the subscribe (billing) server. One small HTTP server on 127.0.0.1 answers them
 * from the files of its data folder (accounts.txt, channels.xml, options.xml, player_version.txt
 * and icons/<location>/). Replies to /channels and /subscribe are what the app's managers read:
 * hex text of AES/CBC/PKCS5 bytes, with the key and IV assembled from CryptoUtil's constants.
 * Billing is not rebuilt: a subscribe answers insufficient funds and a cancel no active
 * subscription, unless a subclass among the tests turns on the paid mode.
 *
 * Start: java server.BackendServer [data folder, default stubs/server] [port, default 8765]
 */
package server;

import com.alnoria.rokplayer.android.util.CryptoUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

	public static final int DEFAULT_PORT = 8765;

	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private final File dataFolder;

	private final HttpServer server;

	public BackendServer(File dataFolder, int port) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/channels", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, hex(encrypt(channels(form(exchange)).getBytes(StandardCharsets.UTF_8))));
			}
		});
		server.createContext("/subscribe", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, 200, hex(encrypt(subscribe(form(exchange)).getBytes(StandardCharsets.UTF_8))));
			}
		});
		server.createContext("/icons/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/icons/".length());
				File icon = new File(new File(dataFolder, "icons"), path);
				if (path.contains("..") || !icon.isFile()) {
					reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					reply(exchange, 200, Files.readAllBytes(icon.toPath()));
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Billing is a stand-in that answers unpaid; only a subclass among the tests answers paid.
	 */
	protected boolean paid() {
		return false;
	}

	/**
	 * The channel configuration for the posted version (v), username (u) and password (p).
	 */
	String channels(Map<String, String> form) throws IOException {
		StringBuilder xml = new StringBuilder("<MediaConfig login_status=\"");
		String password = password(form.get("u"));
		if (password.length() == 0 || !password.equals(form.get("p"))) {
			return xml.append("failed\"/>").toString();
		}
		String expires = new SimpleDateFormat("yyyyMMdd:HHmmss").format(new Date(System.currentTimeMillis() + ONE_DAY));
		String latest = read("player_version.txt").trim();
		xml.append("success\" expires=\"").append(expires).append("\">");
		xml.append("<UpdateAvailable>").append(latest.equals(form.get("v")) ? "no" : "yes").append("</UpdateAvailable>");
		File[] locations = new File(dataFolder, "icons").listFiles(File::isDirectory);
		if (locations != null && locations.length > 0) {
			xml.append("<IconConfig><ServerLocation>").append(locations[0].getName()).append("</ServerLocation>");
			String[] icons = locations[0].list();
			Arrays.sort(icons);
			for (String icon : icons) {
				xml.append("<Image>").append(icon).append("</Image>");
			}
			xml.append("</IconConfig>");
		}
		return xml.append(read("channels.xml")).append("</MediaConfig>").toString();
	}

	/**
	 * The reply to r = terms, subscribe or cancel for the MSISDN m and the option t.
	 */
	String subscribe(Map<String, String> form) throws IOException {
		StringBuilder xml = new StringBuilder("<response>");
		if (password(form.get("m")).length() == 0) {
			return xml.append("<valid>0</valid><code>0</code></response>").toString();
		}
		xml.append("<valid>1</valid>");
		String request = String.valueOf(form.get("r"));
		if (request.equals("terms")) {
			xml.append("<code>1</code>").append(read("options.xml"));
		} else if (request.equals("subscribe") && paid()) {
			String expiry = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * ONE_DAY));
			xml.append("<code>1</code><recurring>1</recurring><expiry>").append(expiry)
				.append("</expiry><subscribed_id>").append(form.get("t")).append("</subscribed_id>");
		} else if (request.equals("subscribe")) {
			xml.append("<code>-13</code>");
		} else if (request.equals("cancel")) {
			xml.append("<code>").append(paid() ? 1 : -20).append("</code>");
		} else {
			xml.append("<code>-2</code>");
		}
		return xml.append("</response>").toString();
	}

	/**
	 * The password of a known account, or empty for an unknown or missing username.
	 */
	private String password(String username) throws IOException {
		for (String line : read("accounts.txt").split("\n")) {
			String[] account = line.trim().split("\\s+");
			if (account.length == 2 && account[0].equals(username)) {
				return account[1];
			}
		}
		return "";
	}

	/**
	 * A data file's text; the XML ones lose the layout between their tags, as the app's parsers
	 * take each element's text whole.
	 */
	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataFolder, name).toPath()), StandardCharsets.UTF_8)
				.replaceAll(">\\s+<", "><").trim();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0) {
				form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * AES/CBC/PKCS5 with the key and IV that CryptoUtil assembles from its constants.
	 */
	public static byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(join(CryptoUtil.ERROR_CODE_01, CryptoUtil.ERROR_CODE_02,
					CryptoUtil.ERROR_CODE_03, CryptoUtil.ERROR_CODE_04, CryptoUtil.ERROR_CODE_05, CryptoUtil.ERROR_CODE_06,
					CryptoUtil.ERROR_CODE_07, CryptoUtil.ERROR_CODE_08), "AES"),
					new IvParameterSpec(join(CryptoUtil.STATUS_CODE_01, CryptoUtil.STATUS_CODE_02, CryptoUtil.STATUS_CODE_03,
							CryptoUtil.STATUS_CODE_04, CryptoUtil.STATUS_CODE_05, CryptoUtil.STATUS_CODE_06,
							CryptoUtil.STATUS_CODE_07, CryptoUtil.STATUS_CODE_08)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			joined.write(part, 0, part.length);
		}
		return joined.toByteArray();
	}

	public static byte[] hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public static void main(String[] args) throws IOException {
		File dataFolder = new File(args.length > 0 ? args[0] : "stubs/server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		new BackendServer(dataFolder, port).start();
		System.out.println("BackendServer on 127.0.0.1:" + port + " serving " + dataFolder);
	}
}
