// StubServer: a small working replacement of the tongshijian app's backend (the real server can't be had),
// for tests and local runs. It answers the JSON transactions the client posts to <Name>.aspx and serves
// files by plain GET, all computed from in-memory data loaded from a seed file (changes last until exit).
// Run from the project root:
//   java -cp target/stub-lib/json.jar stubs/StubServer.java [port (18723)] [seed file (stubs/seed.json)]
// GET /<path> serves stubs/files/<path> and the pictures uploaded with new posts (uploads/<id>.<ext>).
// Seed notes: Follows are {From, To}; a notice without UserID goes to everyone; a post is a question when
// "Question" is true, belongs to the groups it names as "@GroupName", and forwards the post "TransmitID".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	static final Path FILES = Path.of("stubs", "files");
	static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
	/** Newest first: by time, then by id. */
	static final Comparator<JSONObject> NEWEST = Comparator.<JSONObject, String>comparing(o -> o.optString("Time", o.optString("AddTime")))
			.thenComparingInt(StubServer::idOf).reversed();

	final int port;
	final String company, version;
	final List<JSONObject> users, follows, groups, posts, replies, messages, notices, favorites, feedback = new ArrayList<>();
	final Map<String, Set<String>> read = new HashMap<>();   // UserID -> items that user has seen: F<id> @-post, R<id> reply, M<id> message
	final Map<String, Integer> groupSeen = new HashMap<>();   // GroupID/UserID -> newest FragmentID seen in that group's feed
	final Map<String, byte[]> uploads = new HashMap<>();      // path -> uploaded picture
	int nextPost, nextReply, nextMessage, nextNotice, nextGroup;
	String base;                                              // http://host/ of the request being answered

	StubServer(JSONObject seed, int port) {
		this.port = port;
		company = seed.getString("Company");
		version = seed.getString("Version");
		users = list(seed, "Users");
		follows = list(seed, "Follows");
		groups = list(seed, "Groups");
		posts = list(seed, "Fragments");
		replies = list(seed, "Replies");
		messages = list(seed, "Messages");
		notices = list(seed, "Notices");
		favorites = list(seed, "Favorites");
		nextPost = maxId(posts, "FragmentID");
		nextReply = maxId(replies, "ReplyID");
		nextMessage = maxId(messages, "MessageID");
		nextNotice = maxId(notices, "MessageID");
		nextGroup = maxId(groups, "GroupID");
		for (JSONObject p : posts) {
			if (!p.has("GroupIDs")) p.put("GroupIDs", groupsNamed(p.getString("FragmentNote"), p.getString("UserID")));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18723;
		Path seed = Path.of(args.length > 1 ? args[1] : "stubs/seed.json");
		StubServer stub = new StubServer(new JSONObject(Files.readString(seed, UTF8)), port);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("stub server listening on http://localhost:" + port + "/");
		System.out.flush();
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (!ex.getRequestMethod().equals("POST")) {
				byte[] file = file(path);
				if (file == null) send(ex, 404, "text/plain", "not found".getBytes(UTF8));
				else send(ex, 200, contentType(path), file);
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			Object out;
			synchronized (this) {
				base = "http://" + (host == null ? "localhost:" + port : host) + "/";
				Map<String, byte[]> files = new HashMap<>();
				try {
					out = api(path.toLowerCase(Locale.ROOT), parse(body, ex.getRequestHeaders().getFirst("Content-Type"), files),
							files.getOrDefault("file", files.values().stream().findFirst().orElse(null)));
				} catch (RuntimeException e) {
					if (!(e instanceof JSONException)) e.printStackTrace();
					out = badRequest();
				}
			}
			send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(UTF8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
	}

	/** The request as JSON: a raw (lenient) JSON body, a form whose value is the JSON, or multipart form parts. */
	static JSONObject parse(byte[] body, String type, Map<String, byte[]> files) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary.find()) {
			JSONObject q = new JSONObject();
			for (String part : new String(body, LATIN1).split(Pattern.quote("--" + boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				String head = split < 0 ? "" : part.substring(0, split);
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head), charset = Pattern.compile("charset=([\\w-]+)").matcher(head);
				if (!name.find()) continue;
				byte[] value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(LATIN1);
				if (head.contains("filename=")) {
					if (value.length > 0) files.put(name.group(1), value);
				} else {
					q.put(name.group(1), new String(value, charset.find() ? Charset.forName(charset.group(1)) : UTF8));
				}
			}
			return q;
		}
		String text = new String(body, UTF8).trim();
		if (!text.startsWith("{")) {
			for (String pair : text.split("&")) {
				String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF8).trim();
				if (value.startsWith("{")) return new JSONObject(value);
			}
		}
		return new JSONObject(text);
	}

	byte[] file(String path) throws IOException {
		if (uploads.containsKey(path)) return uploads.get(path);
		Path f = FILES.resolve(path).normalize();
		return f.startsWith(FILES) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
	}

	static String contentType(String path) {
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		return switch (ext) {
			case "png" -> "image/png";
			case "jpg", "jpeg" -> "image/jpeg";
			case "pdf" -> "application/pdf";
			case "doc" -> "application/msword";
			case "apk" -> "application/vnd.android.package-archive";
			default -> "application/octet-stream";
		};
	}

	// ---------------------------------------------------------------- transactions

	Object api(String endpoint, JSONObject q, byte[] file) {
		String tx = q.optString("transaction");
		if (endpoint.equals("version.aspx")) return o("code", "success", "Version", version);
		if (endpoint.equals("user.aspx") && tx.equals("login")) return login(q);
		if (endpoint.equals("user.aspx") && tx.equals("getpassword")) {
			return o("code", users.stream().anyMatch(u -> u.getString("Email").equalsIgnoreCase(q.optString("email").trim())) ? "success" : "invalidEmail");
		}
		JSONObject me = users.stream().filter(u -> token(u).equals(q.optString("token"))).findFirst().orElse(null);
		if (me == null) return o("code", "fail", "data", new JSONArray());
		String uid = me.getString("UserID");
		return switch (endpoint + "/" + tx) {
			case "user.aspx/userprofile" -> userProfile(param(q, me), me);
			case "user.aspx/userdetailinfo", "user.aspx/userdetail" -> details(param(q, me));
			case "user.aspx/userlist" -> o("code", "success", "data", new JSONArray(users.stream()
					.map(u -> card(u).put("IsSelect", "N")).toList()));
			case "user.aspx/attentionme" -> cards(follows(param(q, me), "To", "From"), q);
			case "user.aspx/myattention" -> cards(follows(param(q, me), "From", "To"), q);
			case "notifications.aspx/notification" -> notification(me);
			case "message.aspx/atMeFragment" -> markRead(uid, atMe(me), fragmentList(page(atMe(me), q, 20), me));
			case "message.aspx/myReply" -> myReply(me, q);
			case "message.aspx/selfMessage" -> conversations(me, q);
			case "message.aspx/messageDetail" -> messageDetail(me, q);
			case "message.aspx/newMessage" -> newMessages(me, q);
			case "message.aspx/sendmessage" -> sendMessage(me, q);
			case "message.aspx/deletemessage" -> deleteMessage(me, q);
			case "message.aspx/myNotice" -> o("code", "success", "data", new JSONArray(page(notices.stream()
					.filter(n -> n.optString("UserID", uid).equals(uid)).sorted(NEWEST).toList(), q, 20).stream()
					.map(n -> o("MessageID", n.getString("MessageID"), "Message", n.getString("Message"), "AddTime", n.getString("AddTime"))).toList()));
			case "message.aspx/FragmentReply" -> fragmentReplies(me, q);
			case "fragments.aspx/allfragment" -> fragmentList(page(feed(me, p -> true), q, 20), me);
			case "fragments.aspx/myfragment" -> {
				JSONObject who = param(q, me);
				yield fragmentList(who == null ? List.of() : page(feed(me, p -> p.getString("UserID").equals(who.getString("UserID"))), q, 20), me);
			}
			case "fragments.aspx/groupfragment" -> groupFragments(me, q);
			case "fragments.aspx/favoritefragment" -> fragmentList(page(favoritesOf(me), q, 20), me);
			case "fragment.aspx/favoriteFragment" -> favorite(me, q);
			case "fragment.aspx/delReply" -> deleteReply(me, q);
			case "fragment.aspx/delFragment" -> deleteFragment(me, q);
			case "fragment.aspx/fowardFragment" -> forward(me, q);
			case "fragment.aspx/replyFragment" -> reply(me, q);
			case "fragment.aspx/addFragment" -> addFragment(me, q, file);
			case "documents.aspx/alllist" -> centre(me, q, p -> p.has("Document"), 20);
			case "questions.aspx/alllist" -> centre(me, q, p -> p.optBoolean("Question"), 20);
			case "pictures.aspx/alllist" -> centre(me, q, p -> p.has("Picture"), 15);
			case "groups.aspx/joingroup" -> groupList(me, q, g -> member(g, uid));
			case "groups.aspx/allgroup" -> groupList(me, q, g -> true);
			case "groups.aspx/creategroup" -> groupList(me, q, g -> g.getString("Creator").equals(uid));
			case "groups.aspx/doJoinGroup" -> joinGroup(me, q);
			case "groups.aspx/exitGroup" -> exitGroup(me, q);
			case "groups.aspx/newgroup" -> newGroup(me, q);
			case "groups.aspx/groupuser" -> {
				JSONObject g = group(q.optString("groupid"));
				yield cards(g == null ? List.of() : strings(g.getJSONArray("Members")).stream().map(this::user).toList(), q);
			}
			case "feedback.aspx/" -> {
				feedback.add(o("UserID", uid, "Time", now(), "content", q.optString("content")));
				System.out.println("feedback from " + me.getString("Email") + ": " + q.optString("content"));
				yield o("code", "success");
			}
			default -> badRequest();
		};
	}

	JSONObject login(JSONObject q) {
		for (JSONObject u : users) {
			if (u.getString("Email").equalsIgnoreCase(q.optString("loginname").trim()) && u.getString("Password").equals(q.optString("password"))) {
				return o("code", "success", "token", token(u), "UserID", u.getString("UserID"), "UserName", u.getString("UserName"),
						"EnterpriseName", company);
			}
		}
		return o("code", "fail");
	}

	JSONObject userProfile(JSONObject u, JSONObject me) {
		if (u == null) return badRequest();
		String id = u.getString("UserID");
		return o("code", "success", "UserID", id, "UserName", u.getString("UserName"), "HeadPhoto", url(u.getString("HeadPhoto")),
				"AttentionMe", str(follows.stream().filter(f -> f.getString("To").equals(id)).count()),
				"MyAttention", str(follows.stream().filter(f -> f.getString("From").equals(id)).count()),
				"FragmentCount", str(feed(me, p -> p.getString("UserID").equals(id)).size()),
				"FavoriteCount", str(favorites.stream().filter(f -> f.getString("UserID").equals(id)).count()));
	}

	/** The users on the other side of u's follow relations: followers ("To", "From") or followed ("From", "To"). */
	List<JSONObject> follows(JSONObject u, String side, String other) {
		return u == null ? List.of() : follows.stream().filter(f -> f.getString(side).equals(u.getString("UserID")))
				.map(f -> user(f.getString(other))).toList();
	}

	/** The whole profile of a user, for userdetailinfo and userdetail. */
	JSONObject details(JSONObject u) {
		if (u == null) return badRequest();
		JSONObject d = new JSONObject(u, JSONObject.getNames(u));
		d.remove("Password");
		return d.put("code", "success").put("HeadPhoto", url(u.getString("HeadPhoto")));
	}

	JSONObject notification(JSONObject me) {
		String uid = me.getString("UserID");
		long at = unread(uid, atMe(me)), reply = unread(uid, repliesTo(uid)), message = unread(uid, incoming(uid, null));
		return o("code", "success", "totalNum", str(at + reply + message), "atFragmentNum", str(at), "replyNum", str(reply),
				"messageNum", str(message), "AttentionMe", "0");
	}

	// ---------------------------------------------------------------- posts

	/** Posts and replies (by others) whose text names the user as @UserName, newest first. */
	List<JSONObject> atMe(JSONObject me) {
		String uid = me.getString("UserID"), name = me.getString("UserName");
		return Stream.concat(posts.stream().filter(p -> visible(p, me) && mentions(p.getString("FragmentNote"), name)),
				replies.stream().filter(r -> visible(post(r.getString("FragmentID")), me) && mentions(r.getString("Content"), name)))
				.filter(x -> !x.getString("UserID").equals(uid)).sorted(NEWEST).toList();
	}

	List<JSONObject> feed(JSONObject me, Predicate<JSONObject> filter) {
		return posts.stream().filter(p -> visible(p, me) && filter.test(p)).sorted(NEWEST).toList();
	}

	List<JSONObject> favoritesOf(JSONObject me) {
		List<JSONObject> favs = new ArrayList<>(favorites.stream().filter(f -> f.getString("UserID").equals(me.getString("UserID"))).toList());
		Collections.reverse(favs);
		return favs.stream().sorted(Comparator.comparing((JSONObject f) -> f.getString("Time")).reversed())
				.map(f -> post(f.getString("FragmentID"))).filter(p -> visible(p, me)).toList();
	}

	JSONObject groupFragments(JSONObject me, JSONObject q) {
		String gid = q.optString("groupid");
		List<JSONObject> list = feed(me, p -> strings(p.getJSONArray("GroupIDs")).contains(gid));
		if (q.optInt("pagenum", 1) <= 1) groupSeen.put(gid + "/" + me.getString("UserID"), list.stream().mapToInt(StubServer::idOf).max().orElse(0));
		return fragmentList(page(list, q, 20), me);
	}

	/** The document, question and picture centres' lists (JsonParserUtil.parseRequestCenter, parseRequestPhotoCenter), with the optional keyword kd. */
	JSONObject centre(JSONObject me, JSONObject q, Predicate<JSONObject> kind, int size) {
		String kd = q.optString("kd");
		return o("code", "success", "data", new JSONArray(page(feed(me, kind.and(p -> p.getString("FragmentNote").contains(kd)
				|| p.optString("DocumentName").contains(kd))), q, size).stream().map(this::base).toList()));
	}

	JSONObject favorite(JSONObject me, JSONObject q) {
		JSONObject p = post(q.optString("id"));
		String tag = q.optString("favTag");
		if (!visible(p, me) || !(tag.equals("Y") || tag.equals("N"))) return badRequest();
		favorites.removeIf(f -> f.getString("UserID").equals(me.getString("UserID")) && f.getString("FragmentID").equals(p.getString("FragmentID")));
		if (tag.equals("Y")) favorites.add(o("UserID", me.getString("UserID"), "FragmentID", p.getString("FragmentID"), "Time", now()));
		return o("code", "success");
	}

	JSONObject deleteFragment(JSONObject me, JSONObject q) {
		JSONObject p = post(q.optString("fragmentid"));
		if (p == null) return o("code", "fail");
		if (!p.getString("UserID").equals(me.getString("UserID"))) return noAuthority();
		String id = p.getString("FragmentID");
		posts.remove(p);
		replies.removeIf(r -> r.getString("FragmentID").equals(id));
		favorites.removeIf(f -> f.getString("FragmentID").equals(id));
		return o("code", "success");
	}

	JSONObject forward(JSONObject me, JSONObject q) {
		JSONObject orig = post(q.optString("id"));
		if (!visible(orig, me)) return badRequest();
		String val = q.optString("val");
		if (q.optString("Isreply").equals("true") && !val.isBlank()) newReply(me, orig, val, null, q);
		return o("code", "success", "data", item(newForward(me, orig, val, q), me));
	}

	JSONObject reply(JSONObject me, JSONObject q) {
		JSONObject p = post(q.optString("id"));
		String val = q.optString("val");
		if (!visible(p, me) || val.isBlank()) return badRequest();
		JSONObject parent = replies.stream().filter(r -> r.getString("ReplyID").equals(q.optString("rid"))
				&& r.getString("FragmentID").equals(p.getString("FragmentID"))).findFirst().orElse(null);
		JSONObject r = newReply(me, p, val, parent, q);
		if (q.optString("foward").equals("true")) newForward(me, p, val, q);
		return o("code", "success", "data", replyJson(r));
	}

	/** The multipart new post: text val, optional picture part "file". */
	JSONObject addFragment(JSONObject me, JSONObject q, byte[] file) {
		String val = q.optString("val").trim();
		if (val.isEmpty() && file == null) return badRequest();
		JSONObject p = newPost(me, val.isEmpty() ? "分享图片" : val, q);
		if (file != null) {
			String path = "uploads/" + p.getString("FragmentID") + (file.length > 3 && file[1] == 'P' && file[2] == 'N' ? ".png" : ".jpg");
			uploads.put(path, file);
			p.put("Picture", path);
		}
		return o("code", "success", "data", item(p, me));
	}

	JSONObject newPost(JSONObject me, String note, JSONObject q) {
		JSONObject p = o("FragmentID", str(++nextPost), "UserID", me.getString("UserID"), "FragmentNote", note, "Time", now(),
				"Source", q.optString("source").isBlank() ? "android" : q.optString("source"), "GroupIDs", groupsNamed(note, me.getString("UserID")));
		posts.add(p);
		return p;
	}

	/** A forward points at the root original; ForwardOf is the post actually forwarded (its FowardTimes grows). */
	JSONObject newForward(JSONObject me, JSONObject orig, String val, JSONObject q) {
		JSONObject root = orig.has("TransmitID") && post(orig.getString("TransmitID")) != null ? post(orig.getString("TransmitID")) : orig;
		return newPost(me, val, q).put("TransmitID", root.getString("FragmentID")).put("ForwardOf", orig.getString("FragmentID"));
	}

	// ---------------------------------------------------------------- replies

	JSONObject fragmentReplies(JSONObject me, JSONObject q) {
		JSONObject p = post(q.optString("fragmentID"));
		if (!visible(p, me)) return o("IsFavorite", false, "AtUser", new JSONArray(), "data", new JSONArray());
		List<JSONObject> list = page(replies.stream().filter(r -> r.getString("FragmentID").equals(p.getString("FragmentID")))
				.sorted(NEWEST).toList(), q, 1000);
		// AtUser also names the users @-mentioned in the post and its original: the client links those texts with it too
		JSONObject orig = p.has("TransmitID") ? post(p.getString("TransmitID")) : null;
		String texts = p.getString("FragmentNote") + " " + (orig == null ? "" : orig.getString("FragmentNote"));
		return o("code", "success", "IsFavorite", isFavorite(me, p), "AtUser", atUsers(texts + " " + list.stream().map(r -> r.getString("Content"))
				.collect(Collectors.joining(" "))), "data", new JSONArray(list.stream().map(this::replyJson).toList()));
	}

	/** Replies by others to the user's posts or to the user's replies, newest first. */
	List<JSONObject> repliesTo(String uid) {
		return replies.stream().filter(r -> !r.getString("UserID").equals(uid) && (post(r.getString("FragmentID")).getString("UserID").equals(uid)
				|| uid.equals(parentOf(r).optString("UserID")))).sorted(NEWEST).toList();
	}

	JSONObject myReply(JSONObject me, JSONObject q) {
		List<JSONObject> all = repliesTo(me.getString("UserID"));
		JSONArray data = new JSONArray();
		for (JSONObject r : page(all, q, 20)) {
			JSONObject parent = parentOf(r);
			data.put(replyJson(r).put("ReplyItem", parent.has("Content") ? parent.getString("Content")
					: post(r.getString("FragmentID")).getString("FragmentNote")));
		}
		return markRead(me.getString("UserID"), all, o("code", "success", "data", data));
	}

	JSONObject deleteReply(JSONObject me, JSONObject q) {
		JSONObject r = replies.stream().filter(x -> x.getString("ReplyID").equals(q.optString("replyid"))).findFirst().orElse(null);
		if (r == null) return o("code", "fail");
		String uid = me.getString("UserID");
		if (!r.getString("UserID").equals(uid)) return noAuthority();
		replies.remove(r);
		return o("code", "success");
	}

	JSONObject newReply(JSONObject me, JSONObject p, String val, JSONObject parent, JSONObject q) {
		JSONObject r = o("ReplyID", str(++nextReply), "FragmentID", p.getString("FragmentID"), "UserID", me.getString("UserID"),
				"Time", now(), "Content", val, "Source", q.optString("source"), "ParentReplyID", parent == null ? null : parent.getString("ReplyID"));
		replies.add(r);
		return r;
	}

	JSONObject parentOf(JSONObject r) {
		return replies.stream().filter(x -> x.getString("ReplyID").equals(r.optString("ParentReplyID"))).findFirst().orElse(new JSONObject());
	}

	JSONObject replyJson(JSONObject r) {
		JSONObject u = user(r.getString("UserID"));
		return o("UserID", u.getString("UserID"), "UserName", u.getString("UserName"), "Time", r.getString("Time"),
				"FragmentID", r.getString("FragmentID"), "Content", r.getString("Content"), "HeadPhoto", url(u.getString("HeadPhoto")),
				"ReplyID", r.getString("ReplyID"));
	}

	// ---------------------------------------------------------------- private messages

	/** The messages between the user and partner (any partner when null) not deleted by the user, oldest first. */
	List<JSONObject> conversation(String uid, String partner) {
		return messages.stream().filter(m -> !strings(m.optJSONArray("HiddenFor")).contains(uid)
				&& (m.getString("SendUserID").equals(uid) && (partner == null || m.getString("ReciveUserID").equals(partner))
				|| m.getString("ReciveUserID").equals(uid) && (partner == null || m.getString("SendUserID").equals(partner))))
				.sorted(Comparator.comparingInt(StubServer::idOf)).toList();
	}

	List<JSONObject> incoming(String uid, String partner) {
		return conversation(uid, partner).stream().filter(m -> m.getString("ReciveUserID").equals(uid)).toList();
	}

	JSONObject conversations(JSONObject me, JSONObject q) {
		String uid = me.getString("UserID");
		Map<String, JSONObject> last = new LinkedHashMap<>();
		for (JSONObject m : conversation(uid, null)) {
			String partner = m.getString("SendUserID").equals(uid) ? m.getString("ReciveUserID") : m.getString("SendUserID");
			last.remove(partner);
			last.put(partner, m);
		}
		List<JSONObject> rows = new ArrayList<>();
		last.forEach((partner, m) -> {
			JSONObject u = user(partner);
			rows.add(0, o("UserID", partner, "UserName", u.getString("UserName"), "HeadPhoto", url(u.getString("HeadPhoto")),
					"LastTime", m.getString("AddTime"), "Message", m.getString("Message")));
		});
		return markRead(uid, incoming(uid, null), o("code", "success", "data", new JSONArray(page(rows, q, 20))));
	}

	/** Page 1 is the newest 20, page 2 the 20 before them, ...; each page oldest first. */
	JSONObject messageDetail(JSONObject me, JSONObject q) {
		String uid = me.getString("UserID"), partner = q.optString("userid");
		List<JSONObject> all = conversation(uid, partner);
		int size = Math.max(1, q.optInt("pagesize", 20)), num = Math.max(1, q.optInt("pagenum", 1));
		long to = all.size() - (long) (num - 1) * size;
		List<JSONObject> list = to <= 0 ? List.of() : all.subList((int) Math.max(0, to - size), (int) to);
		return markRead(uid, incoming(uid, partner), messageList(list, uid));
	}

	JSONObject newMessages(JSONObject me, JSONObject q) {
		String uid = me.getString("UserID"), partner = q.optString("userid");
		int after = q.optInt("messageid", 0);
		return markRead(uid, incoming(uid, partner), messageList(conversation(uid, partner).stream().filter(m -> idOf(m) > after).toList(), uid));
	}

	JSONObject messageList(List<JSONObject> list, String uid) {
		JSONArray data = new JSONArray();
		for (JSONObject m : list) {
			JSONObject from = user(m.getString("SendUserID")), to = user(m.getString("ReciveUserID"));
			data.put(o("MessageID", m.getString("MessageID"), "Message", m.getString("Message"), "AddTime", m.getString("AddTime"),
					"SendUserID", from.getString("UserID"), "SendUserName", from.getString("UserID").equals(uid) ? "我" : from.getString("UserName"),
					"SendHeadPhoto", url(from.getString("HeadPhoto")), "ReciveHeadPhoto", url(to.getString("HeadPhoto"))));
		}
		return o("code", "success", "data", data);
	}

	JSONObject sendMessage(JSONObject me, JSONObject q) {
		JSONObject to = user(q.optString("userid"));
		String text = q.optString("content");
		if (to == null || to == me || text.isBlank()) return badRequest();
		messages.add(o("MessageID", str(++nextMessage), "SendUserID", me.getString("UserID"), "ReciveUserID", to.getString("UserID"),
				"AddTime", now(), "Message", text));
		return o("code", "success");
	}

	JSONObject deleteMessage(JSONObject me, JSONObject q) {
		String uid = me.getString("UserID");
		for (JSONObject m : conversation(uid, null)) {
			if (m.getString("MessageID").equals(q.optString("messageid"))) {
				if (!m.has("HiddenFor")) m.put("HiddenFor", new JSONArray());
				m.getJSONArray("HiddenFor").put(uid);
				return o("code", "success");
			}
		}
		return o("code", "fail");
	}

	// ---------------------------------------------------------------- groups

	JSONObject groupList(JSONObject me, JSONObject q, Predicate<JSONObject> filter) {
		String uid = me.getString("UserID");
		return o("code", "success", "data", new JSONArray(page(groups.stream().filter(filter).toList(), q, 1000).stream().map(g -> {
			String gid = g.getString("GroupID");
			int seen = groupSeen.getOrDefault(gid + "/" + uid, 0);
			boolean fresh = posts.stream().anyMatch(p -> !p.getString("UserID").equals(uid) && idOf(p) > seen
					&& strings(p.getJSONArray("GroupIDs")).contains(gid));
			boolean creator = g.getString("Creator").equals(uid);
			return o("GroupID", gid, "GroupName", g.getString("GroupName"), "GroupNamePinYin", g.optString("GroupNamePinYin"),
					"IsPrivate", g.getString("IsPrivate"), "IsMyGroup", yn(creator), "IsCreator", yn(creator),
					"IsGroupUser", yn(member(g, uid)), "hasNewFrag", yn(member(g, uid) && fresh));
		}).toList()));
	}

	JSONObject joinGroup(JSONObject me, JSONObject q) {
		JSONObject g = group(q.optString("groupid"));
		String uid = me.getString("UserID");
		if (g == null) return o("code", "fail");
		if (member(g, uid)) return o("code", "success");
		if (g.getString("IsPrivate").equals("Y")) {
			if (!strings(g.getJSONArray("Pending")).contains(uid)) {
				g.getJSONArray("Pending").put(uid);
				notices.add(o("MessageID", str(++nextNotice), "UserID", g.getString("Creator"), "AddTime", now(),
						"Message", me.getString("UserName") + " 申请加入群组“" + g.getString("GroupName") + "”"));
			}
			return o("code", "waitCheck");
		}
		g.getJSONArray("Members").put(uid);
		return o("code", "success");
	}

	JSONObject exitGroup(JSONObject me, JSONObject q) {
		JSONObject g = group(q.optString("groupid"));
		String uid = me.getString("UserID");
		if (g == null || !member(g, uid) || g.getString("Creator").equals(uid)) return o("code", "fail");
		g.put("Members", new JSONArray(strings(g.getJSONArray("Members")).stream().filter(m -> !m.equals(uid)).toList()));
		return o("code", "success");
	}

	JSONObject newGroup(JSONObject me, JSONObject q) {
		String name = q.optString("groupname").trim();
		if (name.isEmpty() || name.codePointCount(0, name.length()) > 10) return o("code", "fail");
		if (groups.stream().anyMatch(g -> g.getString("GroupName").equalsIgnoreCase(name))) return o("code", "existName");
		String uid = me.getString("UserID");
		groups.add(o("GroupID", str(++nextGroup), "GroupName", name, "GroupNamePinYin", name, "Summary", q.optString("summary"),
				"IsPrivate", q.optString("isprivate").equals("Y") ? "Y" : "N", "Creator", uid,
				"Members", new JSONArray(List.of(uid)), "Pending", new JSONArray()));
		return o("code", "success");
	}

	/** The groups a new post's text names as "@GroupName" that its author may post to. */
	JSONArray groupsNamed(String text, String uid) {
		return new JSONArray(groups.stream().filter(g -> mentions(text, g.getString("GroupName"))
				&& (member(g, uid) || g.getString("IsPrivate").equals("N"))).map(g -> g.getString("GroupID")).toList());
	}

	static boolean member(JSONObject g, String uid) {
		return strings(g.getJSONArray("Members")).contains(uid);
	}

	// ---------------------------------------------------------------- shared shapes

	/** A feed page as JsonParserUtil.parseMyFragment reads it: posts, and replies shown as posts (in the @me list). */
	JSONObject fragmentList(List<JSONObject> list, JSONObject me) {
		JSONArray data = new JSONArray();
		StringBuilder text = new StringBuilder();
		for (JSONObject x : list) {
			JSONObject it = x.has("ReplyID") ? replyAsItem(x, me) : item(x, me);
			data.put(it);
			text.append(it.getString("FragmentNote")).append(' ').append(it.getJSONObject("Transmit").optString("FragmentNote")).append(' ');
		}
		return o("code", "success", "fromcache", "false", "AtUser", atUsers(text.toString()), "data", data);
	}

	/** One feed item: the common keys plus IsFavorite, PrivateNotice and Transmit (always an object). */
	JSONObject item(JSONObject p, JSONObject me) {
		JSONObject it = base(p).put("IsFavorite", String.valueOf(isFavorite(me, p)));
		if (p.has("PrivateNotice")) it.put("PrivateNotice", p.getString("PrivateNotice"));
		else if (!strings(p.optJSONArray("GroupIDs")).isEmpty()) it.put("PrivateNotice", "Group");
		JSONObject original = p.has("TransmitID") ? post(p.getString("TransmitID")) : null;
		JSONObject transmit = !p.has("TransmitID") ? new JSONObject() : visible(original, me) ? base(original)
				: o("FragmentNote", "原动态已删除", "FragmentType", "Text", "Time", "", "Source", "", "FowardTimes", "0", "ReplyTimes", "0", "UserName", "");
		return it.put("Transmit", transmit);
	}

	/** A reply that names the user, shown in @me as a post by the replier forwarding the post it answers. */
	JSONObject replyAsItem(JSONObject r, JSONObject me) {
		return item(o("FragmentID", r.getString("FragmentID"), "UserID", r.getString("UserID"), "FragmentNote", r.getString("Content"),
				"Time", r.getString("Time"), "Source", r.optString("Source"), "TransmitID", r.getString("FragmentID")), me);
	}

	/** The keys every post shape shares (also the centre lists' items and Transmit). */
	JSONObject base(JSONObject p) {
		JSONObject u = user(p.getString("UserID"));
		String id = p.getString("FragmentID");
		String type = p.has("Document") ? "Document" : p.has("Picture") ? "Picture" : "Text";
		JSONObject it = o("FragmentID", id, "FragmentNote", p.getString("FragmentNote"), "Time", p.getString("Time"),
				"Source", p.optString("Source").isBlank() ? "android" : p.getString("Source"),
				"FowardTimes", str(posts.stream().filter(x -> id.equals(x.optString("ForwardOf", x.optString("TransmitID")))).count()),
				"ReplyTimes", str(replies.stream().filter(r -> r.getString("FragmentID").equals(id)).count()),
				"FragmentType", type, "UserID", u.getString("UserID"), "UserName", u.getString("UserName"),
				"UserPicture", url(u.getString("HeadPhoto")), "Picture", new JSONArray());
		if (p.has("Picture")) {
			String pic = url(p.getString("Picture"));
			// three URLs as three sizes would have: the client caches small and original pictures side by side by MD5(url)
			it.getJSONArray("Picture").put(o("SmallPic", pic + "?small", "BigPic", pic + "?big", "OriginalPic", pic));
		}
		if (type.equals("Document")) {
			String doc = p.getString("Document");
			it.put("Document", url(doc)).put("DocumentName", p.optString("DocumentName", doc.substring(doc.lastIndexOf('/') + 1)))
					.put("DocumentShowPic", url(p.getString("DocumentShowPic")))
					.put("DocType", doc.substring(doc.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		}
		return it;
	}

	/** A list of user cards (JsonParserUtil.parseFans), paged (20 a page when the request gives no paging). */
	JSONObject cards(List<JSONObject> list, JSONObject q) {
		return o("code", "success", "data", new JSONArray(page(list, q, 20).stream().map(this::card).toList()));
	}

	JSONObject card(JSONObject u) {
		return o("UserID", u.getString("UserID"), "UserName", u.getString("UserName"), "HeadPhoto", url(u.getString("HeadPhoto")),
				"PinYin", u.optString("PinYin"), "Department", u.optString("Department"), "Position", u.optString("Position"));
	}

	JSONArray atUsers(String text) {
		return new JSONArray(users.stream().filter(u -> mentions(text, u.getString("UserName")))
				.map(u -> o("UserID", u.getString("UserID"), "UserName", u.getString("UserName"))).toList());
	}

	// ---------------------------------------------------------------- helpers

	boolean visible(JSONObject p, JSONObject me) {
		if (p == null) return false;
		String uid = me.getString("UserID");
		if (p.getString("UserID").equals(uid)) return true;
		if (p.optString("PrivateNotice").equals("MySelf")) return false;
		boolean locked = false;
		for (String gid : strings(p.optJSONArray("GroupIDs"))) {
			JSONObject g = group(gid);
			if (g != null && g.getString("IsPrivate").equals("Y")) {
				if (member(g, uid)) return true;
				locked = true;
			}
		}
		return !locked;
	}

	boolean isFavorite(JSONObject me, JSONObject p) {
		return favorites.stream().anyMatch(f -> f.getString("UserID").equals(me.getString("UserID")) && f.getString("FragmentID").equals(p.getString("FragmentID")));
	}

	long unread(String uid, List<JSONObject> items) {
		Set<String> seen = read.getOrDefault(uid, Set.of());
		return items.stream().filter(x -> !seen.contains(key(x))).count();
	}

	JSONObject markRead(String uid, List<JSONObject> items, JSONObject response) {
		items.forEach(x -> read.computeIfAbsent(uid, k -> new HashSet<>()).add(key(x)));
		return response;
	}

	static String key(JSONObject x) {
		return x.has("ReplyID") ? "R" + x.getString("ReplyID") : x.has("MessageID") ? "M" + x.getString("MessageID") : "F" + x.getString("FragmentID");
	}

	/** The userid of the request (a string, a bare number, or null / absent for the token user). */
	JSONObject param(JSONObject q, JSONObject me) {
		String id = q.optString("userid");
		return id.isEmpty() || id.equals("null") ? me : user(id);
	}

	JSONObject user(String id) {
		return users.stream().filter(u -> u.getString("UserID").equals(id)).findFirst().orElse(null);
	}

	JSONObject post(String id) {
		return posts.stream().filter(p -> p.getString("FragmentID").equals(id)).findFirst().orElse(null);
	}

	JSONObject group(String id) {
		return groups.stream().filter(g -> g.getString("GroupID").equals(id)).findFirst().orElse(null);
	}

	/** Whether text names name as "@name", not followed by more name characters (the client's own rule). */
	static boolean mentions(String text, String name) {
		return Pattern.compile("@" + Pattern.quote(name) + "(?![\\u4e00-\\u9fa5\\w-])").matcher(text).find();
	}

	static <T> List<T> page(List<T> list, JSONObject q, int defaultSize) {
		int size = Math.max(1, q.optInt("pagesize", defaultSize)), num = Math.max(1, q.optInt("pagenum", 1));
		long from = (long) (num - 1) * size;
		return from >= list.size() ? List.of() : list.subList((int) from, (int) Math.min(list.size(), from + size));
	}

	String url(String path) {
		return base + path;
	}

	static String token(JSONObject u) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(("tongshijian:" + u.getString("UserID") + ":" + u.getString("Password")).getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject o(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static JSONObject badRequest() {
		return o("code", "fail", "msg", "参数不对", "data", new JSONArray());
	}

	static JSONObject noAuthority() {
		return o("code", "noAuthority", "msg", "noAuthority");
	}

	static List<JSONObject> list(JSONObject seed, String key) {
		JSONArray a = seed.optJSONArray(key);
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
		return list;
	}

	static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) list.add(a.getString(i));
		return list;
	}

	static int idOf(JSONObject o) {
		String id = o.optString("ReplyID", o.optString("MessageID", o.optString("FragmentID", "0")));
		return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
	}

	static int maxId(List<JSONObject> list, String key) {
		return list.stream().mapToInt(o -> Integer.parseInt(o.getString(key))).max().orElse(0);
	}

	static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	static String str(long n) {
		return String.valueOf(n);
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}
}
