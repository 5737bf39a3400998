package com.obbetix.tongshijian;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.ui.LoginActivity;
import com.obbetix.tongshijian.ui.MainActivity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.HttpUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Runs the app under Robolectric against a fresh stubs/StubServer.java for each test class. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RealParent.class, AppTest.RealActivityGroup.class, AppTest.RealTabActivity.class,
		AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {
	public static final int PORT = 18723;
	private static Process server;

	/** Robolectric's ShadowActivity.getParent() answers null for a page embedded through LocalActivityManager; a device
	 *  answers the ActivityGroup the page was attached to (Activity.mParent), which pages such as AtActivity build on. */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** The shadows of Activity's subclasses must extend RealParent, or getParent() fails on them with a ClassCastException:
	 *  ActivityGroup's is the real one instead of Robolectric's ShadowActivityGroup. */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParent {
	}

	/** Robolectric's own tab shadows neither use the layout's TabHost nor start the tabs' activities: use the real ones, so
	 *  the message centre opens its tabs' pages wherever it is opened. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@BeforeClass
	public static void startServer() throws Exception {
		startServer("stubs/seed.json");
	}

	/** Starts the stub with the given seed file (a test class may write its own to target/). */
	public static void startServer(String seed) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		File classes = new File("target/stub-classes");
		File source = new File("stubs/StubServer.java");
		if (new File(classes, "StubServer.class").lastModified() < source.lastModified()) {
			run(new ProcessBuilder(java + "javac", "-nowarn", "-encoding", "UTF-8", "-cp", "target/stub-lib/json.jar",
					"-d", classes.getPath(), source.getPath()));
		}
		server = new ProcessBuilder(java + "java", "-cp", classes + File.pathSeparator + "target/stub-lib/json.jar",
				"StubServer", String.valueOf(PORT), seed)
				.redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", PORT)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
		fail("stub server did not start, see target/stub.log");
	}

	/** The default seed, stubs/seed.json, for a test to add to. */
	public static JSONObject seed() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8"));
	}

	/** Writes the seed to target/seed-NAME.json; returns its path, for startServer(String). */
	public static String save(JSONObject seed, String name) throws Exception {
		String path = "target/seed-" + name + ".json";
		Files.write(Paths.get(path), seed.toString().getBytes("UTF-8"));
		return path;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	private static void run(ProcessBuilder pb) throws Exception {
		if (pb.inheritIO().start().waitFor() != 0) {
			fail("failed: " + pb.command());
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the stub. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Logs in through the login screen (after a log-out), as a person would; returns the finished LoginActivity. */
	public static Activity login(String email, String password) throws Exception {
		logout();
		final Activity login = loginForm(email, password);
		waitFor(() -> login.isFinishing());
		return login;
	}

	/** Opens the login screen, fills in its form and taps log in; returns the LoginActivity. */
	public static Activity loginForm(String email, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ed_username)).setText(email);
		((EditText) login.findViewById(R.id.ed_password)).setText(password);
		login.findViewById(R.id.tv_login).performClick();
		return login;
	}

	/** What log-out leaves: no stored token. */
	public static void logout() {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().clear().commit();
	}

	/** The running test's application: Robolectric makes a new one for each test. */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static String prefs(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString(key, null);
	}

	public static String string(int id) {
		return app().getString(id);
	}

	/** Waits for a toast with the given text, then forgets the toasts shown. */
	public static void toast(int id) throws Exception {
		String text = string(id);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Taps OK in the dialog on screen. */
	public static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOkId).performClick();
	}

	/** The next activity the app was asked to start. */
	public static Intent started() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Sends a request to an endpoint of the stub, as the app does, and parses the answer. */
	public static JSONObject stub(String request, String endpoint) throws Exception {
		return new JSONObject(HttpUtil.ByHttpPost(app(), request, endpoint));
	}

	/** MainActivity, GroupActivity and MessageActivity2 embed their pages with LocalActivityManager, whose SDK-sandbox
	 *  check needs services Robolectric lacks: its flag is switched off. */
	@Before
	public void noSdkSandbox() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	public static ActivityController<MainActivity> mainScreen() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static String text(View root, int id) {
		return ((android.widget.TextView) root.findViewById(id)).getText().toString();
	}

	/** Binds entry 0 to a new row and waits for its avatar (view id) to load, then binds entry 1 to that row, as a
	 *  list recycles it; returns the row. */
	static View recycled(BaseAdapter adapter, int avatar) throws Exception {
		View row = adapter.getView(0, null, null);
		final ImageView img = (ImageView) row.findViewById(avatar);
		waitFor(() -> shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.avatar);
		return adapter.getView(1, row, null);
	}

	static int shown(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static PersonalMyFragmentEntity entry(String note, String avatar, String picture) {
		PersonalMyFragmentEntity entry = new PersonalMyFragmentEntity();
		entry.setFragmentNote(note);
		entry.setUserPicture(avatar);
		if (picture != null) {
			PictureEntity pic = new PictureEntity();
			pic.setSmallPic(picture);
			entry.setPictures(new ArrayList<PictureEntity>(Arrays.asList(pic)));
		}
		return entry;
	}

	/** The list's last row: its footer, such as load-more. */
	public static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** Pulls the list's header down far enough to refresh it. */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** Down, move and up reach the screen itself, as a touch that no view of it takes. */
	public static void touch(Activity screen) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			screen.onTouchEvent(MotionEvent.obtain(now, now, action, 100, 300, 0));
		}
	}

	/** Taps the view while the device has no network, then puts the network back. */
	public static void tapOffline(View view) {
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		view.performClick();
		shadowOf(net).setActiveNetworkInfo(online);
	}
}
