/*
 * Drives the group screens: joined, created and all groups, which GroupActivity hosts as embedded
 * pages, plus the create form and the member list. tab opens GroupActivity, switches tab and
 * returns the page activity. names, row and buttons read a page's list as group names and as a
 * four-digit string of shown buttons. The tests join, quit, create and pick groups, then reopen
 * tabs to check what the stub server stored. Several tests stop and restart the stub server to
 * drive load failures, and always restart it in finally, so later tests find the server up.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obbetix.tongshijian.ui.AllGroupActivity;
import com.obbetix.tongshijian.ui.CreateGroupActivity;
import com.obbetix.tongshijian.ui.GroupActivity;
import com.obbetix.tongshijian.ui.GroupMemberActivity;
import com.obbetix.tongshijian.ui.MyAddGroupActivity;
import com.obbetix.tongshijian.ui.MyCreatedGroupActivity;
import com.obbetix.tongshijian.ui.PersonalCenterActivity;
import com.obbetix.tongshijian.ui.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** J32-J35: the group screens (joined, created, all groups, create) and the member list. */
public class GroupTest extends AppTest {

	/** Opens the group screen (home popup "edit") on the given tab; returns the embedded page. */
	private static Activity tab(int tabId) throws Exception {
		// The joined-groups tab is open when the screen starts, so it needs no click.
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class).setup().get();
		if (tabId != R.id.joined_group) {
			group.findViewById(tabId).performClick();
		}
		// Tabs run as child activities, so the page is taken from the LocalActivityManager and not
		// from GroupActivity.
		Activity page = group.getLocalActivityManager().getCurrentActivity();
		if (tabId != R.id.create_new_group) {
			// The create tab has no group list. Every other tab is waited on until its list has an
			// adapter.
			waitFor(() -> list(page).getAdapter() != null);
		}
		return page;
	}

	private static ListView list(Activity page) {
		return (ListView) page.findViewById(R.id.lv_group);
	}

	private static List<String> names(Activity page) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list(page).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row item is a map, and the group's name is under "GroupName".
			names.add((String) ((Map<?, ?>) adapter.getItem(i)).get("GroupName"));
		}
		return names;
	}

	/** The row view of the named group, as the list draws it. */
	private static View row(Activity page, String name) {
		ListView list = list(page);
		// The group must be listed: for a missing name indexOf returns -1, and getView is then
		// asked for row -1.
		return list.getAdapter().getView(names(page).indexOf(name), null, list);
	}

	/** Which of lock, join, quit, members the row shows (1) or hides (0). */
	private static String buttons(View row) {
		// The digits follow the order lock, join, quit, members. For example, "1101" is a private
		// group with join and members shown and quit hidden.
		String s = "";
		for (int id : new int[] { R.id.groupLockIcon, R.id.bt_join, R.id.bt_quit, R.id.bt_member }) {
			s += row.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return s;
	}

	@Test
	public void joinedGroupsQuit() throws Exception {
		login("zhangwei@example.com", "123456");
		Activity page = tab(R.id.joined_group);
		assertEquals("[研发交流, 篮球队]", names(page).toString());
		// 篮球队 is his own: no quit button
		assertEquals("0011", buttons(row(page, "研发交流")));
		assertEquals("0001", buttons(row(page, "篮球队")));

		row(page, "篮球队").findViewById(R.id.bt_member).performClick();
		Intent members = started();
		assertEquals(GroupMemberActivity.class.getName(), members.getComponent().getClassName());
		// 篮球队's member list opens with GroupID "3".
		assertEquals("3", members.getStringExtra("GroupID"));

		row(page, "研发交流").findViewById(R.id.bt_quit).performClick();
		// Quitting asks for a confirmation before the request is sent.
		confirm();
		toast(R.string.exitGroup);
		assertEquals("[篮球队]", names(page).toString());
		// A fresh tab must agree with the current page, which shows that the quit reached the
		// server.
		assertEquals("[篮球队]", names(tab(R.id.joined_group)).toString());
	}

	@Test
	public void createdGroupsAndTheirMembers() throws Exception {
		login("lina@example.com", "123456");
		Activity page = tab(R.id.mycreate_group);
		assertEquals("[管理层]", names(page).toString());
		assertEquals("1001", buttons(row(page, "管理层")));

		row(page, "管理层").findViewById(R.id.bt_member).performClick();
		Intent intent = started();
		assertEquals("2", intent.getStringExtra("GroupID"));
		Activity members = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
		ListView list = (ListView) members.findViewById(R.id.defListViewId);
		// The adapter count includes the list's header and footer views, so two members give 2
		// plus those.
		waitFor(() -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		assertEquals("李娜", text(row, R.id.usernameTextId));
		assertEquals("刘洋", text(list.getAdapter().getView(first + 1, null, list), R.id.usernameTextId));

		// The row is clicked at its adapter position, after the headers, with ID 0.
		list.performItemClick(row, first, 0);
		Intent person = started();
		assertEquals(PersonalCenterActivity.class.getName(), person.getComponent().getClassName());
		assertEquals("2", person.getStringExtra("useId"));
	}

	@Test
	public void allGroupsJoinQuitAndPick() throws Exception {
		login("wangfang@example.com", "123456");
		Activity page = tab(R.id.all_group);
		assertEquals("0101", buttons(row(page, "研发交流")));
		assertEquals("1101", buttons(row(page, "管理层")));
		assertEquals("0011", buttons(row(page, "篮球队")));

		row(page, "研发交流").findViewById(R.id.bt_join).performClick();
		toast(R.string.addGroup);
		// After joining the public group, join is hidden and quit is shown.
		assertEquals("0011", buttons(row(page, "研发交流")));
		// private: the request waits for the creator, she is not a member yet
		row(page, "管理层").findViewById(R.id.bt_join).performClick();
		toast(R.string.waitCheck);
		// The buttons of the private group stay as they were after the join request.
		assertEquals("1101", buttons(row(page, "管理层")));
		row(page, "篮球队").findViewById(R.id.bt_quit).performClick();
		confirm();
		toast(R.string.exitGroup);
		assertEquals("0101", buttons(row(page, "篮球队")));
		assertEquals("[研发交流]", names(tab(R.id.joined_group)).toString());

		// the @group picker of a new post
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), AllGroupActivity.class).putExtra("from@Activity", true);
		Activity picker = Robolectric.buildActivity(AllGroupActivity.class, pick).setup().get();
		waitFor(() -> list(picker).getAdapter() != null);
		// In picker mode only the lock still shows; join, quit and members are hidden.
		assertEquals("1000", buttons(row(picker, "管理层")));
		int at = names(picker).indexOf("管理层");
		// A tap on a row ends the picker at once, returning "@" plus the group name and a space.
		list(picker).performItemClick(row(picker, "管理层"), at, at);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("@管理层 ", shadowOf(picker).getResultIntent().getStringExtra("backNameGroup"));
	}

	@Test
	public void createGroupChecksTheNameThenListsTheGroup() throws Exception {
		login("tom@example.com", "123456");
		Activity page = tab(R.id.create_new_group);
		EditText name = (EditText) page.findViewById(R.id.ed_groupname);
		View save = page.findViewById(R.id.ll_save);
		// Blank, over-long and existing names are each turned down before any group is made.
		name.setText("  ");
		save.performClick();
		toast(R.string.groupNameNoNull);
		// An 11-character name gets the too-long message.
		name.setText("12345678901");
		save.performClick();
		toast(R.string.groupNameNoMore);
		name.setText("研发交流");
		save.performClick();
		toast(R.string.groupNameExist);

		name.setText("读书会");
		((EditText) page.findViewById(R.id.ed_groupsummary)).setText("每月一本书");
		save.performClick();
		toast(R.string.createGroupSuc);
		// After a success the name field is cleared, so the next group starts from an empty form.
		assertEquals("", name.getText().toString());
		name.setText("摄影社");
		// The private option makes 摄影社 show the lock icon in both lists.
		page.findViewById(R.id.radPrivate).performClick();
		save.performClick();
		toast(R.string.createGroupSuc);

		Activity created = tab(R.id.mycreate_group);
		assertEquals("[读书会, 摄影社]", names(created).toString());
		assertEquals("0001", buttons(row(created, "读书会")));
		assertEquals("1001", buttons(row(created, "摄影社")));
		Activity all = tab(R.id.all_group);
		assertEquals("0001", buttons(row(all, "读书会")));
		assertEquals("1001", buttons(row(all, "摄影社")));
	}

	/** A tap on an empty list (the first load failed while the stub was down) starts one load, not one per event. */
	@Test
	public void aTapOnAnEmptyGroupListLoadsItOnce() throws Exception {
		login("lina@example.com", "123456");
		List<Activity> pages = new ArrayList<Activity>();
		// The server is stopped before the screens open, so each first load fails and shows the
		// reclick view.
		stopServer();
		try {
			for (Class<? extends Activity> screen : Arrays.asList(MyAddGroupActivity.class, MyCreatedGroupActivity.class, AllGroupActivity.class)) {
				final Activity page = Robolectric.buildActivity(screen).setup().get();
				waitFor(() -> page.findViewById(R.id.reclickLoadingId).getVisibility() == View.VISIBLE);
				pages.add(page);
			}
		} finally {
			startServer();
		}
		for (final Activity page : pages) {
			// Each page gets a single touch. One tap can deliver more than one event, and the page
			// must start only one load for it.
			touch(page);
			waitFor(() -> list(page).getAdapter() != null);
			// Waits and then drains the main looper, so any second load that was started has time
			// to add its rows.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			// A set keeps each name once. If two loads had both appended, the list would hold
			// duplicates and differ from the set.
			assertEquals(new LinkedHashSet<String>(names(page)).toString(), names(page).toString());
		}
	}

	@Test
	public void backOnTheGroupScreenAsksForASecondPress() throws Exception {
		login("lina@example.com", "123456");
		GroupActivity group = Robolectric.buildActivity(GroupActivity.class).setup().get();
		// A full back press is a key down followed by a key up.
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.clickagain), ShadowToast.getTextOfLatestToast());
		assertFalse(group.isFinishing());
	}

	@Test
	public void createGroupRefusedByTheServerStopsTheProgress() throws Exception {
		login("tom@example.com", "123456");
		// a token the server no longer takes
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("token", "expired").commit();
		Activity page = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
		((EditText) page.findViewById(R.id.ed_groupname)).setText("读书会");
		page.findViewById(R.id.ll_save).performClick();
		toast(R.string.errorrequest);
		// After the refused request, the progress bar must be hidden again.
		assertEquals(View.GONE, page.findViewById(R.id.showprogressbarId).getVisibility());
	}

	/** 管理层 with 22 members: a load-more or a refresh that fails while the stub is down. */
	@Test
	public void membersRecoverFromAFailedLoadMoreAndRefresh() throws Exception {
		JSONObject seed = seed();
		JSONArray users = seed.getJSONArray("Users");
		for (int i = 1; i <= 20; i++) {
			// Each new member copies user 5, with IDs 101 to 120, names 成员1 to 成员20 and their own
			// addresses.
			users.put(new JSONObject(users.getJSONObject(5).toString()).put("UserID", "" + (100 + i)).put("UserName", "成员" + i)
					.put("Email", "member" + i + "@example.com"));
			// The new IDs join the member list of group 1 in the seed, which makes 22 members of
			// 管理层.
			seed.getJSONArray("Groups").getJSONObject(1).getJSONArray("Members").put("" + (100 + i));
		}
		String seeded = save(seed, "members");
		stopServer();
		// The server is restarted with the saved seed, so the member screen loads these 22
		// members.
		startServer(seeded);
		try {
			login("lina@example.com", "123456");
			Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupMemberActivity.class).putExtra("GroupID", "2");
			Activity members = Robolectric.buildActivity(GroupMemberActivity.class, open).setup().get();
			final ListView list = (ListView) members.findViewById(R.id.defListViewId);
			// The wrapped adapter counts members only, without header and footer, so 20 is exactly
			// the first page.
			final ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			waitFor(() -> rows.getCount() == 20);
			View more = footer(list);
			stopServer();
			// A load-more with the server down must show webdataerror, and the same footer must
			// load again once the server is back.
			more.performClick();
			toast(R.string.webdataerror);
			startServer(seeded);
			more.performClick();
			// The second page adds the last 2 members, for 22 in all.
			waitFor(() -> rows.getCount() == 22);

			final View spinner = list.findViewById(R.id.xlistview_header_progressbar);
			stopServer();
			pull(list);
			assertEquals(View.VISIBLE, spinner.getVisibility());
			// A pull that fails must still hide the header spinner.
			waitFor(() -> spinner.getVisibility() != View.VISIBLE);
		} finally {
			stopServer();
			// The server goes back to its default data, so later tests do not see the 22-member
			// seed.
			startServer();
		}
	}
}
