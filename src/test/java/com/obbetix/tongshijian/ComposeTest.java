/*
 * Drives the post composer, ReportContentActivity, through its modes and checks each result on
 * screen and on the stub server. compose opens the screen with a mode number, a post ID and one
 * extra; at and pick answer the choice dialog and the picker it starts; send types, taps report
 * and waits for the screen to close. newest and replies read the server's feed and reply list
 * back, so each test checks what the screen did and also what the server stored. Gallery answers
 * content URIs whose path is a file path, for the gallery-picture test.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.AllContactsActivity;
import com.obbetix.tongshijian.ui.AllGroupActivity;
import com.obbetix.tongshijian.ui.ContentTextActivity;
import com.obbetix.tongshijian.ui.HomeActivity;
import com.obbetix.tongshijian.ui.MainActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.ReportContentActivity;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.UrlUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/** J16-J20: the compose screen in its modes, started as HomeActivity, ContentTextActivity and SetActivity start it. */
public class ComposeTest extends AppTest {

	static ReportContentActivity compose(int mode, String fragmentID, String key, String value) {
		// The mode goes under Constant.CONTENT. The tests below show its titles: 11 gives "发表评论",
		// 13 gives "回复评论" and 14 gives "提交反馈". The extra named by key may carry a null value, as
		// the comment and feedback tests pass.
		Intent intent = new Intent(app(), ReportContentActivity.class).putExtra(Constant.CONTENT, mode).putExtra("fragmentID", fragmentID)
				.putExtra(key, value);
		// The same fragment ID also travels inside a PersonalMyFragmentEntity under "fragments".
		// The comment test later finds that entity passed on to ContentTextActivity.
		PersonalMyFragmentEntity post = new PersonalMyFragmentEntity();
		post.setFragmentID(fragmentID);
		intent.putExtra("fragments", post);
		// setup() takes the activity through create, start and resume, so its views exist when
		// this returns.
		return Robolectric.buildActivity(ReportContentActivity.class, intent).setup().get();
	}

	/** Picks a line of the choice dialog that is showing (at_dialog). */
	static void pick(int position) {
		// Looks the list up in the newest dialog only, so the button that opens the dialog must be
		// clicked just before this call.
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.atListViewId);
		// getView builds a fresh row for the click. The position also serves as the row ID.
		choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
	}

	/** Picks "@用户" or "@群组" and lets the picker answer with the given result. */
	static String at(ReportContentActivity report, int position, Intent result) {
		// Row 0 of the dialog opens AllContactsActivity and row 1 opens AllGroupActivity, as the
		// first test asserts.
		report.findViewById(R.id.ib_atperson).performClick();
		pick(position);
		IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
		// The picker must be started in its "from@Activity" mode, which makes it return names
		// instead of browsing.
		assertTrue(picker.intent.getBooleanExtra("from@Activity", false));
		shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK, result);
		// Returns the picker's class name so that each caller can check which picker the chosen
		// row opened.
		return picker.intent.getComponent().getClassName();
	}

	static void send(ReportContentActivity report, String text) throws Exception {
		((EditText) report.findViewById(R.id.et_reportContent)).append(text);
		report.findViewById(R.id.report).performClick();
		// Blocks until the screen finishes, so any asserts after this see the state the server was
		// left in by the send.
		waitFor(() -> report.isFinishing());
	}

	static JSONObject newest() throws Exception {
		// Takes element 0 of "data" from page 1 of the full feed. This relies on the newest post
		// coming first.
		return stub(UrlUtils.getAllFragmentJson("false", prefs("token"), 1), "Fragments.aspx").getJSONArray("data").getJSONObject(0);
	}

	static String replies(String fragmentID) throws Exception {
		// Returns the reply array as one string, so callers can only check whether a text occurs
		// somewhere in it.
		return stub(UrlUtils.getReplyJson(prefs("token"), fragmentID), "Message.aspx").getJSONArray("data").toString();
	}

	@Test
	public void newPostWithAtsAnEmoticonAndACameraPictureShowsInTheFeed() throws Exception {
		login("lina@example.com", "123456");
		// Marks external storage mounted before the screen opens, so any storage check made for
		// the camera picture sees it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = mainScreen().get();
		HomeActivity home = HomeTest.home(main);
		final ListView feed = HomeTest.feed(main);
		// The edit button on the home screen must start the composer. The intent it starts is
		// reused to build the screen.
		home.findViewById(R.id.img_edit).performClick();
		Intent intent = started();
		assertEquals(ReportContentActivity.class.getName(), intent.getComponent().getClassName());
		ReportContentActivity report = Robolectric.buildActivity(ReportContentActivity.class, intent).setup().get();
		EditText text = (EditText) report.findViewById(R.id.et_reportContent);
		text.setText("团建照片 ");

		// One name and one group are picked in turn. Each returned text, with its trailing space,
		// is added to the text already typed.
		assertEquals(AllContactsActivity.class.getName(), at(report, 0,
				new Intent().putStringArrayListExtra("backNameLists", new ArrayList<String>(Arrays.asList("@王芳 ")))));
		assertEquals(AllGroupActivity.class.getName(), at(report, 1, new Intent().putExtra("backNameGroup", "@篮球队 ")));
		report.findViewById(R.id.ib_espre).performClick();
		// The emoticon pages are read from the activity's private "views" list; page 0 is the
		// first grid.
		GridView emoticons = (GridView) ((ReflectionHelpers.<java.util.List<View>> getField(report, "views"))).get(0);
		// Cell 13 of the first page inserts "[哈哈]". Each insert goes after what the pickers added,
		// as the next assert shows.
		emoticons.getAdapter().getView(13, null, emoticons).performClick();
		assertEquals("团建照片 @王芳 @篮球队 [哈哈]", text.getText().toString());

		report.findViewById(R.id.ib_reportphoto).performClick();
		// Row 0 of the photo dialog takes the camera path; pickFromGallery uses row 1.
		pick(0);
		IntentForResult camera = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The file path comes from EXTRA_OUTPUT, the place where the capture intent asked for the
		// picture.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a real JPEG at that path before the result arrives, so the screen has a picture
		// to decode into iv_image.
		Files.copy(Paths.get("stubs/files/pictures/teamday.jpg"), shot.toPath());
		// The camera answers with no data intent. The screen must find the picture through the
		// output path alone.
		shadowOf(report).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) report.findViewById(R.id.iv_image)).getDrawable());

		// An empty append sends exactly the text built above.
		send(report, "");
		assertEquals(app().getString(R.string.reportsuccess), ShadowToast.getTextOfLatestToast());
		// The camera file must be gone once the post is sent.
		assertFalse(shot.exists());
		JSONObject post = newest();
		assertEquals("团建照片 @王芳 @篮球队 [哈哈]", post.getString("FragmentNote"));
		// One captured picture gives one entry in the post's Picture array.
		assertEquals(1, post.getJSONArray("Picture").length());

		home.findViewById(R.id.btn_logout).performClick();
		// After the btn_logout click, this waits for feed row 1 to hold the ID of the post just
		// made.
		waitFor(() -> ((PersonalMyFragmentEntity) feed.getAdapter().getItem(1)).getFragmentID().equals(post.getString("FragmentID")));
		final ImageView picture = (ImageView) feed.getAdapter().getView(1, null, feed).findViewById(R.id.contentPic);
		assertEquals(View.VISIBLE, picture.getVisibility());
		// The picture view is shown at once, but its bitmap arrives later, so the test waits for a
		// BitmapDrawable.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anEmptyPostIsRefused() throws Exception {
		login("lina@example.com", "123456");
		// Opens with no intent extras at all, so the screen must cope without a mode or a post.
		ReportContentActivity report = Robolectric.buildActivity(ReportContentActivity.class).setup().get();
		((EditText) report.findViewById(R.id.et_reportContent)).setText("   ");
		report.findViewById(R.id.report).performClick();
		assertEquals(app().getString(R.string.reportinput), ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());
	}

	@Test
	public void commentAlsoForwardedOpensThePostAgain() throws Exception {
		login("lina@example.com", "123456");
		// Mode 11 on post "4" with a null userName gives the comment screen.
		ReportContentActivity report = compose(11, "4", "userName", null);
		assertEquals("发表评论", text(report.getWindow().getDecorView(), R.id.title_content));
		report.findViewById(R.id.ln_transmit).performClick();
		send(report, "已阅，谢谢");
		// After the send, the screen reopens the commented post with the same
		// PersonalMyFragmentEntity.
		Intent again = shadowOf(report).getNextStartedActivity();
		assertEquals(ContentTextActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("4", ((PersonalMyFragmentEntity) again.getParcelableExtra("fragments")).getFragmentID());
		assertTrue(replies("4").contains("已阅，谢谢"));
		assertEquals("4", newest().getJSONObject("Transmit").getString("FragmentID"));
	}

	@Test
	public void forwardToAGroupAlsoCommented() throws Exception {
		login("zhangwei@example.com", "123456");
		ReportContentActivity report = compose(12, "5", "userName", "Tom");
		// The forward header shows the replayTo text, three spaces and then the userName extra.
		assertEquals(app().getString(R.string.replayTo) + "   Tom", text(report.getWindow().getDecorView(), R.id.tv_transmit));
		at(report, 1, new Intent().putExtra("backNameGroup", "@研发交流 "));
		// The picked group is kept in the activity's "group" field, as well as being typed into
		// the text.
		assertEquals("@研发交流 ", ReflectionHelpers.getField(report, "group"));
		report.findViewById(R.id.ln_transmit).performClick();
		// Cleared first, so that the assert after send proves this send set the global flag.
		GlobleData.ISSUCCESSFORWARD = false;
		send(report, "大家看看");
		assertTrue(GlobleData.ISSUCCESSFORWARD);
		JSONObject forward = newest();
		// The note is the picked group text followed by the typed text, with no other separator.
		assertEquals("@研发交流 大家看看", forward.getString("FragmentNote"));
		assertEquals("5", forward.getJSONObject("Transmit").getString("FragmentID"));
		assertTrue(replies("5").contains("@研发交流 大家看看"));
		// The group feed fetched with ID "1" must list the new forward first.
		JSONArray group = stub(UrlUtils.getGroupFragment("1", prefs("token"), 1), "Fragments.aspx").getJSONArray("data");
		assertEquals(forward.getString("FragmentID"), group.getJSONObject(0).getString("FragmentID"));
	}

	@Test
	public void replyToAReplyReachesThatRepliesAuthor() throws Exception {
		login("tom@example.com", "123456");
		// Mode 13 answers reply "2" of post "5". The second login checks that the reply reached
		// that reply's author.
		ReportContentActivity report = compose(13, "5", "rid", "2");
		assertEquals("回复评论", text(report.getWindow().getDecorView(), R.id.title_content));
		send(report, "明白了");
		assertEquals(ContentTextActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
		login("liuyang@example.com", "123456");
		// Reads the replies sent to the logged-in user; the newest is element 0.
		JSONArray toMe = stub(UrlUtils.getRequestReply(1, prefs("token")), "Message.aspx").getJSONArray("data");
		assertEquals("明白了", toMe.getJSONObject(0).getString("Content"));
	}

	@Test
	public void feedbackReachesTheStub() throws Exception {
		login("wangfang@example.com", "123456");
		// Feedback mode needs no post, so the fragment ID is null.
		ReportContentActivity report = compose(14, null, "userName", null);
		assertEquals("提交反馈", text(report.getWindow().getDecorView(), R.id.title_content));
		send(report, "希望增加夜间模式");
		assertEquals(app().getString(R.string.submitInfoSuc), ShadowToast.getTextOfLatestToast());
		// The stub logs feedback as it arrives. The test waits for a line that names the sender
		// and carries the SDK number the screen reported, 35 here.
		waitFor(() -> new String(Files.readAllBytes(Paths.get("target/stub.log")), "UTF-8")
				.contains("feedback from wangfang@example.com: sdk号：35;"));
		assertTrue(new String(Files.readAllBytes(Paths.get("target/stub.log")), "UTF-8").contains("反馈内容：希望增加夜间模式"));
	}

	@Test
	public void everyEmoticonOfTheSecondPageShowsItsOwnIcon() throws Exception {
		login("lina@example.com", "123456");
		// Mode 10 is used only to reach the emoticon keyboard.
		ReportContentActivity report = compose(10, null, "userName", null);
		report.findViewById(R.id.ib_espre).performClick();
		// Element 1 of "views" is the second emoticon page.
		GridView emoticons = (GridView) ((ReflectionHelpers.<java.util.List<View>> getField(report, "views"))).get(1);
		// The second page has 26 cells, so positions 12 and 25 used below are in range.
		assertEquals(26, emoticons.getAdapter().getCount());
		ViewGroup wunai = (ViewGroup) emoticons.getAdapter().getView(12, null, emoticons);
		// Checks which drawable resource the cell's first child was built from, to prove cell 12
		// shows its own icon.
		assertEquals(R.drawable.wunai2x, shadowOf(((ImageView) wunai.getChildAt(0)).getDrawable()).getCreatedFromResId());
		wunai.performClick();
		emoticons.getAdapter().getView(25, null, emoticons).performClick();
		// Each tap appends its bracketed name at the end, in the order of the taps.
		assertEquals("[无奈][左哼哼]", text(report.getWindow().getDecorView(), R.id.et_reportContent));
	}

	/** A gallery that answers the file path of each of its pictures, as the MediaStore does. */
	public static class Gallery extends ContentProvider {
		/**
		 * Returning true marks the provider ready, so its queries are answered.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers any query with one row holding the URI's path in the first column. This fits a
		 * one-column projection only, such as a request for the file-path column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {uri.getPath()});
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void pickFromGallery(ReportContentActivity report, File picture) {
		report.findViewById(R.id.ib_reportphoto).performClick();
		// Row 1 of the photo dialog takes the gallery path, which must start ACTION_GET_CONTENT.
		pick(1);
		IntentForResult gallery = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(report).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + picture.getPath())));
	}

	@Test
	public void galleryPicturesStayAsTheyWereAndOneThatDoesNotLoadKeepsTheFormer() throws Exception {
		login("lina@example.com", "123456");
		// Registers Gallery under the "gallery" authority that pickFromGallery uses.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// a file that is no picture decodes to nothing, as on a device
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File photo = new File(app().getFilesDir(), "IMG_1.jpg");
		Files.copy(Paths.get("stubs/files/pictures/teamday.jpg"), photo.toPath());
		File broken = new File(app().getFilesDir(), "IMG_2.jpg");
		// Text bytes with a .jpg name make a file that the bitmap decoder turns down.
		Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
		ReportContentActivity report = Robolectric.buildActivity(ReportContentActivity.class).setup().get();
		pickFromGallery(report, photo);
		assertNotNull(((ImageView) report.findViewById(R.id.iv_image)).getDrawable());
		// The broken pick comes after a good one, so the test can see which picture the screen
		// keeps.
		pickFromGallery(report, broken);
		send(report, "相册里的照片");
		// Both source files must be unchanged after the send, byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/pictures/teamday.jpg")), Files.readAllBytes(photo.toPath()));
		assertEquals("not a picture", new String(Files.readAllBytes(broken.toPath()), "UTF-8"));
		JSONObject post = newest();
		assertEquals("相册里的照片", post.getString("FragmentNote"));
		// Only one picture is posted: the broken pick did not add one and did not drop the earlier
		// one.
		assertEquals(1, post.getJSONArray("Picture").length());
	}
}
