/*
 * Robolectric tests for the single-post screen, the picture viewers and the attached-document
 * download, run against AppTest's local server. open() fetches page 1 of the company feed and
 * picks a post by id. It sends the post through a Parcel into ContentTextActivity and waits until
 * replies or the no-reply footer appear. Helpers read the reply list, where position 0 is the post
 * header and each later position a reply, find clickable spans by their text, and take views from
 * the latest popup window. Picture and document tests mount external storage and check the files
 * written there. Two tests use their own server or a missing path to drive slow and failed
 * downloads.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.FragmentReply;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.ReportContentActivity;
import com.obbetix.tongshijian.ui.ShowOriginalActivity;
import com.obbetix.tongshijian.ui.ShowPhotoActivity;
import com.obbetix.tongshijian.ui.WebViewActivity;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.DealStringUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.UrlUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/** J10-J15: one post (ContentTextActivity), its picture (ShowPhotoActivity, ShowOriginalActivity) and document. */
public class PostTest extends AppTest {

	/** A post of the company feed page 1, fetched and parsed as HomeActivity does it. */
	private static PersonalMyFragmentEntity feedItem(String id) throws Exception {
		// Requests page 1 with the first argument "false" and the current token, as the home feed
		// request is built.
		String json = HttpUtil.ByHttpPost(app(), UrlUtils.getAllFragmentJson("false", prefs("token"), 1), "Fragments.aspx");
		// A one-slot array lets the parse callback hand back its match, since a lambda cannot
		// assign a local.
		final PersonalMyFragmentEntity[] found = new PersonalMyFragmentEntity[1];
		JsonParserUtil.parseMyFragment(json, t -> {
			for (PersonalMyFragmentEntity e : t.getEntitys()) {
				// && binds before ||, so a null id takes the first entry only. A given id keeps
				// the last entry that matches. When nothing matches, the result is null, which
				// authorDeletesThePost relies on to show a post has left page 1.
				if (id == null && found[0] == null || e.getFragmentID().equals(id)) {
					found[0] = e;
				}
			}
		});
		return found[0];
	}

	/** Opens a post with HomeActivity.onItemClick's extras, passed through a parcel as between processes. */
	private static ContentTextActivity open(String id) throws Exception {
		Intent intent = new Intent(app(), ContentTextActivity.class);
		Bundle bundle = new Bundle();
		PersonalMyFragmentEntity item = feedItem(id);
		assertNotNull(item);
		bundle.putParcelable("fragments", item);
		intent.putExtras(bundle);
		intent.putExtra("type", 0);
		// Writing the intent out and reading it back makes the activity receive an unmarshalled
		// copy, the way extras cross a process boundary.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The parcel must be rewound before reading, or createFromParcel would start at its end.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// Without this loader, the bundle could not rebuild the PersonalMyFragmentEntity when the
		// activity reads it.
		received.setExtrasClassLoader(PersonalMyFragmentEntity.class.getClassLoader());
		final ContentTextActivity post = Robolectric.buildActivity(ContentTextActivity.class, received).setup().get();
		// The screen is ready once either a reply row or the empty-reply footer text is present.
		// This footer() is the Activity overload, which returns null while replies show.
		waitFor(() -> replies(post) > 0 || "还没有人来评论，快来抢沙发！".equals(footer(post)));
		return post;
	}

	private static ListView list(Activity post) {
		return (ListView) post.findViewById(R.id.lv_reply);
	}

	private static int replies(Activity post) {
		int n = 0;
		// Only FragmentReply items are counted, so the header item at position 0 is left out.
		for (int i = 0; i < list(post).getAdapter().getCount(); i++) {
			n += list(post).getAdapter().getItem(i) instanceof FragmentReply ? 1 : 0;
		}
		return n;
	}

	/** The text under the replies: loading, none yet, or network trouble (null when replies show). */
	private static String footer(Activity post) {
		ListView list = list(post);
		// With no footer attached, the replies are showing.
		if (list.getFooterViewsCount() == 0) {
			return null;
		}
		View foot = footer(list);
		// The footer's first child is the TextView holding the status text.
		return ((TextView) ((android.view.ViewGroup) foot).getChildAt(0)).getText().toString();
	}

	private static View header(Activity post) {
		// A null convertView makes the adapter inflate a fresh view, so header and reply views are
		// built anew on every call.
		return list(post).getAdapter().getView(0, null, list(post));
	}

	private static View reply(Activity post, int index) {
		// Reply index 0 is adapter position 1, because the post header takes position 0.
		return list(post).getAdapter().getView(index + 1, null, list(post));
	}

	private static ClickableSpan link(TextView view, String text) {
		Spanned spanned = (Spanned) view.getText();
		for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
			// Matches on the exact covered text, so "@陈杰" must span the whole mention.
			if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(text)) {
				return span;
			}
		}
		throw new AssertionError("no link " + text + " in " + spanned);
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static View popup(int id) {
		// Menus on the post screen are popup windows, so their buttons are found in the latest
		// popup's content view.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static JSONObject repliesOnServer(String id) throws Exception {
		// Asks the server directly for the post's replies. The JSON carries the favourite flag and
		// the reply array the tests check.
		return stub(UrlUtils.getReplyJson(prefs("token"), id), "Message.aspx");
	}

	/** The app as started with the sd card mounted: GlobleData then makes its folders. */
	private static void sdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Rerunning the application's onCreate after mounting lets GlobleData's start-up create
		// its folders on the card.
		app().onCreate();
	}

	@Test
	public void postShowsAuthorTextLinksEmoticonsForwardAndReplies() throws Exception {
		login("lina@example.com", "123456");
		ContentTextActivity post = open("2");
		View head = header(post);
		assertEquals("张伟", text(head, R.id.tv_username));
		assertTrue(text(head, R.id.tv_context).startsWith("今天的站会改到下午三点，@李娜 @陈杰 请准时参加。"));
		assertEquals("2024-03-04 10:15", text(head, R.id.time));
		assertEquals("android", text(head, R.id.from));
		assertEquals("0", text(head, R.id.trans));
		assertEquals("1", text(head, R.id.comment));
		assertEquals(1, replies(post));
		assertEquals("李娜", text(reply(post, 0), R.id.usernameContent));
		assertTrue(text(reply(post, 0), R.id.content).startsWith("收到"));
		// The mention link opens the personal centre of the mentioned user, whose id is "4".
		link((TextView) head.findViewById(R.id.tv_context), "@陈杰").onClick(head);
		Intent person = started(post);
		assertEquals(PersonalCenterActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("4", person.getStringExtra("useId"));

		// a web link and an emoticon, in a post written as the compose screen sends it
		waitFor(() -> DataHelper.getInstance(app()).queryEmotionKey("expression_value_table").contains("[哈哈]"));
		assertTrue(HttpUtil.ByHttpPost(app(), prefs("token"), "计划见 http://www.example.com/plan [哈哈]", "normal", null));
		// open(null) takes the first item of page 1, where the test expects the post just made.
		post = open(null);
		TextView note = (TextView) header(post).findViewById(R.id.tv_context);
		Spanned spanned = (Spanned) note.getText();
		ImageSpan emoticon = spanned.getSpans(0, spanned.length(), ImageSpan.class)[0];
		assertEquals("[哈哈]", spanned.subSequence(spanned.getSpanStart(emoticon), spanned.getSpanEnd(emoticon)).toString());
		link(note, "http://www.example.com/plan").onClick(note);
		Intent web = started(post);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.example.com/plan", web.getStringExtra("toUrl"));

		// a forward shows its original
		post = open("8");
		// Post 8 is a forward. Its original shows in the sub-layout as the original author, a
		// colon, then the note.
		assertEquals(View.VISIBLE, header(post).findViewById(R.id.subLayout_Content).getVisibility());
		assertEquals("陈杰:新版员工手册已上传，请大家查阅。", text(header(post), R.id.tvItemSubContent_content));
	}

	@Test
	public void commentForwardAndReplyOpenTheComposeScreenInTheirModes() throws Exception {
		login("lina@example.com", "123456");
		ContentTextActivity post = open("5");
		post.findViewById(R.id.replay_forwarding).performClick();
		Intent forward = started(post);
		assertEquals(ReportContentActivity.class.getName(), forward.getComponent().getClassName());
		// The compose screen's mode arrives under Constant.CONTENT: 12 forward, 13 reply and 11
		// comment, as asserted in this test.
		assertEquals(12, forward.getIntExtra(Constant.CONTENT, 0));
		assertEquals("5", forward.getStringExtra("fragmentID"));
		assertEquals("Tom", forward.getStringExtra("userName"));

		// The reply's popup offers reply (okId) and, for someone else's reply, a plain cancel.
		list(post).performItemClick(null, 1, 1); // 刘洋's reply: reply or cancel
		assertEquals(app().getString(R.string.cancel), ((TextView) popup(R.id.cancelId)).getText().toString());
		popup(R.id.okId).performClick();
		Intent reply = started(post);
		assertEquals(13, reply.getIntExtra(Constant.CONTENT, 0));
		assertEquals("5", reply.getStringExtra("fragmentID"));
		// "rid" carries the id of the reply being answered, here "3".
		assertEquals("3", reply.getStringExtra("rid"));
		assertEquals("5", ((PersonalMyFragmentEntity) reply.getParcelableExtra("fragments")).getFragmentID());
		// Starting the compose screen also closes this post, so a fresh one is opened for the
		// comment check.
		assertTrue(post.isFinishing());

		post = open("5");
		post.findViewById(R.id.replay_comment).performClick();
		Intent comment = started(post);
		assertEquals(11, comment.getIntExtra(Constant.CONTENT, 0));
		assertEquals("5", comment.getStringExtra("fragmentID"));
		assertEquals("5", ((PersonalMyFragmentEntity) comment.getParcelableExtra("fragments")).getFragmentID());
		assertTrue(post.isFinishing());
	}

	@Test
	public void favouriteAndUnfavourite() throws Exception {
		login("lina@example.com", "123456");
		ContentTextActivity post = open("2");
		ImageView icon = (ImageView) post.findViewById(R.id.iv_favorite);
		// The icon's background resource shows the favourite state: favorite2x is off and
		// favorited_press2x is on. The server flag is checked after each toggle.
		assertEquals(R.drawable.favorite2x, shadowOf(icon.getBackground()).getCreatedFromResId());
		post.findViewById(R.id.replay_favorite).performClick();
		waitFor(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.favorited_press2x);
		assertTrue(repliesOnServer("2").getBoolean("IsFavorite"));
		post.findViewById(R.id.replay_favorite).performClick();
		waitFor(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.favorite2x);
		assertFalse(repliesOnServer("2").getBoolean("IsFavorite"));
	}

	@Test
	public void authorDeletesThePost() throws Exception {
		login("lina@example.com", "123456");
		ContentTextActivity post = open("7");
		post.findViewById(R.id.replay_more).performClick();
		// The more menu's okId is delete; confirm() accepts the dialog that follows.
		popup(R.id.okId).performClick();
		confirm();
		waitFor(() -> post.isFinishing());
		// A successful delete sets GLOBLEDATATYPE to 1 and closes the screen. feedItem then no
		// longer finds post 7 on page 1.
		assertEquals(1, GlobleData.GLOBLEDATATYPE);
		assertNull(feedItem("7"));
	}

	@Test
	public void deleteOfAnotherUsersPostIsRefused() throws Exception {
		login("zhangwei@example.com", "123456");
		ContentTextActivity post = open("1"); // 李娜's post: the menu offers no delete
		post.findViewById(R.id.replay_more).performClick();
		// For someone else's post, the menu hides its delete button.
		assertEquals(View.GONE, popup(R.id.okId).getVisibility());
		// the account switches to 李娜 while the screen stays open with 张伟's token: the server refuses
		login("lina@example.com", "123456");
		post.findViewById(R.id.replay_more).performClick();
		popup(R.id.okId).performClick();
		confirm();
		// The refusal shows R.string.deleteFailure, leaves the screen open and keeps post 1 on
		// page 1.
		toast(R.string.deleteFailure);
		assertFalse(post.isFinishing());
		assertNotNull(feedItem("1"));
	}

	@Test
	public void ownReplyIsDeletedAnotherUsersIsRefused() throws Exception {
		login("lina@example.com", "123456");
		ContentTextActivity post = open("10");
		// For one's own reply, the popup's cancelId button deletes it.
		list(post).performItemClick(null, 1, 1); // her own reply: reply or delete
		popup(R.id.cancelId).performClick();
		// Removing the last reply brings back the empty-reply footer, and the server's reply array
		// is empty too.
		waitFor(() -> replies(post) == 0);
		assertEquals("还没有人来评论，快来抢沙发！", footer(post));
		assertEquals(0, repliesOnServer("10").getJSONArray("data").length());

		login("zhangwei@example.com", "123456");
		final ContentTextActivity his = open("2"); // his post, 李娜's reply: no delete offered
		list(his).performItemClick(null, 1, 1);
		// On another user's reply, the same button is labelled cancel.
		assertEquals(app().getString(R.string.cancel), ((TextView) popup(R.id.cancelId)).getText().toString());
		login("lina@example.com", "123456"); // the screen keeps 张伟's token
		list(his).performItemClick(null, 1, 1);
		popup(R.id.cancelId).performClick();
		// After the account switch, the button answers with R.string.noAuthority. The reply stays
		// both on screen and on the server.
		toast(R.string.noAuthority);
		assertEquals(1, replies(his));
		assertEquals(1, repliesOnServer("2").getJSONArray("data").length());
	}

	@Test
	public void pictureOpensBigThenOriginalAndSavesAPng() throws Exception {
		sdCard();
		login("lina@example.com", "123456");
		ContentTextActivity post = open("3");
		header(post).findViewById(R.id.contentPic).performClick();
		Intent show = started();
		assertEquals(ShowPhotoActivity.class.getName(), show.getComponent().getClassName());
		final ShowPhotoActivity photo = Robolectric.buildActivity(ShowPhotoActivity.class, show).setup().get();
		String big = ((com.obbetix.tongshijian.domian.PictureEntity) show.getParcelableExtra("pictureEntity")).getBigPic();
		// The big picture is cached under the temp folder in a file named by the MD5 of its URL.
		final File cached = new File(Environment.getExternalStorageDirectory() + app().getString(R.string.temp) + StoutUtils.getMD5(big));
		waitFor(() -> photo.findViewById(R.id.showImgId).getVisibility() == View.VISIBLE && cached.length() > 0);
		// opened again, the big picture comes from the cache at once
		ShowPhotoActivity again = Robolectric.buildActivity(ShowPhotoActivity.class, show).setup().get();
		// A second viewer on the same intent shows the image without waiting, because it reads the
		// cached file.
		assertEquals(View.VISIBLE, again.findViewById(R.id.showImgId).getVisibility());

		photo.findViewById(R.id.showBtnId).performClick();
		Intent original = started(photo);
		assertEquals(ShowOriginalActivity.class.getName(), original.getComponent().getClassName());
		final ShowOriginalActivity full = Robolectric.buildActivity(ShowOriginalActivity.class, original).setup().get();
		// The full picture is added as the only child of imgLayoutId once loaded. The counter then
		// reads "100 %" and the loading frame hides.
		waitFor(() -> ((android.view.ViewGroup) full.findViewById(R.id.imgLayoutId)).getChildCount() == 1);
		assertEquals("100 %", text(full.getWindow().getDecorView(), R.id.showLoadingCountTextId));
		assertEquals(View.GONE, full.findViewById(R.id.loadingFrameLayoutId).getVisibility());

		full.findViewById(R.id.imgBtnFunctionrestore2Id).performClick();
		String url = ((com.obbetix.tongshijian.domian.PictureEntity) original.getParcelableExtra("pictureEntity")).getOriginalPic();
		// Saving writes the original under the photosave folder as its URL's MD5 plus ".png". The
		// toast then reports that absolute path.
		final File png = new File(Environment.getExternalStorageDirectory() + app().getString(R.string.photosave) + StoutUtils.getMD5(url) + ".png");
		waitFor(() -> png.isFile() && png.length() > 0);
		assertEquals(app().getString(R.string.sucrestorbitp) + png.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void documentDownloadsToTheCacheAndOpensInAViewer() throws Exception {
		sdCard();
		// Maps the pdf extension and registers a viewer activity with a VIEW filter for
		// application/pdf, so a handler exists for the document.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("application/pdf");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);

		login("lina@example.com", "123456");
		ContentTextActivity post = open("4");
		assertEquals(View.VISIBLE, post.findViewById(R.id.lin).getVisibility());
		assertEquals("handbook.pdf", text(post.getWindow().getDecorView(), R.id.documentName));
		post.findViewById(R.id.lin_document).performClick();
		final Intent[] opened = new Intent[1];
		// The loop takes started intents until it finds a VIEW one, so any other start before it
		// is skipped.
		waitFor(() -> (opened[0] = started()) != null && Intent.ACTION_VIEW.equals(opened[0].getAction()));
		Intent open = opened[0];
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		File saved = new File(open.getData().getPath());
		// The document is saved under the temp folder by its own name, and must be exactly as
		// large as the served file.
		assertEquals(Environment.getExternalStorageDirectory() + app().getString(R.string.temp) + "handbook.pdf", saved.getPath());
		assertEquals(Files.size(Paths.get("stubs/files/docs/handbook.pdf")), saved.length());
	}

	@Test
	public void secondSetEmoticonsLinksWithoutANameListAndEmptyPictures() throws Exception {
		waitFor(() -> DataHelper.getInstance(app()).queryEmotionKey("expression_value_table").contains("[哈哈]"));
		// findByKey maps an emoticon key to its drawable resource, here for two keys of the second
		// set.
		assertEquals(R.drawable.wunai, DataHelper.getInstance(app()).findByKey("[无奈]"));
		assertEquals(R.drawable.zuohengheng, DataHelper.getInstance(app()).findByKey("[左哼哼]"));

		TextView note = new TextView(app());
		// With a null name list, DealStringUtil still turns the URL into a clickable link; link()
		// throws if it does not.
		note.setText(new DealStringUtil(app(), null, PersonalCenterActivity.class, "计划见 http://www.example.com/plan", note)
				.dealWeiboString(false));
		link(note, "http://www.example.com/plan");

		final PersonalMyFragmentEntity[] parsed = new PersonalMyFragmentEntity[1];
		// Both the post and its forwarded original carry a picture array holding one empty object.
		// Each parses to null pictures, not a list with an empty entry.
		JsonParserUtil.parseMyFragment("{\"data\":[{\"FragmentID\":\"9\",\"Picture\":[{}],"
				+ "\"Transmit\":{\"FragmentNote\":\"原文\",\"Picture\":[{}]}}]}", t -> parsed[0] = t.getEntitys().get(0));
		assertNull(parsed[0].getPictures());
		assertNull(parsed[0].getEntity().getPictures());
	}

	private static ShowOriginalActivity original(String url) {
		PictureEntity picture = new PictureEntity();
		picture.setOriginalPic(url);
		// The viewer gets only a PictureEntity with its original URL set, the one extra these
		// tests give it.
		return Robolectric.buildActivity(ShowOriginalActivity.class, new Intent().putExtra("pictureEntity", picture)).setup().get();
	}

	private static boolean shown(ShowOriginalActivity full) {
		// The picture counts as shown once any child has been added to the image layout.
		return ((android.view.ViewGroup) full.findViewById(R.id.imgLayoutId)).getChildCount() > 0;
	}

	@Test
	public void originalSavesIntoFoldersNotYetMadeAndReportsAFailedDownload() throws Exception {
		// mounted after the app started, so GlobleData made no folders
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = "http://localhost:" + PORT + "/pictures/teamday.jpg";
		final ShowOriginalActivity full = original(url);
		// The viewer's own download is cached under the contenttemp folder by the URL's MD5, and
		// must reach the card although no folder was made at start-up.
		final File cached = new File(Environment.getExternalStorageDirectory() + app().getString(R.string.contenttemp) + StoutUtils.getMD5(url));
		waitFor(() -> shown(full) && cached.length() > 0);
		full.findViewById(R.id.imgBtnFunctionrestore2Id).performClick();
		File saved = new File(Environment.getExternalStorageDirectory() + app().getString(R.string.photosave) + StoutUtils.getMD5(url));
		final File png = new File(saved.getPath() + ".png");
		waitFor(() -> png.length() > 0);
		full.findViewById(R.id.imgBtnFunctionrestore2Id).performClick();
		// A second save of the same picture reports the existing path with R.string.noMoreRestore.
		// No file without the ".png" suffix is created, and the viewer stays open.
		assertEquals(app().getString(R.string.noMoreRestore) + png.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());
		assertFalse(full.isFinishing());

		original("http://localhost:" + PORT + "/pictures/missing.jpg");
		// A URL the server cannot serve ends in the R.string.webdataerror toast.
		toast(R.string.webdataerror);
	}

	@Test
	public void aSlowOriginalIsDownloadedOnce() throws Exception {
		// a server that sends the picture in three parts, each when the test says so
		final byte[] jpg = Files.readAllBytes(Paths.get("stubs/files/pictures/teamday.jpg"));
		// The handler waits on permits from this semaphore before sending each later part. The
		// counter records how many requests reached the server.
		final Semaphore next = new Semaphore(0);
		final AtomicInteger downloads = new AtomicInteger();
		// Runs on PORT + 1 so it does not clash with the main server.
		HttpServer slow = HttpServer.create(new InetSocketAddress(PORT + 1), 0);
		slow.createContext("/", ex -> {
			downloads.incrementAndGet();
			// The full length is announced up front, so the client can show a percentage while
			// parts are still missing.
			ex.sendResponseHeaders(200, jpg.length);
			OutputStream out = ex.getResponseBody();
			for (int part = 0; part < 3; part++) {
				// The first part needs no permit (acquire of 0), and each later part waits for one
				// release from the test.
				next.acquireUninterruptibly(part == 0 ? 0 : 1);
				// Slices run from part*len/3 to (part+1)*len/3, with the last one taking any
				// remainder. For 10 bytes that gives lengths 3, 3 and 4.
				out.write(jpg, part * jpg.length / 3, (part + 1) * jpg.length / 3 - part * jpg.length / 3);
				out.flush();
			}
			ex.close();
		});
		// A thread pool keeps a blocked handler from stalling the server, so a second request
		// would still be served and counted.
		slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		slow.start();
		try {
			final ShowOriginalActivity full = original("http://localhost:" + (PORT + 1) + "/slow.jpg");
			final View count = full.findViewById(R.id.showLoadingCountTextId);
			waitFor(() -> text(count, R.id.showLoadingCountTextId).endsWith("%"));
			for (int part = 1; part < 3; part++) {
				// four seconds pass, then more of the picture arrives: eight seconds in all
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
				final String before = text(count, R.id.showLoadingCountTextId);
				next.release();
				// Waits until the counter text changes, or the picture appears, before the next
				// pause.
				waitFor(() -> !before.equals(text(count, R.id.showLoadingCountTextId)) || shown(full));
			}
			waitFor(() -> shown(full));
			// Exactly one request proves the eight seconds of pauses did not start a second
			// download, and the image was added once.
			assertEquals(1, downloads.get());
			assertEquals(1, ((android.view.ViewGroup) full.findViewById(R.id.imgLayoutId)).getChildCount());
		} finally {
			// Extra permits free a handler still waiting for a part, so stop(0) can finish.
			next.release(10);
			slow.stop(0);
		}
	}
}
