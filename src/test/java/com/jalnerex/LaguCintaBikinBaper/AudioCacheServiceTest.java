/*
 * Robolectric tests that drive AudioCacheService through its start-command intents and check the
 * broadcasts, cache states and files that follow. A local HTTP server answers with fake mp3 bytes,
 * an HTML page or a 404, and one local receiver collects every cache broadcast into heard.
 * Robolectric only records the services the cache starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater), so run() takes the next matching one off the record and
 * executes it. await() then turns the main looper until the broadcast shows up. Setup points
 * java.io.tmpdir at the app's cache directory, and tearDown restores it and clears the map
 * registered for each cache file name the tests use.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action and extra name starts with this prefix, e.g. P + "AudioCache.action.DOWNLOAD"
	 * or P + "extra.FROM_URI".
	 */
	static final String P = "com.jalnerex.LaguCintaBikinBaper.";
	/**
	 * The body served for any path ending in .mp3; the tests compare the cached file byte for byte
	 * against it.
	 */
	static final byte[] SONG = "ID3 pretend mp3 bytes".getBytes();

	Application app;
	HttpServer server;
	String base;
	String tmpdir;
	AudioCacheService cache;
	/**
	 * Broadcasts in order of arrival; only the error test clears it, so await also finds one sent
	 * before it was called.
	 */
	final List<Intent> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Android hands each app process its cache directory as java.io.tmpdir
		tmpdir = System.getProperty("java.io.tmpdir");
		// The old value is kept in tmpdir so that tearDown can put it back for the tests that run
		// after this one.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean song = path.endsWith(".mp3");
			byte[] body = song ? SONG : "<html>error page</html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
			// The status depends only on the /missing prefix and the body only on the .mp3 ending,
			// so "missing/song.mp3" gets a 404 with audio bytes and "page.html" gets a 200 with
			// HTML.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// Seven cache broadcasts, plus the loader's LOADED, which uses its own AudioCacheLoader
		// prefix.
		for (String a : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR" }) {
			filter.addAction(P + "AudioCache.broadcast." + a);
		}
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		// An intent's categories must all be in the filter, so broadcasts that carry the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		// Each test gets a new service, and tests that need a fresh process build another one.
		cache = newCacheService();
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
		// registerMap is called on the class, so a map registered in one test would outlive the
		// service; each file name used here is cleared.
		for (String f : new String[] { "audio_cache.dat", "a.dat", "b.dat" }) {
			AudioCacheService.registerMap(f, null);
		}
	}

	static AudioCacheService newCacheService() {
		// create() runs onCreate only, and each test delivers onStartCommand itself.
		return Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/**
	 * Runs what is due on the main looper, then sleeps 10 ms so the downloader's or saver's
	 * background work can move on; 500 rounds wait at least five seconds.
	 */
	void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	// Robolectric records startService: runs the next started intent of this service on its real class
	Intent run(Class<? extends Service> service) throws Exception {
		for (int i = 0; i < 500; i++) {
			// Taking an intent removes it from the record; intents for other services are skipped
			// without being run.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				idle();
			} else if (intent.getComponent().getClassName().equals(service.getName())) {
				// Builds the real service from the recorded intent and runs onStartCommand with
				// flags 0 and start id 1.
				Robolectric.buildService(service, intent).create().startCommand(0, 1);
				return intent;
			}
		}
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/**
	 * Scans all of heard on each round, so the first test can await DOWNLOADING after DOWNLOADED.
	 */
	Intent await(String action) throws Exception {
		for (int i = 0; i < 500; i++) {
			for (Intent intent : heard) {
				if (intent.getAction().equals(P + action)) {
					return intent;
				}
			}
			idle();
		}
		throw new AssertionError(action + " was not broadcast");
	}

	Intent command(String action, String key) {
		// The FROM_URI value doubles as the cache key, and download() returns it for the later
		// lookups.
		return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", key);
	}

	String download(Intent command) throws Exception {
		// Calls the service directly, then runs the FileDownloader it started; run() fails if none
		// was started.
		cache.onStartCommand(command, 0, 1);
		run(FileDownloader.class);
		return command.getStringExtra(P + "extra.FROM_URI");
	}

	PendingIntent playIntent() {
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		// An immutable PendingIntent for AudioService's PLAY action; playStarted() looks for that
		// action among the services started once the cache fires it.
		return PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
	}

	boolean playStarted() {
		for (Intent intent : shadowOf(app).getAllStartedServices()) {
			if ((P + "audio.action.PLAY").equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadPutsTheTrackInTheCacheFolder() throws Exception {
		String key = download(command("DOWNLOAD", base + "song.mp3"));
		Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");

		// getPath must name the file that DOWNLOADED reported, inside audio_cache under the cache
		// directory.
		File file = new File(cache.getPath(key));
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(key).state);
		assertTrue(cache.isCached(key));
		await("AudioCache.broadcast.DOWNLOADING");
	}

	@Test
	public void downloadOfACachedTrackAnswersAlreadyInCache() throws Exception {
		String key = download(command("DOWNLOAD", base + "song.mp3"));
		await("AudioCache.broadcast.DOWNLOADED");

		// Start id 2 for a second DOWNLOAD of a cached key: the test expects READY, the same path
		// and no new FileDownloader.
		cache.onStartCommand(command("DOWNLOAD", key), 0, 2);
		assertEquals(cache.getPath(key), await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
		assertNull(shadowOf(app).getNextStartedService());
		// Nothing is downloading, so the service leaves the foreground again
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void downloadWithAutoplayStartsPlayOnceTheFileIsIn() throws Exception {
		String key = download(command("DOWNLOAD", base + "song.mp3")
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()));
		// The play intent is only fired once the download's result reaches the service on the main
		// looper, and await is what turns that looper.
		assertFalse(playStarted());
		await("AudioCache.broadcast.DOWNLOADED");
		assertTrue(playStarted());
		assertTrue(new File(cache.getPath(key)).exists());
	}

	@Test
	public void missingTrackOrHtmlPageEndsInErrorWithNoFileLeft() throws Exception {
		for (String name : new String[] { "missing/song.mp3", "page.html" }) {
			// Cleared each round so that the second name's await cannot match the first name's
			// ERROR.
			heard.clear();
			String key = download(command("DOWNLOAD", base + name));
			await("AudioCache.broadcast.ERROR");
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).state);
			assertFalse(cache.isCached(key));
			// Both a 404 and a 200 with an HTML body must leave the audio_cache folder empty.
			assertEquals(0, new File(app.getCacheDir(), "audio_cache").list().length);
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String key = download(command("DOWNLOAD", base + "song.mp3"));
		await("AudioCache.broadcast.DOWNLOADED");
		String path = cache.getPath(key);

		// After DELETE the key stays known but reverts to READY, with the file gone and the key
		// not cached.
		cache.onStartCommand(command("DELETE", key), 0, 2);
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(key));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
	}

	@Test
	public void savedCacheComesBackInANewService() throws Exception {
		String key = download(command("DOWNLOAD", base + "song.mp3"));
		await("AudioCache.broadcast.DOWNLOADED");
		// SAVE_CACHE starts AudioCacheSaver, which writes the map under the given file name and
		// broadcasts SAVED.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 2);
		run(AudioCacheSaver.class);
		await("AudioCache.broadcast.SAVED");

		// A new process: nothing registered, a new service loads the file and adopts it
		AudioCacheService.registerMap("audio_cache.dat", null);
		cache = newCacheService();
		cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 1);
		run(AudioCacheLoader.class);
		await("AudioCacheLoader.broadcast.LOADED");
		cache.changeFile("audio_cache.dat");
		assertTrue(cache.isCached(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(key).state);
		assertTrue(new File(cache.getPath(key)).exists());
	}

	@Test
	public void loadAndMergeFoldsASecondFileIn() throws Exception {
		// The screen's own file holds a track of its own, and the current cache's track under an older file
		String key = download(command("DOWNLOAD", base + "song.mp3"));
		await("AudioCache.broadcast.DOWNLOADED");
		File old = new File(app.getCacheDir(), "old.mp3");
		Files.write(old.toPath(), SONG);
		// Both "own" and the current key point at old.mp3, cached and DOWNLOADED; then "own" is
		// moved to elsewhere.mp3, so only the key's entry names old.mp3.
		AudioCacheMap screens = new AudioCacheMap(null);
		for (String k : new String[] { "own", key }) {
			screens.setPath(k, old.getPath());
			screens.setCached(k, true);
			screens.setState(k, CacheItem.CacheState.DOWNLOADED);
		}
		screens.setPath("own", "elsewhere.mp3");
		AudioCacheMap.save(app.getFileStreamPath("Audio369710_cache.dat"), screens);

		// This merge is answered by the cache's LOADED broadcast, not by the loader's own.
		cache.loadAndMerge("Audio369710_cache.dat");
		run(AudioCacheLoader.class);
		await("AudioCache.broadcast.LOADED");
		assertTrue(cache.isCached("own"));
		// The current entry wins; the file only the dropped entry named is deleted, and so is the merged cache file
		assertEquals(old.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(old.exists());
		assertTrue(new File(cache.getPath(key)).exists());
		// The merged file is removed after the DELETED broadcast, so this waits up to 500 rounds
		// for it to go.
		for (int i = 0; i < 500 && app.getFileStreamPath("Audio369710_cache.dat").exists(); i++) {
			idle();
		}
		assertFalse(app.getFileStreamPath("Audio369710_cache.dat").exists());
		// The file is gone, so a second merge of it starts no service.
		cache.loadAndMerge("Audio369710_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForACacheFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
		// The download is asked for while a.dat is current; switching to b.dat before the result
		// comes back hands the result to AudioCacheUpdater.
		cache.changeFile("a.dat");
		String key = download(command("DOWNLOAD", base + "song.mp3")
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", playIntent()));
		cache.changeFile("b.dat");

		run(AudioCacheUpdater.class);
		await("AudioCache.broadcast.DOWNLOADED");
		assertTrue(playStarted());
		assertFalse(cache.hasEntry(key));
		// The updater wrote the entry into a.dat on disk, while the service's current map (b.dat)
		// has no entry for the key.
		AudioCacheMap a = AudioCacheMap.load(app.getFileStreamPath("a.dat"));
		assertTrue(a.isCached(key));
		assertTrue(new File(a.getPath(key)).exists());
	}
}
