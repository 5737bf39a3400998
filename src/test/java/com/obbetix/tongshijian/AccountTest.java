/*
 * Tests the account screens under Robolectric against the server the base class starts. It covers
 * a stored token skipping the login form, a login storing the account in userInfo, and refusals
 * for a wrong password or no network. It also covers the saved-accounts screen picking, deleting
 * and navigating, and the password-reset screen's answers. Each test drives real views, then reads
 * the activities asked for, the latest toasts and the userInfo preferences.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import com.obbetix.tongshijian.ui.FindPasswordActivity;
import com.obbetix.tongshijian.ui.LoginActivity;
import com.obbetix.tongshijian.ui.LoginConfigActivty;
import com.obbetix.tongshijian.ui.MainActivity;
import com.obbetix.tongshijian.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1-J4: start, log in, saved accounts, find password. */
public class AccountTest extends AppTest {

	/**
	 * getNextStartedActivity consumes the request it returns, so this answers null when the
	 * activity started nothing or its start was already read.
	 */
	private static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void startShowsTheLoginFormUntilATokenIsStored() {
		Activity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(first.findViewById(R.id.ed_username).isShown());
		assertNull(started(first));

		// Any token in userInfo makes a new LoginActivity start MainActivity and finish at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putString("token", "t").commit();
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), started(again));
		assertTrue(again.isFinishing());
	}

	@Test
	public void loginStoresTheTokenAndOpensTheMainScreen() throws Exception {
		Activity login = login("lina@example.com", "123456");
		assertEquals(MainActivity.class.getName(), started(login));
		assertEquals("2", prefs("UserID"));
		assertEquals("李娜", prefs("UserName"));
		// Only presence is checked, since the token's value comes from the server's reply.
		assertTrue(prefs("token").length() > 0);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		final Activity login = loginForm("lina@example.com", "wrong");
		toast(R.string.userPassError);
		assertFalse(login.isFinishing());
		// toast waited for the error reply, so by now a stored token would already be there.
		assertNull(prefs("token"));
	}

	@Test
	public void savedAccountsListPicksAndDeletes() throws Exception {
		login("lina@example.com", "123456");
		login("tom@example.com", "123456");
		// logout clears only userInfo, yet both accounts are still listed, in login order.
		logout();
		LoginConfigActivty config = Robolectric.buildActivity(LoginConfigActivty.class).setup().get();
		ListView list = (ListView) config.findViewById(R.id.user_list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("lina@example.com", text(row, R.id.user_email));
		assertEquals("示例科技有限公司", text(row, R.id.user_company));

		list.performItemClick(row, 0, 0);
		Intent picked = shadowOf(config).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), picked.getComponent().getClassName());
		assertEquals("lina@example.com", picked.getStringExtra("email"));
		// Building LoginActivity from the picked intent shows the address arriving in its username
		// field.
		Activity prefilled = Robolectric.buildActivity(LoginActivity.class, picked).setup().get();
		assertEquals("lina@example.com", text(prefilled.getWindow().getDecorView(), R.id.ed_username));

		// A new screen rereads the stored accounts; edit is tapped before a row's delete, and
		// deleting row 0 leaves the second account.
		config = Robolectric.buildActivity(LoginConfigActivty.class).setup().get();
		list = (ListView) config.findViewById(R.id.user_list);
		config.findViewById(R.id.edit).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("tom@example.com", text(list.getAdapter().getView(0, null, list), R.id.user_email));

		config.findViewById(R.id.lin_otheruser).performClick();
		Intent other = shadowOf(config).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), other.getComponent().getClassName());
		// The other-user entry opens the login form without an email extra.
		assertNull(other.getStringExtra("email"));
		config.findViewById(R.id.lin_findpassword).performClick();
		assertEquals(FindPasswordActivity.class.getName(), started(config));
	}

	@Test
	public void findPasswordAnswersKnownAndUnknownAddresses() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		((EditText) find.findViewById(R.id.ed_useremail)).setText("wangfang@example.com");
		find.findViewById(R.id.tv_send).performClick();
		toast(R.string.resetedPassword);

		((EditText) find.findViewById(R.id.ed_useremail)).setText("nobody@example.com");
		find.findViewById(R.id.tv_send).performClick();
		// The same button gives a known and an unknown address different toasts.
		toast(R.string.unUserfulEmail);
	}

	@Test
	public void loginWithoutNetworkEndsItsDialog() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		loginForm("lina@example.com", "123456");
		assertEquals(string(R.string.checknetstate), ShadowToast.getTextOfLatestToast());
		// Without an active network the login must show the network toast and close its progress
		// dialog rather than leave it open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void findPasswordReportsAFailedRequest() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		((EditText) find.findViewById(R.id.ed_useremail)).setText("wangfang@example.com");
		// finally restarts the server so the class's later tests and its @AfterClass stopServer
		// still find a running process.
		stopServer();
		try {
			find.findViewById(R.id.tv_send).performClick();
			toast(R.string.resetedPasswordFailure);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			startServer();
		}
	}
}
