/*
 * Stand-in for the Twitter server (the social service is not rebuilt here): the OAuth 1.0a
 * endpoints and the picture upload that TwitterActivity and OAuthActivity use, on the JDK's HTTP
 * server, with one account. Tokens are checked against those it issued; signatures are not checked.
 * Run: java stubs/twitter/twitter/TwitterServer.java PORT SCREEN_NAME
 * then start the app with -Dnvsfurif.twitter=http://127.0.0.1:PORT
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
	private final HttpServer server;
	private final String screenName;
	private final Map<String, String> requestCallbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	/** Status texts in the order they were posted; the pictures by their media path. */
	public final List<String> statuses = new ArrayList<>();
	public final Map<String, byte[]> media = new ConcurrentHashMap<>();

	public TwitterServer(int port, String screenName) throws IOException {
		this.screenName = screenName;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
			if (path.equals("/oauth/request_token")) {
				requestToken(ex, oauth);
			} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authorize/")) {
				authorize(ex, query(ex.getRequestURI().getRawQuery()).get("oauth_token"));
			} else if (path.equals("/oauth/access_token")) {
				accessToken(ex, oauth);
			} else if (path.equals("/1/statuses/update_with_media.xml")) {
				update(ex, oauth);
			} else if (media.containsKey(path)) {
				// Pictures are served back by this server at the path it handed out, not from
				// Twitter's media hosts.
				send(ex, 200, "image/jpeg", media.get(path));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	private void requestToken(HttpExchange ex, Map<String, String> oauth) throws IOException {
		if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
			send(ex, 401, "text/plain", "consumer key and callback needed");
			return;
		}
		String token = newToken();
		requestCallbacks.put(token, oauth.get("oauth_callback"));
		send(ex, 200, "application/x-www-form-urlencoded",
				"oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
	}

	private void authorize(HttpExchange ex, String token) throws IOException {
		String callback = token == null ? null : requestCallbacks.get(token);
		if (callback == null) {
			send(ex, 401, "text/plain", "unknown request token");
			return;
		}
		String verifier = newToken();
		verifiers.put(token, verifier);
		String join = callback.contains("?") ? "&" : "?";
		// No sign-in is asked for; following the allow link is enough, whereas Twitter makes the
		// user log in before allowing.
		send(ex, 200, "text/html", "<html><body><p>Allow this application to use the account " + screenName + "?</p>"
				+ "<a id=\"allow\" href=\"" + callback + join + "oauth_token=" + token + "&amp;oauth_verifier=" + verifier + "\">Allow</a> "
				+ "<a id=\"deny\" href=\"" + callback + join + "denied=" + token + "\">Deny</a></body></html>");
	}

	private void accessToken(HttpExchange ex, Map<String, String> oauth) throws IOException {
		String token = oauth.get("oauth_token");
		String verifier = oauth.get("oauth_verifier");
		if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
			send(ex, 401, "text/plain", "unknown request token or verifier");
			return;
		}
		requestCallbacks.remove(token);
		String access = newToken();
		accessTokens.put(access, newToken());
		// user_id is always 1 here, whereas Twitter returns the account's own id.
		send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + access + "&oauth_token_secret="
				+ accessTokens.get(access) + "&user_id=1&screen_name=" + screenName);
	}

	private void update(HttpExchange ex, Map<String, String> oauth) throws IOException {
		String token = oauth.get("oauth_token");
		if (token == null || !accessTokens.containsKey(token)) {
			send(ex, 401, "application/xml", errors(89, "Invalid or expired token"));
			return;
		}
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		Map<String, byte[]> parts = boundary.find() ? multipart(ex.getRequestBody().readAllBytes(), boundary.group(1)) : new HashMap<>();
		byte[] picture = parts.get("media[]");
		if (picture == null) {
			send(ex, 403, "application/xml", errors(195, "Missing or invalid url parameter"));
			return;
		}
		String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : "";
		int id;
		synchronized (statuses) {
			statuses.add(text);
			// Status ids count up from 1 with each post, unlike Twitter's large ids. The picture's
			// media id and its /media/N.jpg path reuse the same number.
			id = statuses.size();
		}
		String path = "/media/" + id + ".jpg";
		media.put(path, picture);
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
		send(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><id>" + id + "</id><text>"
				+ escape(text) + "</text><user><screen_name>" + screenName + "</screen_name></user><entities><media>"
				+ "<creative><id>" + id + "</id><media_url>" + url + "</media_url></creative></media></entities></status>");
	}

	/** The parts of a multipart/form-data body by their name. */
	static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<>();
		// a part ends at CRLF "--boundary"; the first delimiter may open the body without the CRLF
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (start >= 0) {
			int headers = start + delimiter.length; // past "--boundary" and its CRLF
			int next = indexOf(body, delimiter, headers);
			int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			if (next < 0 || blank < 0 || blank > next) break;
			String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(body, blank + 4, next));
			start = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> oauthParams(String header) {
		Map<String, String> params = new HashMap<>();
		if (header == null || !header.startsWith("OAuth ")) return params;
		Matcher m = Pattern.compile("([a-z_]+)=\"([^\"]*)\"").matcher(header);
		while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		return params;
	}

	private static Map<String, String> query(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String errors(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors><error code=\"" + code + "\">" + message + "</error></errors>";
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		TwitterServer server = new TwitterServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "user");
		System.out.println("Twitter stand-in on http://127.0.0.1:" + server.port() + " for @" + server.screenName);
	}
}
