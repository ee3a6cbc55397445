/*
 * Drives each playlist screen listed in screens() through Robolectric as a new user would. Setup
 * gives the screen's asset tracks tagged files through the Host, opens the launcher and taps the
 * screen's entry; each test then taps rows, buttons and menus and checks the views, toasts,
 * dialogs and intents that follow. Expected titles, descriptions, files and types come from the
 * screen's own resource arrays, found by its name plus a suffix. After any action that may start
 * work, host.run() is called before anything is checked, so the click and tap helpers include it.
 * The Host, the screen and its controller are built afresh before every test.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// Every job of a playlist screen, tried as a new user would: started from the launcher
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	// The screens joined to the app (each joining adds its own)
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row becomes one constructor argument, and the {0} name pattern puts the screen's
		// name into each test's name.
		return Arrays.asList(new Object[][] {
				{"Audio369696"},
				{"Audio369701"},
				{"Audio369703"},
				{"Audio369705"},
				{"Audio369708"},
				{"Audio369709"},
				{"Audio369710"},
				{"Audio369711"},
				{"Audio369721"},
				{"Audio369724"},
				{"Audio369727"},
				{"Audio369728"},
				{"Audio369729"},
				{"Audio369732"},
				{"Audio369733"},
		});
	}

	// Screens that add the uri of a track with a title to its share text
	private static final List<String> SHARING_URI = Arrays.asList("Audio369709");

	/**
	 * The screen's name prefixes its resource array names and its asset folder, and is matched
	 * against the launcher's class list.
	 */
	private final String name;
	private Host host;
	private Resources res;
	private String[] titles;
	private String[] descriptions;
	/**
	 * Kept so that a test can pause, stop and destroy the screen and then start it again from the
	 * launcher.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public ScreenTest(String name) {
		this.name = name;
	}

	@Before
	public void startFromLauncher() throws Exception {
		host = new Host();
		res = host.app.getResources();
		titles = array("_track_titles");
		descriptions = array("_track_descriptions");
		String[] files = array("_track_files");
		String[] types = array("_track_types");
		// The files and types arrays are read in parallel, so types needs an entry for each file,
		// and only tracks typed asset get a tagged file. For track 1 the number given is 65000 +
		// 1000 = 66000, which tapPlaysTheTrack expects to see as the total time 1:06, and its year
		// is 1991.
		for (int i = 0; i < files.length; i++) {
			if ("asset".equals(types[i])) {
				// substring(5) drops the five characters of "Audio", so Audio369709 gets its files
				// under Audio369709/playlist_836796_647284_369709/.
				host.giveAsset(name + "/playlist_836796_647284_" + name.substring(5) + "/" + files[i], 65000 + 1000 * i, titles[i], "Artist " + i, "Album " + i, "199" + i);
			}
		}
		start();
	}

	private String[] array(String suffix) {
		return res.getStringArray(res.getIdentifier(name + suffix, "array", host.app.getPackageName()));
	}

	// The launcher, then a tap on the screen's entry
	private void start() throws Exception {
		Activity launcher = LauncherTest.startLauncher();
		ListView list = launcher.findViewById(android.R.id.list);
		// The row clicked is the position of this package's name plus the screen's name in the
		// launcher_classes array.
		shadowOf(list).performItemClick(Arrays.asList(res.getStringArray(R.array.launcher_classes)).indexOf(getClass().getPackage().getName() + "." + name));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// Cleared so that the launcher's queue of started activities no longer holds this launch.
		shadowOf(launcher).clearNextStartedActivities();
		// The Activity class is taken from the intent the launcher sent, and setup() brings the
		// new instance up to resumed and visible with that same intent.
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screen = controller.get();
		host.run();
	}

	private View row(int index) {
		// Rows are the children of the recycler's first child, so index 0 is the first track.
		return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * click and tap run the host after the touch, so the checks that follow come after the work it
	 * started.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void tap(int row) throws Exception {
		row(row).performClick();
		host.run();
	}

	// A long press on a row, then a tap on an item of the context menu it opens
	private void longPress(int row, int item) {
		// The long press must report that it was handled; the context menu it opens is the latest
		// AlertDialog, and the first item whose text equals the string resource is clicked.
		assertTrue(row(row).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(screen.getString(item))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		fail("no " + screen.getString(item) + " in the context menu");
	}

	private void assertPlaying(boolean playing) {
		// Playing means the pause button is visible and the play button is not; paused or stopped
		// is the reverse.
		assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertEquals(!playing, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	// The row marked as the current track (-1: none)
	private void assertMarked(int index) {
		// Every row is checked, so only the row at index may show its indicator, and -1 expects
		// all of them hidden.
		for (int i = 0; i < titles.length; i++) {
			assertEquals("row " + i, i == index, row(i).findViewById(R.id.row_indicator).getVisibility() == View.VISIBLE);
		}
	}

	// The options menu, opened as the window opens it, shows these items checked
	private void assertChecked(int... ids) {
		// A fresh menu is created and prepared the way the window does it, so the checks see what
		// onPreparePanel sets; ids that are not listed are not checked either way.
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int id : ids) {
			assertTrue(menu.findItem(id).isChecked());
		}
	}

	// The default sound of the type is the media entry just made for the track
	private void assertSoundIs(int type, int track) {
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
		// The last insert into the content resolver is taken as the entry for the track, so this
		// must be called right after the sound was set.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(screen.getContentResolver()).getInsertStatements();
		assertEquals(titles[track], inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
	}

	@Test
	public void listsItsTracks() {
		// The row count must equal the number of titles, and before any tap the player shows the
		// no_track text.
		assertEquals(titles.length, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
			assertEquals(descriptions[i], text(row(i), R.id.row_description));
		}
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void tapPlaysTheTrack() throws Exception {
		tap(1);
		assertTrue(text(R.id.track_title).contains(titles[1]));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:06", text(R.id.time_total));
		assertPlaying(true);
		assertMarked(1);
		// The playback notification opens this screen again, showing the track that plays
		shadowOf(host.audioService).getLastForegroundNotification().contentIntent.send();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(screen.getClass().getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
		// A second instance built from that intent must show the track that is still playing.
		screen = Robolectric.buildActivity(screen.getClass(), opened).setup().get();
		host.run();
		assertTrue(text(R.id.track_title).contains(titles[1]));
		assertPlaying(true);
	}

	@Test
	public void pausePlayNextPreviousAndSeek() throws Exception {
		tap(0);
		click(R.id.pause);
		assertPlaying(false);
		assertMarked(0);
		click(R.id.play);
		assertPlaying(true);
		click(R.id.next);
		assertTrue(text(R.id.track_title).contains(titles[1]));
		assertMarked(1);
		click(R.id.prev);
		assertTrue(text(R.id.track_title).contains(titles[0]));
		assertMarked(0);

		SeekBar bar = screen.findViewById(R.id.seekbar);
		// Seeking to 30000 shows 0:30; after two seconds of main-looper time the clock must read
		// 0:31 or 0:32, and the pattern accepts either.
		bar.setProgress(30000);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		// the time shown goes on from there
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(R.id.time_current).matches("0:3[12]"));
	}

	@Test
	public void shuffleAndRepeatCycleWithToastsAndMenuAndPersist() throws Exception {
		// Each press is {button, expected toast, menu item that must then be checked}: shuffle
		// toggles on and off, while repeat goes single, all, off and back to single.
		int[][] presses = {
				{R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.id.shuffle_mode_on},
				{R.id.indicator_shuffle, R.string.audio_shuffle_is_off, R.id.shuffle_mode_off},
				{R.id.indicator_repeat, R.string.repeating_current_song, R.id.repeat_mode_single},
				{R.id.indicator_repeat, R.string.repeating_all_songs, R.id.repeat_mode_all},
				{R.id.indicator_repeat, R.string.repeat_is_off, R.id.repeat_mode_off},
				{R.id.indicator_repeat, R.string.repeating_current_song, R.id.repeat_mode_single},
				{R.id.indicator_shuffle, R.string.audio_shuffle_is_on, R.id.shuffle_mode_on},
		};
		for (int[] press : presses) {
			click(press[0]);
			assertEquals(screen.getString(press[1]), ShadowToast.getTextOfLatestToast());
			assertChecked(press[2]);
		}
		// After a full teardown and a new start from the launcher, the last state, shuffle on with
		// repeat single, must still be checked.
		controller.pause().stop().destroy();
		start();
		assertChecked(R.id.shuffle_mode_on, R.id.repeat_mode_single);
	}

	@Test
	public void trackInfoShowsProgressThenInfo() throws Exception {
		longPress(0, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		// A progress dialog shows first; host.run() then brings a different dialog with the info.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.run();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info != progress);
		assertTrue(info.isShowing());
		View view = shadowOf(info).getView();
		assertEquals(titles[0], text(view, R.id.title_text));
		assertEquals(descriptions[0], text(view, R.id.description_text));
		// the tags that the asset file carries
		assertEquals("Artist 0", text(view, R.id.artist_text));
		assertEquals("Album 0", text(view, R.id.album_text));
		assertEquals("1990", text(view, R.id.year_text));
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
			assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
		}
		// Track 0 is an asset with tags, so artist, album and year show while the shoutcast line
		// stays gone.
		assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
		// With writing settings refused, choosing the ringtone item must ask before anything is
		// set.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		longPress(0, R.string.audio_context_menu_ringtone);
		// asked to allow writing the settings, the user goes to the settings screen and allows it
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// The op is allowed before the settings result is delivered, as the user would have done
		// on that screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		// then the storage permission is asked for and granted
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is given to the app and passed to the screen's callback, then host.run() lets
		// the ringtone be written.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		assertSoundIs(RingtoneManager.TYPE_RINGTONE, 0);
		// with both allowed, the other sounds are set at once
		longPress(1, R.string.audio_context_menu_notification_sound);
		host.run();
		assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, 1);
		longPress(0, R.string.audio_context_menu_alarm_sound);
		host.run();
		assertSoundIs(RingtoneManager.TYPE_ALARM, 0);
	}

	@Test
	public void sharesFromTheRowAndTheMenu() throws Exception {
		longPress(1, R.string.audio_context_menu_share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// For track 1 the expected text is listening_to filled with its title, followed by a space
		// and its file entry only for screens in SHARING_URI.
		assertEquals(screen.getString(R.string.listening_to, titles[1]) + (SHARING_URI.contains(name) ? " " + array("_track_files")[1] : ""),
				send.getStringExtra(Intent.EXTRA_TEXT));

		tap(0);
		shadowOf(screen).clickMenuItem(R.id.share);
		send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// For the menu share only the text's prefix and the current title are checked.
		assertTrue(text, text.startsWith(screen.getString(R.string.listening_to, "")) && text.contains(titles[0]));
	}

	@Test
	public void stopInTheMenu() throws Exception {
		tap(0);
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertPlaying(false);
		// Stopping resets the time to 0:00 and leaves no row marked.
		assertEquals("0:00", text(R.id.time_current));
		assertMarked(-1);
	}

	@Test
	public void upReturnsToTheLauncher() {
		// The action bar must show the up arrow; pressing home starts MainActivity and finishes
		// the screen.
		assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
