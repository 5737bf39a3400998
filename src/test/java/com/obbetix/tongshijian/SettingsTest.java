/*
 * Robolectric tests of the settings screen (SetActivity): clearing the cache folder, checking for
 * and installing a newer version, opening the feedback and About screens, and logging out. Most
 * tests log in through the inherited helpers, click a view, and accept the dialog with confirm().
 * The version test swaps the running stub server for one with a different seed and restores it
 * afterwards. The log-out test turns System.exit into an exception so the JVM keeps running.
 */
package com.obbetix.tongshijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.obbetix.tongshijian.ui.AboutActivity;
import com.obbetix.tongshijian.ui.LoginConfigActivty;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.ReportContentActivity;
import com.obbetix.tongshijian.ui.SetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;

/** J5 log out; J38 settings: clear the cache, check the version, feedback, About. */
public class SettingsTest extends AppTest {

	/**
	 * Logs in before the activity is built, so the screen starts with a session; the feedback test
	 * builds SetActivity without this.
	 */
	private static SetActivity settings() throws Exception {
		login("lina@example.com", "123456");
		return Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	@Test
	public void clearEmptiesTheCacheFolder() throws Exception {
		// Marks external storage as mounted before the activity is built; the cache folder below
		// is resolved under the external storage directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetActivity set = settings();
		File cache = new File(Environment.getExternalStorageDirectory() + string(R.string.contenttemp));
		// The expected toast count of 3 matches the three entries made here: the folder thumbs and
		// the files a and thumbs/b.
		new File(cache, "thumbs").mkdirs();
		new File(cache, "a").createNewFile();
		new File(cache, "thumbs/b").createNewFile();
		set.findViewById(R.id.tv_clear).performClick();
		confirm();
		// Runs main-looper tasks due within 500 ms, so anything the clear posts there has run
		// before the toast and folder are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("清除了 3 个文件", ShadowToast.getTextOfLatestToast());
		assertEquals(0, cache.list().length);
	}

	@Test
	public void checkVersionSaysCurrentOrDownloadsAndInstallsTheNewer() throws Exception {
		final SetActivity set = settings();
		set.findViewById(R.id.tv_newversion).performClick();
		// With the server that runs by default, the check is expected to report that no newer
		// version exists.
		toast(R.string.noCheckNewAPK);

		stopServer();
		// About shows ver1.0 (see the next test), so a seed with Version 1.1 makes the next check
		// find a newer version.
		startServer(save(seed().put("Version", "1.1"), "newer"));
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// The download address names a host that does not exist: a proxy setting sends it to the stub.
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", String.valueOf(PORT));
			set.findViewById(R.id.tv_newversion).performClick();
			// Waits for the update prompt, recognised by its OK button, rather than for any other
			// dialog.
			waitFor(() -> {
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(R.id.btnOkId) != null;
			});
			confirm();
			// Confirming starts the download; the test waits until the activity finishes before
			// reading the install intent it started.
			waitFor(() -> set.isFinishing());
		} finally {
			// Always undoes the proxy and the 1.1 seed, so later tests talk to the default server
			// directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			stopServer();
			startServer();
		}
		Intent install = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must equal, byte for byte, client.apk under stubs/files, which the
		// stub server serves by plain GET.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/download/client.apk")),
				Files.readAllBytes(Paths.get(install.getData().getPath())));
	}

	@Test
	public void feedbackAndAboutOpenTheirScreens() {
		SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
		set.findViewById(R.id.tv_advice).performClick();
		Intent advice = shadowOf(set).getNextStartedActivity();
		assertEquals(ReportContentActivity.class.getName(), advice.getComponent().getClassName());
		// Reads the int extra stored under a null name; the fallback of 0 makes the assertion fail
		// if that extra is missing.
		assertEquals(14, advice.getIntExtra(null, 0));
		set.findViewById(R.id.tv_about).performClick();
		// Builds About from the intent SetActivity started, so any extras it carries reach the
		// screen.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		assertEquals("ver1.0", text(about.getWindow().getDecorView(), R.id.id));
	}

	@Test
	public void logOutClearsTheTokenAndShowsTheSavedAccounts() throws Exception {
		SetActivity set = settings();
		// The click only opens the confirmation; the exit comes with confirm(), which is why the
		// security manager is installed after this line.
		set.findViewById(R.id.tv_quit).performClick();
		// Log-out ends in GlobleData.exit(), i.e. System.exit(0): refused here, so the test JVM lives on.
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, so only exits are refused; checkExit throws with the
		// status so the test can assert it was 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			confirm();
			// fail throws an AssertionError, which the catch below does not take, so a log-out
			// that returns normally fails the test.
			fail("log-out did not end the process");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Puts the previous manager back so later tests can exit or load classes as before.
			System.setSecurityManager(before);
		}
		// The session keys are gone, while the user's name stays saved under logoutUserName.
		assertNull(prefs("token"));
		assertNull(prefs("UserID"));
		assertEquals("李娜", prefs("logoutUserName"));
		Intent next = shadowOf(set).getNextStartedActivity();
		assertEquals(LoginConfigActivty.class.getName(), next.getComponent().getClassName());
		LoginConfigActivty accounts = Robolectric.buildActivity(LoginConfigActivty.class, next).setup().get();
		ListView list = (ListView) accounts.findViewById(R.id.user_list);
		// The first row of the saved-accounts list must show the account that just logged out.
		assertEquals("lina@example.com", text(list.getAdapter().getView(0, null, list), R.id.user_email));
	}
}
