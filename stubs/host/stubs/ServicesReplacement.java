// Services replacement: one small server on this machine standing in for the online services the app
// calls (Twitter, LinkedIn, Facebook Graph and REST, the Gmail unread feed, the URL shortener, RSS feeds
// and the pictures they name). It keeps real state loaded from stubs/data; what the app posts changes
// what later reads return. Sign-in pages are not rebuilt: their stand-ins only hand on a verifier or a
// token through the redirect that a browser would follow. It listens on 80 and on 443 (TLS with the
// certificate the build makes); stubs/data/hosts leads the service host names here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesReplacement {

	public static final File DATA = new File("stubs/data");
	private static ServicesReplacement sRunning = null;

	private final Map<String, String> requestTokens = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private final Map<String, String> shortLinks = new LinkedHashMap<String, String>();
	private final Set<String> facebookScopes = new LinkedHashSet<String>();
	private JSONObject twitter;
	private JSONObject linkedin;
	private JSONObject facebook;
	private JSONObject gmail;
	private int nextId = 5000;

	/** Starts the replacement once per process; a later call finds the ports taken and leaves it be. */
	public static synchronized void ensureStarted() throws Exception {
		if (sRunning != null) {
			return;
		}
		ServicesReplacement replacement = new ServicesReplacement();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", replacement::handle);
				server.start();
			}
		} catch (BindException e) {
			// Another copy of the replacement (a start, or a test sandbox) already serves this machine.
		}
		sRunning = replacement;
	}

	private static SSLContext tlsContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	ServicesReplacement() throws IOException, JSONException {
		twitter = load("twitter.json");
		linkedin = load("linkedin.json");
		facebook = load("facebook.json");
		gmail = load("gmail.json");
	}

	static JSONObject load(String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
	}

	private static class Reply {
		int status = 200;
		String type = "application/json";
		byte[] body = new byte[0];
		String location;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body.getBytes(StandardCharsets.UTF_8);
		}
	}

	private static Reply json(Object value) {
		return new Reply(200, "application/json", value.toString());
	}

	private static Reply error(int status, String message) {
		return new Reply(status, "application/json", "{\"error\":{\"message\":\"" + message + "\"}}");
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceAll(":\\d+$", "");
			byte[] body = readAll(exchange.getRequestBody());
			if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				body = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(body)));
			}
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			parseQuery(exchange.getRequestURI().getRawQuery(), params);
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("multipart/form-data")) {
				parseMultipart(body, contentType.replaceAll(".*boundary=", ""), params, files);
			} else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseQuery(new String(body, StandardCharsets.UTF_8), params);
			}
			synchronized (this) {
				// LinkedIn's API answers only over TLS
				reply = host.equals("api.linkedin.com") && !(exchange instanceof HttpsExchange) ? error(403, "TLS only") : route(host, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, files,
						new String(body, StandardCharsets.UTF_8), exchange.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) {
			exchange.getResponseHeaders().set("Location", reply.location);
		}
		if (reply.status == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"replacement\"");
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(String host, String method, String path, Map<String, String> params, Map<String, byte[]> files,
			String body, String authorization) throws Exception {
		if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("/picture")) {
			return picture(path);
		}
		if (host.equals("api.twitter.com")) {
			return twitter(method, path, params, authorization);
		}
		if (host.equals("api.linkedin.com")) {
			return linkedin(method, path, params, body, authorization);
		}
		if (host.equals("graph.facebook.com") || host.equals("api.facebook.com") || host.endsWith("www.facebook.com")
				|| host.equals("m.facebook.com")) {
			return facebook(method, path, params, files);
		}
		if (host.equals("mail.google.com") && path.equals("/mail/feed/atom")) {
			return gmailFeed(authorization);
		}
		if (host.equals("www.googleapis.com") && path.equals("/urlshortener/v1/url")) {
			String longUrl = new JSONObject(body).getString("longUrl");
			if (!shortLinks.containsKey(longUrl)) {
				shortLinks.put(longUrl, "http://goo.gl/s" + shortLinks.size());
			}
			return json(new JSONObject().put("kind", "urlshortener#url").put("id", shortLinks.get(longUrl)).put("longUrl", longUrl));
		}
		// The seeded feeds by host; on localhost, custom feeds by path
		File feed = host.equals("localhost") ? new File(DATA, "rss" + path) : new File(DATA, "rss/" + host + ".xml");
		if (feed.isFile()) {
			return new Reply(200, "application/rss+xml", new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8));
		}
		return error(404, "no such resource: " + host + path);
	}

	// ---- OAuth 1.0a (Twitter and LinkedIn) ----

	private static Map<String, String> oauthHeader(String authorization) {
		Map<String, String> values = new HashMap<String, String>();
		if (authorization != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
			while (m.find()) {
				values.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private Reply oauth(String step, String callbackBase, Map<String, String> params, String authorization) {
		Map<String, String> oauth = oauthHeader(authorization);
		if (step.equals("request")) {
			// The oauth_callback sent with this step is ignored, and the authorize step always
			// redirects to the fixed callbackBase. Twitter and LinkedIn redirect to the callback
			// that the request token was made with.
			String token = "req-" + UUID.randomUUID();
			requestTokens.put(token, "reqsecret-" + UUID.randomUUID());
			return new Reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)
					+ "&oauth_callback_confirmed=true");
		}
		if (step.equals("authorize")) {
			// The sign-in page stand-in: no password; it only hands the verifier on to the app's callback.
			String token = params.get("oauth_token");
			if (!requestTokens.containsKey(token)) {
				return error(401, "unknown request token");
			}
			verifiers.put(token, "ver-" + UUID.randomUUID());
			Reply reply = new Reply(302, "text/plain", "");
			reply.location = callbackBase + "?oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token);
			return reply;
		}
		String token = oauth.get("oauth_token");
		String verifier = verifiers.remove(token);
		if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
			return error(401, "bad verifier");
		}
		requestTokens.remove(token);
		String access = "acc-" + UUID.randomUUID();
		accessTokens.add(access);
		return new Reply(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=accsecret-" + UUID.randomUUID());
	}

	/**
	 * Only the access token in the header is looked up. The OAuth signature, nonce and timestamp
	 * are never checked, unlike Twitter and LinkedIn, which refuse a request whose signature does
	 * not verify.
	 */
	private boolean signed(String authorization) {
		return accessTokens.contains(oauthHeader(authorization).get("oauth_token"));
	}

	private Reply twitter(String method, String path, Map<String, String> params, String authorization) throws Exception {
		if (path.startsWith("/oauth/")) {
			String step = path.endsWith("request_token") ? "request" : path.endsWith("authorize") ? "authorize" : "access";
			return oauth(step, "tweet-on-twitter-from-bralalia-mlt:///", params, authorization);
		}
		if (!signed(authorization)) {
			return error(401, "not signed in");
		}
		JSONArray timeline = twitter.getJSONArray("timeline");
		if (path.equals("/1.1/statuses/home_timeline.json")) {
			int count = Integer.parseInt(params.getOrDefault("count", "20"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < Math.min(count, timeline.length()); i++) {
				out.put(tweetJson(timeline.getJSONObject(i)));
			}
			return json(out);
		}
		// Any status is accepted as it comes: neither its length nor a repeat of an earlier text
		// is refused, unlike Twitter.
		if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
			JSONObject tweet = new JSONObject().put("id_str", String.valueOf(nextId++)).put("minutes_ago", 0)
					.put("text", params.get("status")).put("user", twitter.getJSONObject("user"));
			prepend(twitter, "timeline", tweet);
			return json(tweetJson(tweet));
		}
		Matcher retweet = Pattern.compile("/1.1/statuses/retweet/(\\w+)\\.json").matcher(path);
		String id = retweet.matches() ? retweet.group(1) : path.startsWith("/1.1/favorites/create") ? params.get("id") : null;
		if (id == null || !method.equals("POST")) {
			return error(404, "no such resource");
		}
		for (int i = 0; i < timeline.length(); i++) {
			JSONObject tweet = timeline.getJSONObject(i);
			if (tweet.getString("id_str").equals(id)) {
				// Retweeting or favouriting again just sets the flag again and answers 200. A
				// retweet also answers with the original status, where Twitter answers with a new
				// retweet status. Twitter refuses a second retweet or favourite of the same tweet.
				tweet.put(retweet.matches() ? "retweeted" : "favorited", true);
				return json(tweetJson(tweet));
			}
		}
		return error(404, "no status with that id");
	}

	private JSONObject tweetJson(JSONObject stored) throws JSONException {
		SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		JSONObject user = new JSONObject(stored.getJSONObject("user").toString());
		user.put("profile_image_url", "http://pbs.twimg.com/profile_images/" + user.getString("screen_name") + ".png");
		// Every user is dated at the epoch here, a fixed value rather than the account's creation
		// date.
		user.put("created_at", twitterDate.format(new java.util.Date(0)));
		return new JSONObject().put("id", Long.parseLong(stored.getString("id_str"))).put("id_str", stored.getString("id_str"))
				.put("text", stored.getString("text")).put("user", user)
				.put("created_at", twitterDate.format(minutesAgo(stored.getLong("minutes_ago"))))
				.put("retweeted", stored.optBoolean("retweeted")).put("favorited", stored.optBoolean("favorited"));
	}

	private Reply linkedin(String method, String path, Map<String, String> params, String body, String authorization) throws Exception {
		if (path.startsWith("/uas/oauth/")) {
			String step = path.endsWith("requestToken") ? "request" : path.endsWith("authenticate") ? "authorize" : "access";
			return oauth(step, "oauth://linkedin", params, authorization);
		}
		if (!signed(authorization)) {
			return error(401, "not signed in");
		}
		JSONArray updates = linkedin.getJSONArray("updates");
		if (path.equals("/v1/people/~/network/updates")) {
			int count = Integer.parseInt(params.getOrDefault("count", "20"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < Math.min(count, updates.length()); i++) {
				JSONObject update = new JSONObject(updates.getJSONObject(i).toString());
				update.put("timestamp", minutesAgo(update.getLong("minutes_ago")).getTime());
				out.put(update);
			}
			return json(new JSONObject().put("_total", out.length()).put("values", out));
		}
		// Only the share's comment is kept; any other part of the posted share body is dropped.
		if (path.equals("/v1/people/~/shares") && method.equals("POST")) {
			Matcher comment = Pattern.compile("<comment>(.*)</comment>", Pattern.DOTALL).matcher(body);
			if (!comment.find()) {
				return error(400, "no comment in the share");
			}
			String text = comment.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
			JSONObject person = new JSONObject(linkedin.getJSONObject("me").toString()).put("currentStatus", text);
			JSONObject update = new JSONObject().put("updateKey", "UPDATE-" + nextId++).put("updateType", "STAT").put("minutes_ago", 0)
					.put("isLikable", true).put("numLikes", 0).put("isCommentable", true)
					.put("updateComments", new JSONObject().put("_total", 0))
					.put("updateContent", new JSONObject().put("person", person));
			prepend(linkedin, "updates", update);
			return new Reply(201, "text/xml", "<update><update-key>" + update.getString("updateKey") + "</update-key></update>");
		}
		return error(404, "no such resource");
	}

	// ---- Facebook ----

	private Reply facebook(String method, String path, Map<String, String> params, Map<String, byte[]> files) throws Exception {
		path = path.replaceFirst("^/v\\d+\\.\\d+", "");
		if (path.equals("/dialog/oauth")) {
			// The login page stand-in: issues a token and redirects to the SDK's redirect_uri, as the page would.
			String token = "fb-" + UUID.randomUUID();
			accessTokens.add(token);
			facebookScopes.addAll(Arrays.asList(params.getOrDefault("scope", "").split(",")));
			facebookScopes.remove("");
			Reply reply = new Reply(302, "text/plain", "");
			// Every requested scope is granted with no page shown. The token is sent with
			// expires_in but is never expired by this replacement.
			reply.location = params.getOrDefault("redirect_uri", "fbconnect://success") + "#access_token=" + token
					+ "&expires_in=5184000&granted_scopes=" + params.getOrDefault("scope", "") + "&denied_scopes=";
			return reply;
		}
		if (params.containsKey("batch")) {
			// A Graph batch: each entry is answered by the Graph handling with its own path and query
			JSONArray batch = new JSONArray(params.get("batch"));
			JSONArray out = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				String[] url = batch.getJSONObject(i).getString("relative_url").split("\\?", 2);
				Map<String, String> query = new HashMap<String, String>();
				parseQuery(url.length > 1 ? url[1] : null, query);
				// Each entry is answered from its relative_url's query only. Neither the batch's
				// own access_token nor an entry's body is passed on, unlike the Graph API, where
				// an entry without its own token uses the batch's.
				Reply reply = facebook(batch.getJSONObject(i).getString("method"), "/" + url[0], query, files);
				out.put(new JSONObject().put("code", reply.status).put("body", new String(reply.body, StandardCharsets.UTF_8)));
			}
			return json(out);
		}
		if (!accessTokens.contains(params.get("access_token"))) {
			return error(400, "invalid access token");
		}
		JSONObject me = facebook.getJSONObject("me");
		JSONArray stream = facebook.getJSONArray("stream");
		if (path.equals("/restserver.php") && "photos.upload".equals(params.get("method"))) {
			if (!files.containsKey("picture")) {
				return error(400, "no picture");
			}
			// An uploaded photo shows in the stream as the user's photo post
			String pid = String.valueOf(nextId++);
			JSONObject media = new JSONObject().put("src", "http://graph.facebook.com/photos/" + pid + "_s.jpg")
					.put("photo", new JSONObject().put("pid", pid).put("bytes", files.get("picture").length));
			JSONObject post = new JSONObject().put("post_id", me.getString("id") + "_" + pid).put("actor_id", me.getString("id"))
					.put("type", "247").put("message", params.getOrDefault("caption", "")).put("minutes_ago", 0)
					.put("likes", new JSONObject().put("count", 0)).put("comments", new JSONObject().put("count", 0))
					.put("attachment", new JSONObject().put("media", new JSONArray().put(media)));
			prepend(facebook, "stream", post);
			return json(new JSONObject().put("pid", pid).put("owner", me.getString("id")));
		}
		path = path.replaceFirst("^/+", "");
		if (path.equals("me")) {
			return json(me);
		}
		if (path.equals("me/permissions")) {
			JSONArray granted = new JSONArray();
			for (String scope : facebookScopes) {
				granted.put(new JSONObject().put("permission", scope).put("status", "granted"));
			}
			return json(new JSONObject().put("data", granted));
		}
		if (path.equals("fql")) {
			return json(new JSONObject().put("data", fql(new JSONObject(params.get("q")))));
		}
		if (path.equals("me/friends")) {
			JSONArray friends = facebook.getJSONArray("friends");
			JSONArray out = new JSONArray();
			SimpleDateFormat birthday = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			for (int i = 0; i < friends.length(); i++) {
				JSONObject friend = friends.getJSONObject(i);
				JSONObject row = new JSONObject().put("id", friend.getString("id")).put("name", friend.getString("name"));
				if (friend.has("birthday_in_days")) {
					java.util.Calendar day = java.util.Calendar.getInstance();
					day.add(java.util.Calendar.DAY_OF_YEAR, friend.getInt("birthday_in_days"));
					// A birthday falls the given number of days from today and always thirty years
					// back, a fixed year rather than the friend's own.
					day.add(java.util.Calendar.YEAR, -30);
					row.put("birthday", birthday.format(day.getTime()));
				}
				out.put(row);
			}
			return json(new JSONObject().put("data", out));
		}
		String[] parts = path.split("/");
		if (parts.length == 2 && method.equals("POST")) {
			if (parts[1].equals("feed")) {
				String id = (parts[0].equals("me") ? me.getString("id") : parts[0]) + "_" + nextId++;
				JSONObject post = new JSONObject().put("post_id", id).put("actor_id", me.getString("id")).put("type", "46")
						.put("message", params.getOrDefault("message", "")).put("minutes_ago", 0)
						.put("likes", new JSONObject().put("count", 0)).put("comments", new JSONObject().put("count", 0));
				if (params.containsKey("link")) {
					post.put("attachment", new JSONObject().put("name", params.get("link")).put("href", params.get("link")));
				}
				prepend(facebook, "stream", post);
				return json(new JSONObject().put("id", id));
			}
			for (int i = 0; i < stream.length(); i++) {
				JSONObject post = stream.getJSONObject(i);
				if (post.getString("post_id").equals(parts[0]) && (parts[1].equals("likes") || parts[1].equals("comments"))) {
					// A user likes a post once, however often the like is sent
					JSONObject counter = post.getJSONObject(parts[1]);
					if (parts[1].equals("comments") || !counter.optBoolean("liked_by_me")) {
						counter.put("count", counter.getInt("count") + 1);
					}
					if (parts[1].equals("likes")) {
						counter.put("liked_by_me", true);
					}
					return json(parts[1].equals("likes") ? new JSONObject().put("success", true)
							: new JSONObject().put("id", parts[0] + "_" + nextId++));
				}
			}
			return error(404, "no such object: " + parts[0]);
		}
		return error(404, "unsupported graph path: " + path);
	}

	/** The two-query FQL multi-query of the feed: query1's LIMIT and order, query2 from query1's actors. */
	private JSONArray fql(JSONObject queries) throws JSONException {
		// Only LIMIT is read from query1, and query2 is not read at all. Rows keep the stored
		// order, and any WHERE or ORDER BY is ignored, whereas FQL applies them.
		Matcher limit = Pattern.compile("LIMIT\\s+(\\d+)").matcher(queries.getString("query1"));
		int count = limit.find() ? Integer.parseInt(limit.group(1)) : 20;
		JSONArray stream = facebook.getJSONArray("stream");
		JSONArray rows = new JSONArray();
		Set<String> actors = new HashSet<String>();
		for (int i = 0; i < Math.min(count, stream.length()); i++) {
			JSONObject row = new JSONObject(stream.getJSONObject(i).toString());
			row.put("created_time", minutesAgo(row.getLong("minutes_ago")).getTime() / 1000);
			row.remove("minutes_ago");
			rows.put(row);
			actors.add(row.getString("actor_id"));
		}
		JSONArray names = new JSONArray();
		JSONArray users = facebook.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (actors.contains(users.getJSONObject(i).getString("uid"))) {
				names.put(users.getJSONObject(i));
			}
		}
		if (actors.contains(facebook.getJSONObject("me").getString("id"))) {
			names.put(new JSONObject().put("uid", facebook.getJSONObject("me").getString("id")).put("name", facebook.getJSONObject("me").getString("name")));
		}
		return new JSONArray().put(new JSONObject().put("name", "query1").put("fql_result_set", rows))
				.put(new JSONObject().put("name", "query2").put("fql_result_set", names));
	}

	// ---- Gmail ----

	private Reply gmailFeed(String authorization) throws JSONException {
		String expected = "Basic " + Base64.getEncoder().encodeToString(
				(gmail.getString("username") + ":" + gmail.getString("password")).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(authorization)) {
			return new Reply(401, "text/html", "<html><body>Unauthorized</body></html>");
		}
		SimpleDateFormat issued = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		issued.setTimeZone(TimeZone.getTimeZone("UTC"));
		JSONArray unread = gmail.getJSONArray("unread");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed version=\"0.3\" xmlns=\"http://purl.org/atom/ns#\">"
				+ "<title>Gmail - Inbox for " + gmail.getString("username") + "</title><fullcount>" + unread.length() + "</fullcount>");
		for (int i = 0; i < unread.length(); i++) {
			JSONObject mail = unread.getJSONObject(i);
			String when = issued.format(minutesAgo(mail.getLong("hours_ago") * 60));
			xml.append("<entry><title>").append(escape(mail.getString("title"))).append("</title><summary>")
					.append(escape(mail.getString("summary"))).append("</summary><link rel=\"alternate\" href=\"http://mail.google.com/mail\" type=\"text/html\"/>")
					.append("<modified>").append(when).append("</modified><issued>").append(when).append("</issued><id>tag:gmail.google.com,2004:").append(i)
					.append("</id><author><name>").append(escape(mail.getString("name"))).append("</name><email>")
					.append(escape(mail.getString("email"))).append("</email></author></entry>");
		}
		return new Reply(200, "application/atom+xml", xml.append("</feed>").toString());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Puts the item first in the stored list: the newest comes first. */
	private static void prepend(JSONObject store, String list, JSONObject item) throws JSONException {
		JSONArray old = store.getJSONArray(list);
		JSONArray updated = new JSONArray().put(item);
		for (int i = 0; i < old.length(); i++) {
			updated.put(old.get(i));
		}
		store.put(list, updated);
	}

	private static java.util.Date minutesAgo(long minutes) {
		return new java.util.Date(System.currentTimeMillis() - minutes * 60000L);
	}

	// ---- Pictures: a solid square whose colour comes from the picture's path ----

	private static Reply picture(String path) throws IOException {
		int colour = path.hashCode();
		int size = 16;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write((colour >> 16) & 0xff);
				raw.write((colour >> 8) & 0xff);
				raw.write(colour & 0xff);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buffer = new byte[4096];
		int length = deflater.deflate(buffer);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", java.util.Arrays.copyOf(buffer, length));
		chunk(png, "IEND", new byte[0]);
		Reply reply = new Reply(200, "image/png", "");
		reply.body = png.toByteArray();
		return reply;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(typeBytes);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---- Request bodies ----

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void parseQuery(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			String value = part.substring(split + 4).replaceAll("\r\n$", "");
			if (part.substring(0, split).contains("filename=")) {
				files.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}
}
