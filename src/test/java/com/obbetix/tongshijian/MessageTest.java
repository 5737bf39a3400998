/*
 * Drives the message centre's four tabs (mentions, replies, private letters, system notices) and a
 * single conversation against the stub, along with the unread badges on the bar and on each tab.
 * open() builds the main screen, waits for the bar's badge and taps the message button; tab() then
 * selects a tab and returns that page's list, so open() must come first. counts() queries the
 * notification endpoint directly, using the parser the app uses, to check that opening a tab marks
 * its items read on the server. Some tests stop and restart the stub to take the app offline or
 * load a different seed, and each one restarts the default stub before it ends.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.MsgAdapter;
import com.obbetix.tongshijian.adapter.ReplayMSGAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.MsgCountEntity;
import com.obbetix.tongshijian.domian.MsgDetailEntity;
import com.obbetix.tongshijian.domian.MsgEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.ReplayMSG;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.MainActivity;
import com.obbetix.tongshijian.ui.MessageActivity2;
import com.obbetix.tongshijian.ui.MsgDetialActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.ReportContentActivity;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.EmotionUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/** J21-J24 and the unread badges of J6: the message centre's four tabs and a conversation. */
public class MessageTest extends AppTest {
	/**
	 * This is a one-slot array so that the parse callback, being a lambda, can store its result.
	 * It keeps the most recent counts between calls within a test.
	 */
	private final MsgCountEntity[] counts = new MsgCountEntity[1];

	/** The notification counts, fetched and parsed as MainActivity does. */
	private MsgCountEntity counts() throws Exception {
		// The callback has to run before parseMsgCount returns. Otherwise the method returns the
		// previous result, or null on the first call.
		JsonParserUtil.parseMsgCount(HttpUtil.SendRequest(app(), UrlUtils.getMsgCountJson(prefs("token")), "Notifications.aspx"),
				t -> counts[0] = t);
		return counts[0];
	}

	/** The message centre as the main screen's message button opens it, once the bar shows the unread count. */
	private static MessageActivity2 open() throws Exception {
		MainActivity main = mainScreen().get();
		final View badge = main.findViewById(R.id.numberId);
		// The badge must be shown before the message button is tapped, so every caller has to have
		// at least one unread item.
		waitFor(() -> badge.isShown());
		main.findViewById(R.id.msgBtnId).performClick();
		return (MessageActivity2) main.getLocalActivityManager().getActivity("MessageActivity2");
	}

	private static ListView tab(MessageActivity2 tabs, int index, String tag) {
		// Clicking the tab view selects that tab. Its page is a child activity found under the
		// given tag.
		tabs.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		return (ListView) tabs.getLocalActivityManager().getActivity(tag).findViewById(R.id.defListViewId);
	}

	private static int rows(ListView list) {
		// For example, 1 header, 20 letters and 1 footer give a count of 22, which yields 20 rows.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Row i (from 0) as the list draws it. */
	private static View row(ListView list, int i) {
		// The header offset is added so that i = 0 is the first data row.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static View badge(MessageActivity2 tabs, int index) {
		// Each tab view carries its own badge, which is separate from the shared badge on the bar.
		return tabs.getTabHost().getTabWidget().getChildTabViewAt(index).findViewById(R.id.number1Id);
	}

	/** The conversation's timed refresh, which first comes 30 s after the first page: its screen's timer is swapped for
	 *  one that keeps the task, so the test runs it when it likes. */
	private static TimerTask refreshTask(Activity chat) {
		final TimerTask[] refresh = new TimerTask[1];
		((Timer) ReflectionHelpers.getField(chat, "timer")).cancel();
		// The replacement only records the task passed to scheduleAtFixedRate and schedules
		// nothing. The true argument makes its thread a daemon.
		ReflectionHelpers.setField(chat, "timer", new Timer(true) {
			@Override
			public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
				refresh[0] = task;
			}
		});
		// refreshTimer is called after the field has been swapped, so that it schedules on the
		// replacement. If it scheduled by any other method, refresh[0] would stay null.
		ReflectionHelpers.callInstanceMethod(chat, "refreshTimer");
		return refresh[0];
	}

	@Test
	public void j21AtMeListsMentionsAndTheBadgesShowWhatIsUnread() throws Exception {
		login("zhangwei@example.com", "123456");
		MessageActivity2 tabs = open();
		// The total of 5 splits as 1 mention, 1 reply and 3 letters. With the @ tab open, the
		// shared badge drops to 5 − 1 = 4.
		assertEquals("5", tabs.getIntent().getStringExtra("totalNum"));
		// The @ tab is open, so its badge is gone and its count is off the shared badge.
		assertEquals(View.GONE, badge(tabs, 0).getVisibility());
		assertEquals("1", ((TextView) badge(tabs, 1)).getText().toString());
		assertEquals("3", ((TextView) badge(tabs, 2)).getText().toString());
		assertEquals("4", GlobleData.COUNTTEXTVIEW.getText().toString());

		final ListView list = tab(tabs, 0, "at");
		waitFor(() -> rows(list) == 1);
		assertEquals("王芳", text(row(list, 0), R.id.tv_username));
		assertTrue(text(row(list, 0), R.id.tvItemContent).contains("@张伟"));
		// Viewing the @ tab marks the mention read on the server, so the server now reports 0
		// mentions and a total of 4.
		assertEquals("0", counts().getAtFragmentNum());
		assertEquals("4", counts[0].getTotalNum());

		// Clicking at the header offset picks the first data row. The view argument can be null
		// here.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent open = started();
		assertEquals(ContentTextActivity.class.getName(), open.getComponent().getClassName());
		// The mention opens the entry it belongs to, which is id 3, passed as the parcelable extra
		// "fragments".
		assertEquals("3", open.<PersonalMyFragmentEntity>getParcelableExtra("fragments").getFragmentID());

		// Opening the replies tab hides its badge and takes its count off the shared badge.
		tab(tabs, 1, "msg");
		// Opening the replies tab takes its single reply off the badge: 4 − 1 = 3.
		assertEquals(View.GONE, badge(tabs, 1).getVisibility());
		assertEquals("3", GlobleData.COUNTTEXTVIEW.getText().toString());
		// Opening the @ tab again takes nothing more off.
		tab(tabs, 0, "at");
		// The @ tab's count was already taken off, so opening it a second time must leave the
		// badge at 3.
		assertEquals("3", GlobleData.COUNTTEXTVIEW.getText().toString());
	}

	@Test
	public void j22AReplyToMeIsAnsweredWithItsReplyId() throws Exception {
		login("liuyang@example.com", "123456");
		MessageActivity2 tabs = open();
		final ListView list = tab(tabs, 1, "msg");
		waitFor(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("Tom", text(row, R.id.tv_username));
		assertEquals("好的，谢谢 @刘洋 ", text(row, R.id.tvItemContent));
		assertEquals("发票和报销单，部门经理签字后交财务。", text(row, R.id.tvItemSubContent));
		// Viewing the tab marks the reply read on the server.
		assertEquals("0", counts().getReplyNum());

		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// Tapping a row opens a popup, and its reply button opens the compose screen.
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.replayId).performClick();
		Intent reply = started();
		assertEquals(ReportContentActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals(20, reply.getIntExtra(Constant.CONTENT, 0));
		// The answer is attached both to entry 5 and to reply 3, which is the one being answered.
		assertEquals("5", reply.getStringExtra("fragmentID"));
		assertEquals("3", reply.getStringExtra("replayId"));
		ComposeTest.send(Robolectric.buildActivity(ReportContentActivity.class, reply).setup().get(), "收到");
		// The test logs in as the recipient and reads page 1 of their replies straight from the
		// stub, where the newest reply comes first.
		login("tom@example.com", "123456");
		JSONObject toTom = stub(UrlUtils.getRequestReply(1, prefs("token")), "Message.aspx").getJSONArray("data").getJSONObject(0);
		assertEquals("收到", toTom.getString("Content"));
	}

	@Test
	public void j23AConversationLoadsOlderSendsAndDeletes() throws Exception {
		login("wangfang@example.com", "123456");
		String wangfang = prefs("token");
		// These twenty letters fill one page. Together with the one seeded letter, they leave
		// exactly one older letter for load-more.
		for (int i = 1; i <= 20; i++) {
			HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("2", "消息" + i, prefs("token")), "Message.aspx");
		}
		login("lina@example.com", "123456");
		final ListView letters = tab(open(), 2, "private");
		waitFor(() -> rows(letters) == 2);
		assertEquals("王芳", text(row(letters, 0), R.id.msgTextUseNameId));
		assertEquals("张伟", text(row(letters, 1), R.id.msgTextUseNameId));
		letters.performItemClick(null, letters.getHeaderViewsCount(), 0);
		Intent intent = started();
		// The conversation is opened with the sender of the first row, whose user id is 3.
		assertEquals("3", intent.getStringExtra("useId"));

		ActivityController<MsgDetialActivity> controller = Robolectric.buildActivity(MsgDetialActivity.class, intent).setup();
		final Activity chat = controller.get();
		final ListView list = (ListView) chat.findViewById(R.id.msg_detail_listViewId);
		final View more = chat.findViewById(R.id.msgDetailLoadmoreId);
		// The first page holds the 20 newest letters with the newest at the bottom, so row 19 is
		// the last letter sent.
		waitFor(() -> rows(list) == 20);
		assertEquals("王芳", text(chat.getWindow().getDecorView(), R.id.topTextContentId));
		assertEquals("消息20", text(row(list, 19), R.id.msgDetailLeftContentId));
		more.performClick();
		// Load-more adds the single older letter at the top. Since nothing older remains, the
		// load-more view is then hidden.
		waitFor(() -> rows(list) == 21);
		assertEquals("李经理，新人入职手续已办好。", text(row(list, 0), R.id.msgDetailLeftContentId));
		assertEquals(View.GONE, more.getVisibility());
		// The timed refresh comes 30 s after the first page: the test takes its task and runs it when it likes.
		final TimerTask refresh = refreshTask(chat);

		// An empty message is not sent, and the refresh still brings the other side's letters.
		chat.findViewById(R.id.sendBtnId).performClick();
		// Empty text is refused before any request is made, so the send progress bar never shows.
		assertEquals(View.GONE, chat.findViewById(R.id.sendprogressbarId).getVisibility());
		// The other side sends using its own saved token. The captured refresh is then run on the
		// test thread to bring the letter in.
		HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("2", "还在吗", wangfang), "Message.aspx");
		refresh.run();
		waitFor(() -> "还在吗".equals(((MsgDetailEntity) list.getItemAtPosition(list.getCount() - 1)).getMessage()));

		((EditText) chat.findViewById(R.id.msgDetailEditId)).setText("收到，谢谢");
		chat.findViewById(R.id.sendBtnId).performClick();
		waitFor(() -> "收到，谢谢".equals(((MsgDetailEntity) list.getItemAtPosition(list.getCount() - 1)).getMessage()));
		// After the send the list holds 20 rows, not the 23 it had built up (21 + 1 received + 1
		// sent). The sent letter is last and the received one sits just before it.
		assertEquals(20, rows(list));
		View mine = row(list, 19);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.msgrightlayoutId).getVisibility());
		assertEquals("还在吗", text(row(list, 18), R.id.msgDetailLeftContentId));
		// The edit box is cleared after a successful send.
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.msgDetailEditId));

		// Tapping your own letter opens a popup whose ok button deletes it, which drops the list
		// from 20 rows to 19.
		mine.findViewById(R.id.msgrightlayoutId).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.okId).performClick();
		toast(R.string.deletesuccess);
		assertEquals(19, rows(list));
		controller.pause().stop().destroy();
	}

	@Test
	public void j24SystemNoticesAreListed() throws Exception {
		login("chenjie@example.com", "123456");
		final ListView list = tab(open(), 3, "system");
		waitFor(() -> rows(list) == 1);
		// The seeded system notice shows its time in this format.
		assertEquals("2024-03-01 08:00", text(row(list, 0), R.id.tv_time));
		assertTrue(text(row(list, 0), R.id.tvItemContent).startsWith("欢迎使用"));
	}

	@Test
	public void j23LettersRefreshStopsOnFailureAndEmptyPageAndATouchLoadsNothing() throws Exception {
		login("liuyang@example.com", "123456");
		// One letter from another account gives this user one conversation, and also the badge
		// that open() waits for.
		HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("5", "周五聚餐", prefs("token")), "Message.aspx");
		login("tom@example.com", "123456");
		MessageActivity2 tabs = open();
		final ListView letters = tab(tabs, 2, "private");
		waitFor(() -> rows(letters) == 1);
		Activity page = tabs.getLocalActivityManager().getActivity("private");
		// A touch on a filled list sends no request.
		touch(page);
		// The progress bar stays hidden because a filled list does not load again on touch.
		assertEquals(View.GONE, page.findViewById(R.id.progressbarId).getVisibility());

		final View spinner = letters.findViewById(R.id.xlistview_header_progressbar);
		// With the stub down, the pull shows the header spinner and then the network-error toast.
		// The stub is restarted in finally so that later tests have it even if an assertion fails.
		stopServer();
		try {
			pull(letters);
			assertEquals(View.VISIBLE, spinner.getVisibility());
			toast(R.string.webdataerror);
		} finally {
			startServer();
		}
		// After the failure the header spinner stops and the row already shown is kept.
		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertEquals(1, rows(letters));
		// The restarted stub holds the seed again, where Tom has no letters: the refresh brings an empty page.
		pull(letters);
		// An empty page clears the list and still stops the spinner.
		waitFor(() -> rows(letters) == 0);
		assertEquals(View.INVISIBLE, spinner.getVisibility());
	}

	@Test
	public void j23ALetterWithBracketsButNoEmoticonShowsItsText() throws Exception {
		// The emoticon table loads asynchronously, so the test waits until a known key is present.
		waitFor(() -> DataHelper.getInstance(app()).queryEmotionKey("expression_value_table").contains("[哈哈]"));
		EmotionUtil emotions = new EmotionUtil(DataHelper.getInstance(app()).queryEmotionKey("expression_value_table"),
				DataHelper.getInstance(app()), app(), true);
		TextView row = new TextView(app()); // a recycled row, still showing the letter it held
		row.setText("上一行的信");
		// "[周报]" is not an emoticon key, so the text must come through as it is and replace the
		// recycled view's earlier text entirely.
		emotions.setText2Emotion("[周报] 已发", null, 0, row, new HashMap<Integer, Spannable>());
		assertEquals("[周报] 已发", row.getText().toString());
	}

	@Test
	public void j23AConversationLoadsOlderAfterOfflineAndRefusedSendAndRefreshesAfterTheLastPage() throws Exception {
		login("liuyang@example.com", "123456");
		String liuyang = prefs("token");
		// Forty letters make two full pages of 20.
		for (int i = 1; i <= 40; i++) {
			HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("5", "第" + i + "条", liuyang), "Message.aspx");
		}
		login("tom@example.com", "123456");
		// The conversation is opened directly with the sender's user id and name as extras.
		Intent intent = new Intent(app(), MsgDetialActivity.class).putExtra("useId", "6").putExtra("useName", "刘洋");
		ActivityController<MsgDetialActivity> controller = Robolectric.buildActivity(MsgDetialActivity.class, intent).setup();
		final Activity chat = controller.get();
		final ListView list = (ListView) chat.findViewById(R.id.msg_detail_listViewId);
		final View more = chat.findViewById(R.id.msgDetailLoadmoreId);
		waitFor(() -> rows(list) == 20);

		// Offline, load more fetches nothing and takes no page: back online it brings the next 20.
		tapOffline(more);
		// Back online, the next click brings the older 20 letters, with the oldest at row 0. The
		// load-more view stays visible because that page was full.
		more.performClick();
		waitFor(() -> rows(list) == 40);
		assertEquals("第1条", text(row(list, 0), R.id.msgDetailLeftContentId));
		assertEquals(View.VISIBLE, more.getVisibility());
		// The next page is empty, so load-more hides itself.
		more.performClick();
		waitFor(() -> more.getVisibility() == View.GONE);

		// A message of blanks is refused: the bars stop and the next message goes.
		final EditText edit = (EditText) chat.findViewById(R.id.msgDetailEditId);
		edit.setText("   ");
		chat.findViewById(R.id.sendBtnId).performClick();
		// A message of blanks is refused, and the send progress bar must end up hidden again.
		waitFor(() -> chat.findViewById(R.id.sendprogressbarId).getVisibility() == View.GONE);
		edit.setText("收到");
		chat.findViewById(R.id.sendBtnId).performClick();
		waitFor(() -> "收到".equals(((MsgDetailEntity) list.getItemAtPosition(list.getCount() - 1)).getMessage()));

		// After the empty last page and the refused send, the timed refresh still brings new letters.
		final TimerTask refresh = refreshTask(chat);
		HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("5", "好的", liuyang), "Message.aspx");
		refresh.run();
		// The refresh works even after the empty last page and the refused send.
		waitFor(() -> "好的".equals(((MsgDetailEntity) list.getItemAtPosition(list.getCount() - 1)).getMessage()));
		controller.pause().stop().destroy();
	}

	@Test
	public void j23LettersLoadMoreAppendsThePageThatWasOffline() throws Exception {
		// Tom gets a letter from each of 21 more colleagues: two pages of conversations.
		JSONObject seed = seed();
		// The user at index 4 is the template. The toString round trip gives each new user its own
		// object.
		JSONObject tom = seed.getJSONArray("Users").getJSONObject(4);
		// Ids 7 to 27 add 21 senders who each write to user 5, which means 21 conversations: a
		// full page of 20 and one more.
		for (int i = 7; i <= 27; i++) {
			seed.getJSONArray("Users").put(new JSONObject(tom.toString()).put("UserID", "" + i).put("Email", i + "@example.com").put("UserName", "同事" + i));
			seed.getJSONArray("Messages").put(new JSONObject().put("MessageID", "" + i).put("SendUserID", "" + i).put("ReciveUserID", "5")
					.put("AddTime", "2024-03-08 10:" + i).put("Message", "你好"));
		}
		stopServer();
		// The stub restarts with the extended seed. The finally block puts the default stub back
		// afterwards.
		startServer(save(seed, "letters"));
		try {
			login("tom@example.com", "123456");
			final ListView letters = tab(open(), 2, "private");
			waitFor(() -> rows(letters) == 20);
			// The load-more view is taken as the parent of the footer's content view.
			View more = (View) letters.findViewById(R.id.xlistview_footer_content).getParent();
			// Offline, load more takes no page: back online it appends page 2 to page 1.
			tapOffline(more);
			more.performClick();
			waitFor(() -> rows(letters) == 21);
			// Conversations are newest first, so the last sender comes first and the first sender
			// is the one appended on page 2.
			assertEquals("同事27", text(row(letters, 0), R.id.msgTextUseNameId));
			assertEquals("同事7", text(row(letters, 20), R.id.msgTextUseNameId));
		} finally {
			stopServer();
			startServer();
		}
	}

	/** The progress bar of the tab page with the given tag. */
	private static View bar(MessageActivity2 tabs, String tag) {
		return tabs.getLocalActivityManager().getActivity(tag).findViewById(R.id.progressbarId);
	}

	@Test
	public void aTouchBesideALoadedListLoadsNothingAgain() throws Exception {
		// A letter keeps a count on the bar, whichever test has read the other tabs before.
		login("tom@example.com", "123456");
		// This letter gives the recipient an unread count, which open() needs before the badge
		// shows.
		HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("6", "在吗", prefs("token")), "Message.aspx");
		login("liuyang@example.com", "123456");
		MessageActivity2 tabs = open();
		String[] tags = {"at", "msg", "private", "system"};
		// Only the mention, reply and system tabs are checked here. The letters tab is skipped.
		for (int i : new int[] {0, 1, 3}) {
			tab(tabs, i, tags[i]);
			final View bar = bar(tabs, tags[i]);
			waitFor(() -> bar.getVisibility() == View.GONE);
			long t = SystemClock.uptimeMillis();
			// A synthetic ACTION_DOWN at (10, 10) goes straight to the page activity's
			// onTouchEvent, away from any row.
			tabs.getLocalActivityManager().getActivity(tags[i]).onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
			// The tag is used as the assertion message, so a failure names the tab that loaded
			// again.
			assertEquals(tags[i], View.GONE, bar.getVisibility());
		}
	}

	@Test
	public void emptyListsStopTheirIndicators() throws Exception {
		// Letters keep a count on the bar for Tom and 陈杰.
		login("wangfang@example.com", "123456");
		// One letter each to users 4 and 5 gives both accounts a badge that open() can wait for.
		for (String to : new String[] {"4", "5"}) {
			HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl(to, "在吗", prefs("token")), "Message.aspx");
		}
		// No one has named Tom with @: the page stops its progress bar, and a pull its header.
		login("tom@example.com", "123456");
		MessageActivity2 tabs = open();
		final ListView at = tab(tabs, 0, "at");
		final View bar = bar(tabs, "at");
		waitFor(() -> bar.getVisibility() == View.GONE);
		pull(at);
		final View header = at.findViewById(R.id.xlistview_header_progressbar);
		// The pull shows the header spinner first. The wait then requires the empty result to stop
		// it.
		assertEquals(View.VISIBLE, header.getVisibility());
		waitFor(() -> header.getVisibility() != View.VISIBLE);
		// No one has replied to 陈杰.
		login("chenjie@example.com", "123456");
		final MessageActivity2 his = open();
		tab(his, 1, "msg");
		// With no replies at all, the replies page must still hide its progress bar.
		waitFor(() -> bar(his, "msg").getVisibility() == View.GONE);
	}

	@Test
	public void aLoadMoreTriedOfflineLeavesNoPageOut() throws Exception {
		login("lina@example.com", "123456");
		// 21 replies to 王芳 that name her: 23 mentions and 23 replies, a full page and three more.
		for (int i = 1; i <= 21; i++) {
			HttpUtil.SendRequest(app(), UrlUtils.getReplyFragment(prefs("token"), "@王芳 第" + i + "条", "10", "false", "", ""), "Fragment.aspx");
		}
		login("wangfang@example.com", "123456");
		MessageActivity2 tabs = open();
		String[] tags = {"at", "msg"};
		for (int i = 0; i < tags.length; i++) {
			final ListView list = tab(tabs, i, tags[i]);
			// Each list first shows a full page of 20 out of the 23 items.
			waitFor(() -> rows(list) == 20);
			tapOffline(footer(list));
			footer(list).performClick();
			// Once the offline attempt has failed, the next click must bring the remaining 3
			// items: 20 + 3 = 23.
			waitFor(() -> rows(list) == 23);
		}
	}

	@Test
	public void recycledLetterAndReplyRowsDropTheEarlierAvatar() throws Exception {
		login("lina@example.com", "123456");
		// External storage is reported as mounted while the avatar rows are drawn.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String avatar = app().getString(R.string.weburl) + "avatars/2.png";
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		MsgEntity[] letters = { new MsgEntity(), new MsgEntity() };
		ReplayMSG[] replies = { new ReplayMSG(), new ReplayMSG() };
		for (int i = 0; i < 2; i++) {
			letters[i].setMessage("在吗");
			replies[i].setContent("好的");
			replies[i].setReplyItem("收到");
		}
		letters[0].setHeadPhoto(avatar);
		// The second letter has an empty avatar string, and the second reply has no avatar set at
		// all.
		letters[1].setHeadPhoto("");
		replies[0].setHeadPhoto(avatar);
		MsgAdapter letterRows = new MsgAdapter(page, new Handler(), ThreadPoolManager.getInstance(), new HashMap<Integer, Spannable>());
		letterRows.setMsgList(new ArrayList<MsgEntity>(Arrays.asList(letters)));
		// The row drawn for the letter with an avatar is used again for the letter without one,
		// and it must fall back to the default drawable.
		assertEquals(R.drawable.avatar, shown(recycled(letterRows, R.id.msgImgId), R.id.msgImgId));
		ReplayMSGAdapter replyRows = new ReplayMSGAdapter(page, null, new Handler(), new HashMap<Integer, Spannable>());
		replyRows.setReplayMsg(Arrays.asList(replies));
		assertEquals(R.drawable.avatar, shown(recycled(replyRows, R.id.iv_user), R.id.iv_user));
	}

	@Test
	public void j23TwoDeletesAtOnceEachRemoveTheirOwnLetter() throws Exception {
		login("chenjie@example.com", "123456");
		for (String text : new String[] { "甲", "乙", "丙" }) {
			// Three letters go from this account to user 5, so all of them are its own and can be
			// deleted.
			HttpUtil.SendRequest(app(), UrlUtils.getMsgSendJsonUrl("5", text, prefs("token")), "Message.aspx");
		}
		ActivityController<MsgDetialActivity> controller = Robolectric.buildActivity(MsgDetialActivity.class, new Intent().putExtra("useId", "5")).setup();
		Activity chat = controller.get();
		final ListView list = (ListView) chat.findViewById(R.id.msg_detail_listViewId);
		waitFor(() -> rows(list) == 3);
		// Both row views are captured before either delete, so the second click acts on a row
		// drawn before the first deletion.
		View first = row(list, 0), second = row(list, 1);
		// the first answer has taken its letter out before the second one comes
		for (View mine : new View[] { first, second }) {
			mine.findViewById(R.id.msgrightlayoutId).performClick();
			shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.okId).performClick();
			// The half-second pause lets the first delete's answer arrive before the second delete
			// is sent.
			Thread.sleep(500);
		}
		waitFor(() -> rows(list) == 1);
		// Only the third letter is left, which shows that each delete removed its own letter.
		assertEquals("丙", ((MsgDetailEntity) list.getItemAtPosition(list.getHeaderViewsCount())).getMessage());

		// a letter without an id offers no delete, whatever its row offered before
		((MsgDetailEntity) list.getItemAtPosition(list.getHeaderViewsCount())).setMessageId("");
		// Passing the first row as convertView reuses the view that had a delete handler before.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), first, list);
		// performClick returns false when no click listener is set, so a letter without an id must
		// offer no delete.
		assertFalse(row.findViewById(R.id.msgrightlayoutId).performClick());
		controller.pause().stop().destroy();
	}
}
