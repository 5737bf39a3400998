/*
 * Starts the app's launcher activity under Robolectric and prints what its first screen shows. The
 * activity class is the one the package manager resolves for a MAIN/LAUNCHER intent in the app's
 * own package, loaded by reflection. print then walks the view tree depth first and writes one
 * line per visible TextView.
 */
package com.obbetix.tongshijian;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stub server, then the launcher activity named by the
 * manifest under Robolectric, and prints what its first screen shows.
 */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		waitFor(() -> true);
		System.out.println("== " + type.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text prints the hint in brackets instead; with no hint set this gives
			// "[null]".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
