/*
 * Drives the address book, its search screen, the contact card and the @user picker, with contacts
 * loaded from the stub server. Before each test the contact lists cached in GlobleData are cleared
 * and the user logs in, so every screen loads fresh unless a test fills the cache itself. The
 * tests check the pinyin order and letter headers, the jump from the letter bar, search leading to
 * a contact card, the intents each field of the card fires, and the names the picker hands back.
 * The picker tests also check that ticks follow names, not row positions, when the list changes.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.AllContactEntitiy;
import com.obbetix.tongshijian.ui.AllContactInfoActivity;
import com.obbetix.tongshijian.ui.AllContactInfoSearchActivity;
import com.obbetix.tongshijian.ui.AllContactsActivity;
import com.obbetix.tongshijian.ui.MsgDetialActivity;
import com.obbetix.tongshijian.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** J25-J27: address book, search, contact card, @user picker. */
@Config(qualifiers = "w320dp-h300dp")
public class ContactsTest extends AppTest {

	@Before
	public void fresh() throws Exception {
		// These static lists outlive an activity, so a list or ticks left over from one test would
		// show up in the next.
		GlobleData.LOADCONTACTLISTS = null;
		GlobleData.NAMELISTS = null;
		GlobleData.ISCHECKEDMAP = null;
		login("lina@example.com", "123456");
	}

	private static String name(ListView list, int position) {
		// Rows are AllContactEntitiy objects, so the name is read from the adapter item and not
		// from the drawn view.
		return ((AllContactEntitiy) list.getAdapter().getItem(position)).getUserName();
	}

	@Test
	public void addressBookGroupsByPinyinJumpsToALetterAndSearches() throws Exception {
		Activity book = Robolectric.buildActivity(AllContactsActivity.class).setup().get();
		final ListView list = (ListView) book.findViewById(R.id.allContactListViewId);
		// Loading is asynchronous: 7 rows are the search header plus the six stub contacts.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
		// header, then 陈杰 C, 李娜 L, 刘洋, Tom T, 王芳 W, 张伟 Z
		assertEquals("陈杰", name(list, 1));
		assertEquals("刘洋", name(list, 3));
		assertEquals("张伟", name(list, 6));
		// Row 4, Tom, is the first name under T, so it shows the letter. Row 3, 刘洋, shares L with
		// 李娜 above it, so its letter is hidden.
		View row = list.getAdapter().getView(4, null, list);
		assertEquals("T", text(row, R.id.alpha));
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.alpha).getVisibility());

		// the letter bar: a touch on "L" (13th of #, A..Z) brings 李娜 to the top, not the row above
		View bar = book.findViewById(R.id.MyLetterListView01);
		// The bar has 27 equal slots, # then A to Z, and L is slot 12. Its middle sits at 12.5/27
		// of the height, so a 270-pixel bar is touched at y = 125.
		float y = bar.getHeight() * 12.5f / 27;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		// Position 2 is 李娜's row, since row 0 is the header and row 1 is 陈杰.
		waitFor(() -> list.getFirstVisiblePosition() == 2);

		// After the refresh button, the list must hold the same 7 rows.
		book.findViewById(R.id.imgBtnFunction2Id).performClick();
		waitFor(() -> book.findViewById(R.id.showprogressbarId).getVisibility() == View.GONE);
		assertEquals(7, list.getAdapter().getCount());

		// The search field lives in header row 0. Clicking it opens the search screen with type 2.
		list.getAdapter().getView(0, null, list).findViewById(R.id.allcontactAutoId).performClick();
		Intent search = shadowOf(book).getNextStartedActivity();
		assertEquals(AllContactInfoSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(2, search.getIntExtra("type", 0));
		Activity find = Robolectric.buildActivity(AllContactInfoSearchActivity.class, search).setup().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel), text(find.getWindow().getDecorView(), R.id.cancelBtnId));
		((AutoCompleteTextView) find.findViewById(R.id.allcontactAutoId)).setText("王芳");
		Intent card = shadowOf(find).getNextStartedActivity();
		assertEquals(AllContactInfoActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("3", card.getStringExtra("userId"));
		assertEquals("王芳", card.getStringExtra("userName"));
	}

	@Test
	public void contactCardShowsTheFieldsAndFiresItsIntents() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The card opens with a ready SIM, as it would on a phone that can call and text.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), AllContactInfoActivity.class)
				.putExtra("userId", "1").putExtra("userName", "张伟").putExtra("token", prefs("token"));
		final Activity card = Robolectric.buildActivity(AllContactInfoActivity.class, open).setup().get();
		final View root = card.getWindow().getDecorView();
		// The card loads its data after it opens, so the test waits for the name before reading
		// the other fields.
		waitFor(() -> "张伟".equals(text(root, R.id.contactUserNameId)));
		assertEquals("软件工程师", text(root, R.id.contactPositionId));
		assertEquals("320", text(root, R.id.contactScoreId));
		assertEquals("男", text(root, R.id.contactSexId));
		assertEquals("1986-04-12", text(root, R.id.contactBirthdayId));
		assertTrue(text(root, R.id.contacPhoneId).endsWith("13800000001"));

		card.findViewById(R.id.contactSendselBtnId).performClick();
		Intent next = shadowOf(card).getNextStartedActivity();
		assertEquals(MsgDetialActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("useId"));
		card.findViewById(R.id.contactuserlayout1Id).performClick();
		// The user row and the chat button both carry the same "useId" extra.
		assertEquals("1", shadowOf(card).getNextStartedActivity().getStringExtra("useId"));
		card.findViewById(R.id.contactSendsmsBtnId).performClick();
		next = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, next.getAction());
		assertEquals("smsto:13800000001", next.getDataString());
		card.findViewById(R.id.contactAddAddrBtnId).performClick();
		next = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, next.getAction());
		assertEquals("张伟", next.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// The office number goes to the new contact as its secondary phone.
		assertEquals("010-60000001", next.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));

		tapLink(card, R.id.contactEmailId);
		next = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, next.getAction());
		// The mail link opens a chooser, with the mailto intent wrapped in EXTRA_INTENT.
		assertEquals("mailto:zhangwei@example.com", ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		tapLink(card, R.id.contacPhoneId);
		next = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, next.getAction());
		assertEquals("tel:13800000001", next.getDataString());
		// the office number has a dash, so it is no number to call
		tapLink(card, R.id.officeId);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errornum), ShadowToast.getTextOfLatestToast());
	}

	private static void tapLink(Activity activity, int id) {
		// Runs the first ClickableSpan of the view's text, as a tap on that link would. The text
		// must be Spanned and hold at least one span.
		TextView view = (TextView) activity.findViewById(id);
		Spanned text = (Spanned) view.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
	}

	@Test
	public void atPickerReturnsTheTickedNames() throws Exception {
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), AllContactsActivity.class).putExtra("from@Activity", true);
		Activity picker = Robolectric.buildActivity(AllContactsActivity.class, pick).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.allContactListViewId);
		// In picker mode there is no header, so the six contacts are rows 0 to 5: row 1 is 李娜 and
		// row 3 is Tom.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		// In picker mode the left title button reads cancel.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cancel), ((Button) picker.findViewById(R.id.imgBtnFunction1Id)).getText());

		picker.findViewById(R.id.imgBtnFunction2Id).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The names come back in list order, each with an "@" before it and a space after it.
		assertEquals(Arrays.asList("@李娜 ", "@Tom "), shadowOf(picker).getResultIntent().getStringArrayListExtra("backNameLists"));
	}

	@Test
	public void aNameWithAnAccentedLetterIsListed() throws Exception {
		AllContactEntitiy zoe = new AllContactEntitiy();
		zoe.setUserName("Zoë");
		// A cached list is used as it stands, without a load, so this one name is the whole book.
		GlobleData.LOADCONTACTLISTS = new ArrayList<AllContactEntitiy>(Arrays.asList(zoe));
		Activity book = Robolectric.buildActivity(AllContactsActivity.class).setup().get();
		ListView list = (ListView) book.findViewById(R.id.allContactListViewId);
		assertEquals("Zoë", name(list, 1));
		// The accented name still falls under the letter Z.
		assertEquals("Z", text(list.getAdapter().getView(1, null, list), R.id.alpha));
	}

	@Test
	public void atPickerKeepsTheTicksWhenTheAddressBookGrows() throws Exception {
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), AllContactsActivity.class).putExtra("from@Activity", true);
		ActivityController<AllContactsActivity> first = Robolectric.buildActivity(AllContactsActivity.class, pick).setup();
		final ListView list = (ListView) first.get().findViewById(R.id.allContactListViewId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Pausing and stopping the first screen keeps its ticks in the shared state, which the
		// next screen reads.
		first.pause().stop();
		// a colleague who sorts first joins before the next refresh of the address book
		AllContactEntitiy amy = new AllContactEntitiy();
		amy.setUserId("7");
		amy.setUserName("Amy");
		// Adds to the cached list that the first screen left, so the second screen shows the seven
		// contacts without a new load.
		GlobleData.LOADCONTACTLISTS.add(amy);

		Activity again = Robolectric.buildActivity(AllContactsActivity.class, pick).setup().get();
		ListView grown = (ListView) again.findViewById(R.id.allContactListViewId);
		String ticked = "";
		for (int i = 0; i < grown.getAdapter().getCount(); i++) {
			ticked += ((CheckBox) grown.getAdapter().getView(i, null, grown).findViewById(R.id.allContactCheckBoxId)).isChecked() ? name(grown, i) : "-";
		}
		// Amy now takes row 0 and 李娜 moves from row 1 to row 2. The tick moved with her, so it
		// follows the name, not the position.
		assertEquals("--李娜----", ticked);
	}
}
