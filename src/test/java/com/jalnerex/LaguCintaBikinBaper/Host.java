package com.jalnerex.LaguCintaBikinBaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

// The host's part that Robolectric only records: runs the services the app starts, answers its
// binds with AudioService, delivers what is posted to the main thread, and gives the media
// shadows what a device would read from the audio files.
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	// One AudioService for the process, bound and started alike
	final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
	private int startId;

	Host() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audioService.onBind(new Intent(app, AudioService.class)));
		// Background tasks run at once; their results still arrive through the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// An asset's descriptor is known by its place in the package, however often it is opened
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	// A track of the package's assets plays for durationMs and carries these tags
	void giveAsset(String path, int durationMs, String title, String artist, String album, String year) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
			// Registered under both forms, the descriptor and the (fd, offset, length) triple, so
			// either way of opening the asset finds the info.
			for (DataSource source : new DataSource[] {DataSource.toDataSource(afd),
					DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())}) {
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
			}
		}
	}

	// Delivers what is due on the main thread and runs each started service, until nothing is left
	void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Idles the main looper after each service, so broadcasts and posts it caused are
		// delivered before the next one runs.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class) {
				// startId grows with each start, as the system's would.
				audioService.onStartCommand(intent, 0, ++startId);
			} else if (IntentService.class.isAssignableFrom(type)) {
				// An IntentService handles its one intent and is then destroyed.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
			}
		}
	}
}
