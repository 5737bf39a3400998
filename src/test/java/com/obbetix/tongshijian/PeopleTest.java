/*
 * Robolectric tests drive the personal-centre, fans/following, detailed-info and favourites
 * screens against the local HTTP server that AppTest runs with seeded data. Each test logs in
 * first, so prefs("token") holds a session token. It then opens a screen through open(), polls the
 * list's data rows with waitFor, and clicks rows, footers or buttons before checking the next
 * started intent or the visible views. Tests that stop the server to force a failure, or restart
 * it on another seed, always restart it in a finally block so later tests see the default data.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MyFragmentsAdapter;
import com.obbetix.tongshijian.domian.FansEnttiy;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.FansActivity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.PersonalDetailInfoActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.RestoreActivity;
import com.obbetix.tongshijian.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** J28-J31: personal centre, fans / following, detailed info, favourites. */
public class PeopleTest extends AppTest {

	/**
	 * Passes the three extras the screens read: the user to show ("useId"), the current token, and
	 * a mode. These tests pass 4 for the fans list, 3 for the following list and 0 elsewhere.
	 * setup() runs the activity through create, start and resume, so its first load is already
	 * requested on return.
	 */
	private static Activity open(Class<? extends Activity> screen, String userId, int mode) {
		// The token is read from prefs at call time, so a screen opened after a later login()
		// carries the new account's token.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("useId", userId)
				.putExtra("token", prefs("token")).putExtra("frompersonalcenteractivity", mode);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are added.
	 * Unwrapping it gives only the data rows, so counts and getItem indexes ignore the pull header
	 * and the load-more footer.
	 */
	private static Adapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void personalCentreShowsCountsAndPagesThroughThePosts() throws Exception {
		login("lina@example.com", "123456");
		// The screen should show 23 posts after these 21, so the user already had two. A page
		// holds 20 rows, newest first, which puts the three oldest posts on page 2.
		for (int i = 1; i <= 21; i++) {
			assertTrue(HttpUtil.ByHttpPost(RuntimeEnvironment.getApplication(), prefs("token"), "第" + i + "条", "Text", null));
		}
		final Activity centre = open(PersonalCenterActivity.class, "2", 0);
		final View root = centre.getWindow().getDecorView();
		final ListView list = (ListView) centre.findViewById(R.id.defListViewId);
		// The list count and the post total arrive separately, so both are polled together before
		// the other labels are read.
		waitFor(() -> rows(list).getCount() == 20 && "23".equals(text(root, R.id.showInfoTextId)));
		assertEquals("李娜", text(root, R.id.avatarTextId));
		assertEquals("3", text(root, R.id.attentionedTextId));
		assertEquals("1", text(root, R.id.attentioningTextId));
		assertEquals("1", text(root, R.id.restoreTextId));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.personalrestoreInfoId).getVisibility());

		// load more (the list footer) brings page 2: the three oldest posts
		footer(list).performClick();
		waitFor(() -> rows(list).getCount() == 23);
		// After page 2 is appended, index 20 is the 21st newest post. That is the first one
		// created above, since the two older posts sit at 21 and 22.
		assertEquals("第1条", ((PersonalMyFragmentEntity) rows(list).getItem(20)).getFragmentNote());

		// Position 2 opens the newest post, so on this screen the first data row sits at list
		// position 2.
		list.performItemClick(null, 2, 2);
		Intent post = shadowOf(centre).getNextStartedActivity();
		assertEquals(ContentTextActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("第21条", ((PersonalMyFragmentEntity) post.getParcelableExtra("fragments")).getFragmentNote());
		centre.findViewById(R.id.personalAttentionedInfoId).performClick();
		Intent fans = shadowOf(centre).getNextStartedActivity();
		assertEquals(FansActivity.class.getName(), fans.getComponent().getClassName());
		// The counter's click opens the fans list in the same mode 4 that
		// fansAndFollowingMatchTheFollowData uses for the fans list.
		assertEquals(4, fans.getIntExtra("frompersonalcenteractivity", 0));
		centre.findViewById(R.id.personalDetailInfoId).performClick();
		assertEquals(PersonalDetailInfoActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		centre.findViewById(R.id.personalrestoreInfoId).performClick();
		Intent favourites = shadowOf(centre).getNextStartedActivity();
		assertEquals(RestoreActivity.class.getName(), favourites.getComponent().getClassName());
		assertEquals(prefs("token"), favourites.getStringExtra("token"));
	}

	@Test
	public void fansAndFollowingMatchTheFollowData() throws Exception {
		login("zhangwei@example.com", "123456");
		Activity fans = open(FansActivity.class, "1", 4);
		final ListView list = (ListView) fans.findViewById(R.id.defListViewId);
		// User 1 has four fans in the seed, and their title comes from R.string.fans.
		waitFor(() -> rows(list).getCount() == 4);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fans), text(fans.getWindow().getDecorView(), R.id.topTextContentId));
		assertEquals("陈杰", ((FansEnttiy) rows(list).getItem(2)).getUserName());
		// List position 1 maps to the first fan, whose id "2" is carried on to the personal
		// centre.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(fans).getNextStartedActivity();
		assertEquals(PersonalCenterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("useId"));

		// Mode 3 on the same user lists the accounts they follow, here two, in seed order.
		Activity following = open(FansActivity.class, "1", 3);
		final ListView followed = (ListView) following.findViewById(R.id.defListViewId);
		waitFor(() -> rows(followed).getCount() == 2);
		assertEquals("李娜", ((FansEnttiy) rows(followed).getItem(0)).getUserName());
		assertEquals("陈杰", ((FansEnttiy) rows(followed).getItem(1)).getUserName());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void detailedInfoShowsTheProfile() throws Exception {
		login("zhangwei@example.com", "123456");
		Activity detail = open(PersonalDetailInfoActivity.class, "3", 0);
		final ListView base = (ListView) detail.findViewById(R.id.baseInfoList0Id);
		// The base-info list has no header or footer, so its adapter is read directly. Each item
		// maps a label to its value.
		waitFor(() -> base.getAdapter().getCount() == 6);
		assertEquals("王芳", ((HashMap<String, String>) base.getAdapter().getItem(0)).get("姓名:"));
		assertEquals("B", ((HashMap<String, String>) base.getAdapter().getItem(5)).get("血型:"));
		// Tapping a row pops a dialog whose message is the row's value; the contact list below
		// behaves the same way.
		base.performItemClick(null, 0, 0);
		assertEquals("王芳", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ListView contact = (ListView) detail.findViewById(R.id.baseInfoList1Id);
		assertEquals("13800000003", ((HashMap<String, String>) contact.getAdapter().getItem(1)).get("手机:"));
		contact.performItemClick(null, 1, 1);
		assertEquals("13800000003", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ListView study = (ListView) detail.findViewById(R.id.educationContentList1Id);
		assertEquals(View.VISIBLE, study.getVisibility());
		// Education rows are plain strings, not label maps.
		assertEquals("2008-2012 人力资源管理 本科", study.getAdapter().getItem(0));
	}

	@Test
	public void favouritesListTheFavouritedPostsNewestFirst() throws Exception {
		login("zhangwei@example.com", "123456");
		// A null user id still loads a list, namely the favourites of the logged-in account.
		Activity restore = open(RestoreActivity.class, null, 0);
		final ListView list = (ListView) restore.findViewById(R.id.defListViewId);
		waitFor(() -> rows(list).getCount() == 2);
		assertEquals("3", ((PersonalMyFragmentEntity) rows(list).getItem(0)).getFragmentID());
		assertEquals("4", ((PersonalMyFragmentEntity) rows(list).getItem(1)).getFragmentID());
		// Position 1 yields fragment "3", the first row, so this list has one row before its data.
		list.performItemClick(null, 1, 1);
		Intent post = shadowOf(restore).getNextStartedActivity();
		assertEquals(ContentTextActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("3", ((PersonalMyFragmentEntity) post.getParcelableExtra("fragments")).getFragmentID());
	}

	@Test
	public void personalCentreShowsTheUserOfANewIntent() throws Exception {
		login("zhangwei@example.com", "123456");
		// Only the user id is set, so this open has no token or mode extras.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PersonalCenterActivity.class).putExtra("useId", "3");
		ActivityController<PersonalCenterActivity> centre = Robolectric.buildActivity(PersonalCenterActivity.class, open).setup();
		final View root = centre.get().getWindow().getDecorView();
		final ListView list = (ListView) centre.get().findViewById(R.id.defListViewId);
		waitFor(() -> "王芳".equals(text(root, R.id.avatarTextId)) && rows(list).getCount() == 2);

		// newIntent re-delivers to the same instance. The wait also checks the last row's owner,
		// so page 1 of user 3 must be fully replaced rather than appended to, and the loop then
		// checks every row.
		centre.newIntent(new Intent(open).putExtra("useId", "2"));
		waitFor(() -> "李娜".equals(text(root, R.id.avatarTextId)) && rows(list).getCount() > 0
				&& "2".equals(((PersonalMyFragmentEntity) rows(list).getItem(rows(list).getCount() - 1)).getUserID()));
		for (int i = 0; i < rows(list).getCount(); i++) {
			assertEquals("2", ((PersonalMyFragmentEntity) rows(list).getItem(i)).getUserID());
		}
	}

	@Test
	public void aFailedRefreshOfTheFansStopsTheHeader() throws Exception {
		login("zhangwei@example.com", "123456");
		Activity fans = open(FansActivity.class, "1", 4);
		final ListView list = (ListView) fans.findViewById(R.id.defListViewId);
		waitFor(() -> rows(list).getCount() == 4);
		final View spinner = list.findViewById(R.id.xlistview_header_progressbar);
		// With the server down, the pull-to-refresh request fails. The header spinner must still
		// hide, and the four rows already shown must stay.
		stopServer();
		try {
			pull(list);
			assertEquals(View.VISIBLE, spinner.getVisibility());
			waitFor(() -> spinner.getVisibility() != View.VISIBLE);
			assertEquals(4, rows(list).getCount());
		} finally {
			startServer();
		}
	}

	/** A load-more that fails while the stub is down is asked for again, not skipped: 张伟 has 22 favourites. */
	@Test
	public void favouritesLoadMoreAfterAFailedOneBringsTheNextPage() throws Exception {
		// Adds 20 posts by user 2, ids 101 to 120, all favourited by user 1. Together with the two
		// seeded favourites, that makes page 1 full at 20 rows and leaves 2 for page 2.
		JSONObject seed = seed();
		for (int i = 1; i <= 20; i++) {
			seed.getJSONArray("Fragments").put(new JSONObject().put("FragmentID", "" + (100 + i)).put("UserID", "2")
					.put("Time", "2024-02-01 09:00").put("FragmentNote", "收藏 " + i));
			seed.getJSONArray("Favorites").put(new JSONObject().put("UserID", "1").put("FragmentID", "" + (100 + i)).put("Time", "2024-02-01 10:00"));
		}
		// The extended seed is written out and the server restarted on it. The finally block
		// restarts it on the default seed.
		String seeded = save(seed, "favourites");
		stopServer();
		startServer(seeded);
		try {
			login("zhangwei@example.com", "123456");
			Activity restore = open(RestoreActivity.class, null, 0);
			final ListView list = (ListView) restore.findViewById(R.id.defListViewId);
			waitFor(() -> rows(list).getCount() == 20);
			View more = footer(list);
			stopServer();
			more.performClick();
			// The failed load-more shows R.string.webdataerror. The retry must still reach page 2:
			// had the failure moved the page on, the count would stay at 20.
			toast(R.string.webdataerror);
			startServer(seeded);
			more.performClick();
			waitFor(() -> rows(list).getCount() == 22);
		} finally {
			stopServer();
			startServer();
		}
	}

	@Test
	public void recycledFavouriteRowDropsTheEarlierAvatar() throws Exception {
		login("lina@example.com", "123456");
		String web = RuntimeEnvironment.getApplication().getString(R.string.weburl);
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// The second entry has an empty avatar URL. Its row, drawn on the first row's recycled
		// view, must show the default R.drawable.avatar rather than the picture fetched for the
		// first.
		MyFragmentsAdapter favourites = new MyFragmentsAdapter(page, new Handler(), true, null,
				new ArrayList<PersonalMyFragmentEntity>(Arrays.asList(entry("甲", web + "avatars/1.png", null), entry("乙", "", null))));
		assertEquals(R.drawable.avatar, shown(recycled(favourites, R.id.userImgId), R.id.userImgId));
	}

	/** An empty page stops the progress: 陈杰 has no favourites, and his 20 posts leave an empty page 2. */
	@Test
	public void anEmptyPageStopsTheProgress() throws Exception {
		login("chenjie@example.com", "123456");
		Activity restore = open(RestoreActivity.class, null, 0);
		final View bar = restore.findViewById(R.id.progressbarId);
		// Both the bar and the load-more progress must hide even though the first page comes back
		// empty.
		waitFor(() -> bar.getVisibility() == View.GONE && restore.findViewById(R.id.showprogressbarId).getVisibility() == View.GONE);

		// Eighteen new posts plus his two earlier ones fill page 1 exactly, so page 2 comes back
		// empty.
		for (int i = 1; i <= 18; i++) {
			assertTrue(HttpUtil.ByHttpPost(RuntimeEnvironment.getApplication(), prefs("token"), "第" + i + "条", "Text", null));
		}
		Activity centre = open(PersonalCenterActivity.class, "4", 0);
		final ListView list = (ListView) centre.findViewById(R.id.defListViewId);
		final View loading = centre.findViewById(R.id.showprogressbarId);
		waitFor(() -> rows(list).getCount() == 20 && loading.getVisibility() == View.GONE);
		footer(list).performClick();
		// Progress shows as soon as the footer is clicked. It must then hide for the empty page,
		// with the row count unchanged at 20.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals(20, rows(list).getCount());
	}
}
