/*
 * Starts the activity the package manager reports as the launcher, checks that its list shows the
 * fifteen screen titles from Audio369696 to Audio369733, and checks that tapping the first row
 * opens the Audio369696 screen.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	// Starts the manifest's launcher activity, as the device would
	static Activity startLauncher() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolving the launcher through the package manager means the test follows whatever the
		// manifest declares.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume so that its list is filled.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	@Test
	public void listsTheScreensByTitleAndOpensTheOneTapped() throws Exception {
		Activity launcher = startLauncher();
		ListView list = launcher.findViewById(android.R.id.list);
		// Fifteen rows; the first and last titles come from the screens' string resources.
		assertEquals(15, list.getAdapter().getCount());
		assertEquals(launcher.getString(R.string.Audio369696_activity_title), list.getAdapter().getItem(0));
		assertEquals(launcher.getString(R.string.Audio369733_activity_title), list.getAdapter().getItem(14));

		shadowOf(list).performItemClick(0);
		// Tapping row 0 must record a start of the Audio369696 activity.
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.jalnerex.LaguCintaBikinBaper.Audio369696", opened.getComponent().getClassName());
	}
}
