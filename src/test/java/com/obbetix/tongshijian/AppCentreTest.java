/*
 * Tests the document, question and photo centres opened from the app centre's tiles, against a
 * server seeded with 20 extra documents and 17 extra photo posts. List counts read as header,
 * rows, footer: 1 + 20 + 1 is a first page of 20 between the search header and the load-more
 * footer. The photo grid's first page holds 15. The tests page by footer click and by pull up and
 * retry after failed loads. They also check that touches during a load ask for nothing twice, that
 * destroyed centres leave GlobleData.multyActivitys, and that a recycled answer row drops its old
 * avatar.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbetix.tongshijian.adapter.QuesttionAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.AllContactInfoSearchActivity;
import com.obbetix.tongshijian.ui.AnswersActivity;
import com.obbetix.tongshijian.ui.AppCenterActivity;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.PhotoCenterActivity;
import com.obbetix.tongshijian.ui.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** J36 document and Q&A centres, J37 photo centre, opened from the app centre's tiles. */
public class AppCentreTest extends AppTest {

	/** The seed plus 20 documents and 17 photo posts, so that both lists have a second page. */
	@BeforeClass
	public static void startServer() throws Exception {
		// The default seed's Fragments array gains documents with ids 101 to 120 from user 4 and
		// photo posts with ids 201 to 217 from user 3.
		JSONObject seed = seed();
		JSONArray posts = seed.getJSONArray("Fragments");
		for (int i = 1; i <= 20; i++) {
			posts.put(new JSONObject().put("FragmentID", "" + (100 + i)).put("UserID", "4").put("Time", "2024-02-01 09:00")
					.put("FragmentNote", "资料 " + i).put("Document", "docs/handbook.pdf").put("DocumentShowPic", "docs/handbook_preview.png"));
			// Photo posts stop at 17, enough to fill the grid's first page of 15, leave a second
			// page and then run out.
			if (i <= 17) {
				posts.put(new JSONObject().put("FragmentID", "" + (200 + i)).put("UserID", "3").put("Time", "2024-02-01 10:00")
						.put("FragmentNote", "照片 " + i).put("Picture", "pictures/teamday.jpg"));
			}
		}
		// This static method hides AppTest's startServer(), so JUnit runs only this one. The
		// unqualified startServer() calls later in this class also restart the server with the
		// same centre seed.
		startServer(save(seed, "centre"));
	}

	/** Logs in, taps a tile of the app centre and starts the screen it asks for. */
	private static <T extends Activity> T openTile(int tile, Class<T> screen) throws Exception {
		// login logs out first, so one test can open tiles more than once, as
		// aFailedNextPageIsAskedForAgain does.
		login("lina@example.com", "123456");
		AppCenterActivity centre = Robolectric.buildActivity(AppCenterActivity.class).setup().get();
		centre.findViewById(tile).performClick();
		Intent intent = shadowOf(centre).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static PersonalMyFragmentEntity opened(Activity from, String kind) {
		Intent open = shadowOf(from).getNextStartedActivity();
		assertEquals(ContentTextActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(kind, open.getStringExtra("intent"));
		// Each centre opens a post in ContentTextActivity, naming its source in the intent extra
		// and passing the post as the fragments parcelable.
		return open.getParcelableExtra("fragments");
	}

	@Test
	public void documentCentrePagesSearchesAndOpensADocument() throws Exception {
		AnswersActivity docs = openTile(R.id.documentImgId, AnswersActivity.class);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.documentcenter),
				text(docs.getWindow().getDecorView(), R.id.topTextContentId));
		final ListView list = (ListView) docs.findViewById(R.id.defAnsListViewId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 20 + 1);
		// Position 0 is the header row, so the first post is at 1.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("新版员工手册已上传，请大家查阅。", text(first, R.id.answerTextContentId));
		assertEquals(View.VISIBLE, first.findViewById(R.id.documentImgId).getVisibility());

		// Position 21 is the footer after 20 posts; clicking it fetches the next page, which here
		// holds a single document, 资料 1, shown last.
		list.getAdapter().getView(21, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 + 21 + 1);
		assertEquals("资料 1", text(list.getAdapter().getView(21, null, list), R.id.answerTextContentId));
		list.performItemClick(first, 1, 1);
		assertEquals("4", opened(docs, "document").getFragmentID());

		// The header's search entry opens the search screen with type 1, where a search for 手册
		// started from cancelBtnId finds only document 4.
		list.getAdapter().getView(0, null, list).findViewById(R.id.answertAutoId).performClick();
		Intent search = shadowOf(docs).getNextStartedActivity();
		assertEquals(1, search.getIntExtra("type", 0));
		AllContactInfoSearchActivity find = Robolectric.buildActivity(AllContactInfoSearchActivity.class, search).setup().get();
		((EditText) find.findViewById(R.id.allcontactAutoId)).setText("手册");
		find.findViewById(R.id.cancelBtnId).performClick();
		final ListView found = (ListView) find.findViewById(R.id.searchListViewId);
		waitFor(() -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		Intent open = shadowOf(find).getNextStartedActivity();
		assertEquals("4", ((PersonalMyFragmentEntity) open.getParcelableExtra("fragments")).getFragmentID());
	}

	@Test
	public void questionCentreListsTheQuestions() throws Exception {
		AnswersActivity answers = openTile(R.id.answerImgId, AnswersActivity.class);
		final ListView list = (ListView) answers.findViewById(R.id.defAnsListViewId);
		// The question centre lists two questions between header and footer; position 2, the
		// second, is post 5.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 2 + 1);
		assertEquals("年假怎么申请？需要提前几天？", text(list.getAdapter().getView(1, null, list), R.id.answerTextContentId));
		list.performItemClick(null, 2, 2);
		assertEquals("5", opened(answers, "answers").getFragmentID());
	}

	/** A finger drags the grid up by 80 px and lets go. */
	private static void pullUp(View view) {
		// All events share one timestamp; y falls from 300 to 220, an 80 px upward drag, moving
		// twice before the release at the last point.
		long now = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		int[] ys = {300, 280, 220, 220};
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], 100, ys[i], 0));
		}
	}

	@Test
	public void photoCentreShowsThumbnailsPullsTheNextPageAndOpensAPost() throws Exception {
		// Thumbnails are written to external storage, which must read as mounted before the screen
		// opens; the directory named by contenttemp must then hold files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoCenterActivity photos = openTile(R.id.photoImgId, PhotoCenterActivity.class);
		final GridView grid = (GridView) photos.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 15 && grid.getChildCount() > 0);
		waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.griditem_picId)).getDrawable() != null);
		File cache = new File(Environment.getExternalStorageDirectory()
				+ RuntimeEnvironment.getApplication().getString(R.string.contenttemp));
		assertTrue(cache.list().length > 0);

		View pull = photos.findViewById(R.id.pull_refresh_grid);
		// Showing position 14, the last of 15, is what isReadyForPullUp needs before a drag counts
		// as a pull up.
		grid.setSelection(14);
		waitFor(() -> grid.getLastVisiblePosition() == 14);
		pullUp(pull);
		// The second page brings the grid to 18; after scrolling to 17, another pull gets the
		// no-more-photos toast.
		waitFor(() -> grid.getAdapter().getCount() == 17 + 1);
		grid.setSelection(17);
		waitFor(() -> grid.getLastVisiblePosition() == 17);
		pullUp(pull);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noMorePhotos), ShadowToast.getTextOfLatestToast());

		grid.performItemClick(null, 0, 0);
		// Position 0 is the seed's photo post with id 3.
		assertEquals("3", opened(photos, "photocenter").getFragmentID());
	}

	/** Waits until the count holds, then checks that no late answer changes it. */
	private static void settles(Callable<Integer> count, int expected) throws Exception {
		// After the count first matches, the 500 ms sleep lets a late reply arrive, the
		// always-true waitFor idles the looper once to apply it, and the count is read again.
		waitFor(() -> count.call() == expected);
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(expected, (int) count.call());
	}

	@Test
	public void touchesDuringTheFirstLoadAskForNoSecondCopy() throws Exception {
		AnswersActivity docs = openTile(R.id.documentImgId, AnswersActivity.class);
		// A touch on the screen during the first load must not fetch the page again, which would
		// push the count past 1 + 20 + 1.
		touch(docs);
		final ListView list = (ListView) docs.findViewById(R.id.defAnsListViewId);
		settles(() -> list.getAdapter() == null ? 0 : list.getAdapter().getCount(), 1 + 20 + 1);

		// the photo centre's first page fails; touches then retry it once
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the server down the photo centre's first load fails and shows reclickLoadingId;
		// after the restart one touch retries it and the grid settles at 15.
		stopServer();
		final PhotoCenterActivity photos = Robolectric.buildActivity(PhotoCenterActivity.class).setup().get();
		waitFor(() -> photos.findViewById(R.id.reclickLoadingId).isShown());
		startServer();
		touch(photos);
		final GridView grid = (GridView) photos.findViewById(R.id.gridview);
		settles(() -> grid.getAdapter() == null ? 0 : grid.getAdapter().getCount(), 15);
	}

	@Test
	public void aFailedNextPageIsAskedForAgain() throws Exception {
		AnswersActivity docs = openTile(R.id.documentImgId, AnswersActivity.class);
		final ListView list = (ListView) docs.findViewById(R.id.defAnsListViewId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 20 + 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoCenterActivity photos = openTile(R.id.photoImgId, PhotoCenterActivity.class);
		final GridView grid = (GridView) photos.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 15);
		View pull = photos.findViewById(R.id.pull_refresh_grid);
		grid.setSelection(14);
		waitFor(() -> grid.getLastVisiblePosition() == 14);

		// With the server down both the footer click and the pull up end in the web-data error
		// toast; after the restart the same gestures must still fetch their pages.
		stopServer();
		list.getAdapter().getView(21, null, list).performClick();
		toast(R.string.webdataerror);
		pullUp(pull);
		toast(R.string.webdataerror);
		startServer();
		list.getAdapter().getView(21, null, list).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1 + 21 + 1);
		assertEquals("资料 1", text(list.getAdapter().getView(21, null, list), R.id.answerTextContentId));
		pullUp(pull);
		waitFor(() -> grid.getAdapter().getCount() == 17 + 1);
	}

	@Test
	public void closedCentresLeaveTheGlobalList() throws Exception {
		for (Class<? extends Activity> screen : java.util.Arrays.asList(AnswersActivity.class, PhotoCenterActivity.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			// The controller drives pause, stop and destroy after finish, and the screen must be
			// gone from the list once they have run.
			controller.get().finish();
			controller.pause().stop().destroy();
			assertFalse(GlobleData.multyActivitys.contains(controller.get()));
		}
	}

	@Test
	public void recycledAnswerRowDropsTheEarlierAvatar() throws Exception {
		String web = RuntimeEnvironment.getApplication().getString(R.string.weburl);
		QuesttionAdapter answers = new QuesttionAdapter(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(), false);
		answers.setQuestList(Arrays.asList(entry("甲", web + "avatars/1.png", null), entry("乙", null, null)));
		// Entry 0 has an avatar under the weburl address and entry 1 none; rebound to entry 1, the
		// row must show the default avatar, not entry 0's image.
		assertEquals(R.drawable.avatar, shown(recycled(answers, R.id.answerImgId), R.id.answerImgId));
	}
}
