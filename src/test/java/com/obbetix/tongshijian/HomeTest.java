/*
 * Drives the main screen's bottom bar and the home feed under Robolectric against the stub server,
 * checking what the real activities show. The static helpers find the embedded HomeActivity, wait
 * until its feed lists rows, read the row ids between the pull header and the load-more footer,
 * and post entries through HttpUtil so that a later pull or load-more has something new to fetch.
 * Each test logs in first and builds the main screen again. Tests that change shared state restore
 * or check it: the proxy test clears the system properties it set, and the delete test expects the
 * feed to reset the global reload flag.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Handler;
import android.util.JsonReader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obbetix.tongshijian.adapter.FragmentsAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.dao.ContentDao;
import com.obbetix.tongshijian.domian.Document;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.AllContactsActivity;
import com.obbetix.tongshijian.ui.AppCenterActivity;
import com.obbetix.tongshijian.ui.GroupActivity;
import com.obbetix.tongshijian.ui.HomeActivity;
import com.obbetix.tongshijian.ui.MainActivity;
import com.obbetix.tongshijian.ui.MessageActivity2;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.SetActivity;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.UrlUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J6-J9 and the feed half of J12: the main screen's bar and the home feed. The tests share one stub, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest extends AppTest {

	/**
	 * The main screen hosts each page as a child activity in its LocalActivityManager, and
	 * "HomeActivity" is the key the bar uses for the feed.
	 */
	static HomeActivity home(MainActivity main) {
		return (HomeActivity) main.getLocalActivityManager().getActivity("HomeActivity");
	}

	/** The feed once it shows rows. */
	static ListView feed(MainActivity main) throws Exception {
		final ListView list = (ListView) home(main).findViewById(R.id.xListView);
		// The adapter check must come first: ids() calls getAdapter().getCount(), and the
		// short-circuit keeps it from running while the adapter is still null.
		waitFor(() -> list.getAdapter() != null && ids(list).size() > 0);
		return list;
	}

	/** FragmentIDs of the feed rows, without the pull header and the load-more footer. */
	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		// The adapter's positions include the header and footer views, so both are cut off. For
		// example, with 1 header, 20 entries and 1 footer the count is 22, and i runs from 1 to
		// 20, which gives 20 ids.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			ids.add(((PersonalMyFragmentEntity) list.getAdapter().getItem(i)).getFragmentID());
		}
		return ids;
	}

	static String post(String text) throws Exception {
		// Asserting the result makes a failed post stop the test here instead of showing up later
		// as a missing row. The text is returned so that callers can compare it with what a row
		// shows.
		assertTrue(HttpUtil.ByHttpPost(app(), prefs("token"), text, "normal", null));
		return text;
	}

	/** Taps a bar button; checks the page the bar embedded is the one shown, and returns it. */
	static Activity embedded(MainActivity main, int button, String id) {
		main.findViewById(button).performClick();
		Activity page = main.getLocalActivityManager().getActivity(id);
		// The bar embeds a page by placing its decor view as the first child of the
		// totalGroupLayoutId container, so comparing the two views proves that this page, and not
		// a stale one, is on screen.
		assertEquals(page.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.totalGroupLayoutId)).getChildAt(0));
		assertTrue(page.getWindow().getDecorView().isShown());
		return page;
	}

	@Test
	public void barShowsTheUnreadCountAndSwitchesPages() throws Exception {
		login("lina@example.com", "123456");
		MainActivity main = mainScreen().get();
		final View badge = main.findViewById(R.id.numberId);
		// The unread count arrives after the screen is built, so the test waits for the badge to
		// show before reading it. For this account the asserted total is "4".
		waitFor(() -> badge.isShown());
		assertEquals("4", text(badge, R.id.numberId));
		assertTrue(main.findViewById(R.id.img2Id).isShown());
		assertTrue(home(main).findViewById(R.id.xListView).isShown());

		Activity messages = embedded(main, R.id.img2Id, "MessageActivity2");
		assertTrue(messages instanceof MessageActivity2);
		// The message page receives the bar's total through the "totalNum" extra, so it starts
		// with the same count the badge shows.
		assertEquals("4", messages.getIntent().getStringExtra("totalNum"));
		// The img2Id button opens the same page as the message button, and the message button is
		// marked selected as a result.
		assertTrue(main.findViewById(R.id.msgBtnId).isSelected());
		assertTrue(embedded(main, R.id.communBtnId, "AllContactsActivity") instanceof AllContactsActivity);
		assertTrue(embedded(main, R.id.appBtnId, "AppCenterActivity") instanceof AppCenterActivity);
		assertTrue(embedded(main, R.id.setBtnId, "SetActivity") instanceof SetActivity);
		// Going back to a page that has already been created must show that same page again under
		// its key.
		embedded(main, R.id.msgBtnId, "MessageActivity2");

		embedded(main, R.id.homeBtnId, "HomeActivity");
		assertTrue(main.findViewById(R.id.homeBtnId).isSelected());
	}

	@Test
	public void feedShowsPage1NewestFirstCachesItAndRefreshesOnPull() throws Exception {
		login("lina@example.com", "123456");
		MainActivity main = mainScreen().get();
		final ListView list = feed(main);
		List<String> first = ids(list);
		assertEquals("李娜", text(home(main).getWindow().getDecorView(), R.id.titleText));
		// Index 1 is the first entry, just past the single pull header that this test counts on.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("王芳", text(row, R.id.tv_username));
		assertEquals("年假怎么申请？需要提前几天？", text(row, R.id.tvItemContent));
		// The cached first page holds exactly as many entries as the feed shows.
		assertEquals(first.size(), new ContentDao(app()).findAll(1).get(0).getEntitys().size());
		// fewer than 20 posts: the last page, no load-more footer
		assertEquals(0, list.getFooterViewsCount());

		String text = post("刷新后应在最前");
		// The new post is the newest one, so after the pull it must come first: index 1, past the
		// header. The rows seen before the pull must then follow it unchanged, shifted down by
		// one.
		pull(list);
		waitFor(() -> ids(list).size() == first.size() + 1);
		assertEquals(text, ((PersonalMyFragmentEntity) list.getAdapter().getItem(1)).getFragmentNote());
		assertEquals(first, ids(list).subList(1, first.size() + 1));
		// A refresh replaces the cached page instead of adding a second record, so exactly one
		// cache row remains.
		assertEquals(1, new ContentDao(app()).findAll().size());
	}

	@Test
	public void loadMoreAppendsTheNextPageAfterAFullOne() throws Exception {
		login("lina@example.com", "123456");
		// The twelve new posts push the total past one page of 20, so the first page is full and
		// the feed adds a load-more footer.
		for (int i = 1; i <= 12; i++) {
			post("第" + i + "条");
		}
		final ListView list = feed(mainScreen().get());
		assertEquals(20, ids(list).size());
		assertEquals(1, list.getFooterViewsCount());
		footer(list).performClick();
		waitFor(() -> ids(list).size() > 20);
		// Exactly 21 distinct ids show that the appended page added the entry that was left over
		// without repeating any row from page 1.
		assertEquals(21, new HashSet<String>(ids(list)).size());
	}

	@Test
	public void titlePopupSwitchesToMyPostsAndToAGroup() throws Exception {
		login("zhangwei@example.com", "123456");
		MainActivity main = mainScreen().get();
		HomeActivity home = home(main);
		final ListView list = feed(main);
		home.findViewById(R.id.ln_grouplist).performClick();
		// The popup is read by reflection from the activity's popupWindow field.
		PopupWindow popup = ReflectionHelpers.getField(home, "popupWindow");
		assertTrue(popup.isShowing());
		final ListView groups = (ListView) popup.getContentView().findViewById(R.id.popub);
		// The group list fills in asynchronously. It holds two fixed choices followed by this
		// user's two groups.
		waitFor(() -> groups.getAdapter().getCount() == 4);
		String[] names = { "全公司的动态", "我发布的动态", "研发交流", "篮球队" };
		for (int i = 0; i < 4; i++) {
			View item = groups.getAdapter().getView(i, null, groups);
			assertEquals(names[i], text(item, R.id.groupName));
			// Only the row at index 2 shows the flag view.
			assertEquals(i == 2, item.findViewById(R.id.flag).getVisibility() == View.VISIBLE);
		}

		groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, 1);
		assertTrue(!popup.isShowing());
		// The "my posts" choice narrows the feed to this user's own entries, which are ids 9 and
		// 2, in that order.
		waitFor(() -> ids(list).equals(java.util.Arrays.asList("9", "2")));
		assertEquals("我发布的动态", text(home.getWindow().getDecorView(), R.id.titleText));

		home.findViewById(R.id.ln_grouplist).performClick();
		groups.performItemClick(groups.getAdapter().getView(2, null, groups), 2, 2);
		waitFor(() -> ids(list).equals(java.util.Arrays.asList("6")));
		assertEquals("研发交流", text(home.getWindow().getDecorView(), R.id.titleText));

		home.findViewById(R.id.ln_grouplist).performClick();
		// The edit button in the popup must open GroupActivity.
		popup.getContentView().findViewById(R.id.bn_edit).performClick();
		assertEquals(GroupActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void newerVersionOffersTheUpdateDownloadsItAndRefusesAForeignSignature() throws Exception {
		login("lina@example.com", "123456");
		// The installed versionName is lowered here so that the update check finds the server's
		// version newer and offers the update.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "ver0.9";
		// External storage is reported as mounted because the downloaded APK is written there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the download host does not exist here: the JVM's proxy setting sends it to the stub
		System.setProperty("http.proxyHost", "localhost");
		// The stub's port becomes the proxy port, so the plain HTTP download reaches the stub.
		System.setProperty("http.proxyPort", String.valueOf(PORT));
		try {
			mainScreen();
			// Waiting until the dialog holds btnOkId tells the update dialog apart from any dialog
			// that was shown earlier.
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnOkId) != null);
			Dialog update = ShadowDialog.getLatestDialog();
			assertEquals("立即更新", text(update.getWindow().getDecorView(), R.id.btnOkId));
			update.findViewById(R.id.btnOkId).performClick();
			// The test expects the failure toast after the download. It then expects the saved
			// file to match the stub's client.apk byte for byte.
			toast(R.string.downloadAPKFailure);
			File apk = new File(Environment.getExternalStorageDirectory(), "tongshijian/tongshijian.apk");
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/download/client.apk")), Files.readAllBytes(apk.toPath()));
		} finally {
			// The properties are cleared in finally so that later tests never go through the
			// proxy, even when an assertion above fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void afterOwnPostIsDeletedTheFeedReloadsPage1WithoutIt() throws Exception {
		login("lina@example.com", "123456");
		ActivityController<MainActivity> main = mainScreen();
		final ListView list = feed(main.get());
		final List<String> left = ids(list);
		// remove returns false when entry 7 is not on the first page, which fails the test before
		// the delete is sent.
		assertTrue(left.remove("7"));
		// what ContentTextActivity (issue 3b's screen) does on deleting: delFragment, clear the cache, flag the feed
		String answer = HttpUtil.ByHttpPost(app(), "{\"source\":\"android\",\"transaction\":\"delFragment\",\"token\":\"" + prefs("token")
				+ "\",\"fragmentid\":\"7\"}", "Fragment.aspx");
		assertTrue(answer.contains("success"));
		// Clearing the cache keeps the reload from showing the deleted entry out of a stale copy.
		new ContentDao(app()).delete();
		// Flag value 1 asks the feed to reload when the screen comes back. The final assertion
		// expects the feed to have reset it to 0.
		GlobleData.GLOBLEDATATYPE = 1;
		// Cycling through pause, stop, restart and resume is what happens when the user comes back
		// from another screen.
		main.pause().stop().restart().resume();
		waitFor(() -> ids(list).equals(left));
		assertEquals(0, GlobleData.GLOBLEDATATYPE);
	}

	@Test
	public void feedRequestIsStrictJson() throws Exception {
		// read as a strict server parser reads it: every key quoted
		JsonReader request = new JsonReader(new StringReader(UrlUtils.getAllFragmentJson("false", "t", 1)));
		// JsonReader is strict unless set lenient, so nextName throws on any unquoted key.
		// beginObject and endObject also require the whole request to be one JSON object.
		request.beginObject();
		while (request.hasNext()) {
			request.nextName();
			request.skipValue();
		}
		request.endObject();
	}

	@Test
	public void whenLoadMoreFailsTheSamePageIsAskedForAgain() throws Exception {
		login("lina@example.com", "123456");
		for (int i = 1; i <= 12; i++) {
			post("第" + i + "条");
		}
		final ListView list = feed(mainScreen().get());
		assertEquals(20, ids(list).size());
		tapOffline(footer(list));
		// With the stub down, the load-more request fails.
		stopServer();
		// Resetting the toast count means the wait below counts only the toast for this failure.
		ShadowToast.reset();
		footer(list).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		startServer();
		// The posts are sent again on the restarted stub so that a second page exists to fetch.
		for (int i = 1; i <= 12; i++) {
			post("第" + i + "条");
		}
		// The same footer must ask for page 2 again. If it did, there are 21 distinct ids, which
		// shows that the failed attempt did not move the page on.
		footer(list).performClick();
		waitFor(() -> ids(list).size() > 20);
		assertEquals(21, new HashSet<String>(ids(list)).size());
	}

	@Test
	public void recycledFeedRowKeepsNothingOfItsEarlierEntry() throws Exception {
		login("lina@example.com", "123456");
		String web = app().getString(R.string.weburl);
		PersonalMyFragmentEntity withPictures = entry("甲", web + "avatars/1.png", web + "pictures/teamday.jpg");
		withPictures.setEntity(entry("原文", null, web + "pictures/teamday.jpg"));
		// no avatar, a document without a preview, forwarding an archive without one
		PersonalMyFragmentEntity withDocuments = entry("乙", null, null);
		withDocuments.setDocument(new Document());
		Document zip = new Document();
		zip.setDocType("zip");
		withDocuments.setEntity(entry("原文", null, null));
		withDocuments.getEntity().setDocument(zip);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// The row drawn for the first entry, which has an avatar and pictures, is used again for
		// the second entry, which has neither. Any image left behind would therefore come from the
		// first entry.
		View row = recycled(new FragmentsAdapter(page, Arrays.asList(withPictures, withDocuments), null, null, new Handler(), page), R.id.iv_user);
		// With no avatar, the default avatar drawable must show.
		assertEquals(R.drawable.avatar, shown(row, R.id.iv_user));
		assertEquals(View.GONE, row.findViewById(R.id.contentPic).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.subContentPic).getVisibility());
		// performClick returns false when no click listener is set, so the forwarded archive
		// without a preview must leave no handler from the earlier entry.
		assertFalse(row.findViewById(R.id.subContentPic).performClick());
	}
}
