/*
 * Runs SetRingtoneService synchronously under Robolectric and checks its outcome in two places:
 * the system default sound for each ringtone type, and the local broadcasts it sends. listen
 * registers a receiver before each test that records each broadcast's action, minus the shared
 * prefix, into replies. setSound builds and handles the intent, then drains the main looper so
 * that queued broadcasts have reached replies before any assertion.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the extra names and the broadcast actions. The receiver strips it, so
	 * replies holds bare names such as "RINGTONE_SET" or "ERROR".
	 */
	static final String P = "com.jalnerex.LaguCintaBikinBaper.SetRingtoneService.";
	static final String FOLDER = "Audio369696/playlist_836796_647284_369696";
	final Context context = RuntimeEnvironment.getApplication();
	final List<String> replies = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// IntentFilter.match rejects an intent that carries a category the filter lacks, so adding
		// CATEGORY_DEFAULT lets broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				replies.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	// Sends the screens' intent for the item and runs it on the service
	void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", FOLDER).putExtra(P + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly, so the service's work finishes on the test thread
		// before this returns; the built service is only created, never started.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager posts deliveries to the main handler, so the receiver only fills
		// replies once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		AudioItem item = new AudioItem("track_1.mp3", "Love Song 1.1", null, "asset");
		byte[] track;
		try (InputStream in = context.getAssets().open(FOLDER + "/track_1.mp3")) {
			track = in.readAllBytes();
		}
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			setSound(item, types[i]);
			// The default for the type is a new MediaStore entry, flagged for that type only, holding a copy of the track
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (Cursor entry = context.getContentResolver().query(sound, flags, null, null, null)) {
				assertTrue(entry.moveToFirst());
				// Worked case: for i = 1 (notification) the expected columns are 0, 1, 0.
				for (int f = 0; f < flags.length; f++) assertEquals(f == i ? 1 : 0, entry.getInt(f));
			}
			try (InputStream in = context.getContentResolver().openInputStream(sound)) {
				assertArrayEquals(track, in.readAllBytes());
			}
		}
		// Exactly one success broadcast per type, and no ERROR.
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), replies);
	}

	@Test
	public void aTrackThatCannotBeCopiedIsReported() {
		setSound(new AudioItem("missing.mp3", "Missing", null, "asset"), RingtoneManager.TYPE_ALARM);
		assertEquals(List.of("ERROR"), replies);
		// The alarm default is still null, so a failed copy leaves the setting untouched.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
