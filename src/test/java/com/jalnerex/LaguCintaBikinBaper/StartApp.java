package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start command: starts the app from the manifest's launcher and prints what its
// screen shows; with -Dopen=N it taps entry N and prints the screen that opens. The host runs the
// services the app starts and binds.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Made first; run() then carries out the services the opened screen started or bound.
		Host host = new Host();
		Activity activity = LauncherTest.startLauncher();
		String open = System.getProperty("open");
		if (open != null) {
			ListView list = activity.findViewById(android.R.id.list);
			// N is a zero-based list position.
			shadowOf(list).performItemClick(Integer.parseInt(open));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			// The opened screen is built with the started intent, so it sees the same extras.
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			host.run();
		}
		StringBuilder screen = new StringBuilder("[" + activity.getTitle() + "]\n");
		print(activity.getWindow().getDecorView(), screen);
		System.out.print(screen);
		assertTrue(screen.length() > 0);
	}

	private static void print(View view, StringBuilder out) {
		// A view that is not visible is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
