/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus through setStatus, which keeps it in a field and also writes it to shared
 * preferences, so the static helpers can read the last status without a service instance. The
 * playlist produced by a load or an expand is held in a static field; EXPAND reads it as the
 * placeholder to fill and then replaces it, and SAVE writes whatever it holds. Cancel requests are
 * acted on in onStartCommand on the main thread, because queued intents only reach onHandleIntent
 * after the current one finishes.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists off the UI thread
 * 
 */
public class Audio369731_PlaylistManager extends IntentService {

	/**
	 * Volatile because it is written on the worker thread and read by onDestroy on the main
	 * thread; broadcastError and the not-loaded broadcast send its name as the reason.
	 */
	private volatile PlaylistStatus				status						= PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, and by each expand for the expander; onStartCommand may
	 * cancel whichever instance is current from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	private LocalBroadcastManager				broadcaster					= null;

	/**
	 * Set by a cancel request and never cleared in this class, so a later LOAD or EXPAND handled
	 * by the same instance is also reported as cancelled.
	 */
	private volatile boolean					cancelled					= false;

	/**
	 * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys use
	 * a shorter prefix without the class segment.
	 */
	private static final String					ACTION_LOAD					= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.action.LOAD";

	private static final String					EXTRA_FILENAME				= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILENAME";

	private static final String					EXTRA_MAX_AGE_MILLISECS		= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String					ACTION_EXPAND				= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.action.EXPAND";

	private static final String					EXTRA_FILES_RES_ID			= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.FILES_RES_ID";

	private static final String					EXTRA_TITLES_RES_ID			= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TITLES_RES_ID";

	private static final String					EXTRA_DESCRIPTIONS_RES_ID	= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String					EXTRA_TRACK_TYPES_RES_ID	= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String					EXTRA_SAVE_AFTER_EXPANDING	= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	private static final String					BROADCAST_PLAYLIST_LOADED	= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String					BROADCAST_PLAYLIST_NOT_LOADED	= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String					BROADCAST_PLAYLIST_EXPANDED	= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String					BROADCAST_PLAYLIST_SAVED	= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String					BROADCAST_ERROR				= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.broadcast.ERROR";

	private static final String					ACTION_SAVE					= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.action.SAVE";

	private static final String					ACTION_CANCEL				= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.action.CANCEL";

	/**
	 * Shared with callers through the static accessors; it changes only when a load or expand
	 * succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist						currentPlaylist				= null;

	/**
	 * Preference file and key under which setStatus stores the status as its enum name.
	 */
	private static final String					PREFS_NAME					= "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager";

	private static final String					PREFS_KEY_STATUS			= "STATUS";

	private static final String					EXTRA_STATUS				= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.STATUS";

	private static final String					EXTRA_PLAYLIST_ID			= "com.jalnerex.LaguCintaBikinBaper.PlaylistManager.extra.PLAYLIST_ID";

	public Audio369731_PlaylistManager() {
		super("Audio369731_PlaylistManager");
	}

	/**
	 * Lets callers supply the placeholder playlist that a later EXPAND request fills in.
	 */
	static final void setCurrentPlaylist(Playlist newPlaylist) {

		currentPlaylist = newPlaylist;
	}

	static final Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Called when the Service is created.
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled; onCreate runs before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the Service is destroyed.
	 */
	@Override
	public void onDestroy() {

		// A running or pending loader is cancelled unless the status is SAVING, so a save in
		// progress is left to finish.
		if (!(status == PlaylistStatus.SAVING) && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called when the Service is started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// This runs on the main thread while the worker may still be busy, so setting the
			// flags here reaches a load or expand already under way.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; when it reaches onHandleIntent it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void
		onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			// -- LOAD --
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86,400,000 ms, one day; createLoadIntent passes
				// 0, which turns the age check in loadPlaylist off.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = null;

					playlist = loadPlaylist(filename, maxAgeMS);

					// Checked after loading, so a cancel that arrived mid-load wins over any
					// playlist that was read; a cancelled expander left from an earlier EXPAND
					// also counts.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
					else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when loading succeeds; failed loads
						// leave the previous one in place.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcaster.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// -- EXPAND --
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Whatever the last load or setCurrentPlaylist stored; with none, the request ends
				// with ERROR_EXPANDING and no ids.
				Playlist placeholder = currentPlaylist;

				if (placeholder != null) {
					Playlist expanded = null;
					String placeholderId = placeholder.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING after the expansion itself has succeeded.
					boolean saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel sent earlier skips the
					// work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, placeholder.id);
						return;
					}
					else if (placeholder != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Keeps the placeholder's id and folder, so the expanded playlist can
							// be matched to the one it replaces.
							expander = new Playlist.PlaylistExpander(
									placeholder.id,
									placeholder.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(types);

								// carry the placeholder's details over to the expanded playlist
								expander.description = placeholder.description;
								expander.category = placeholder.category;
								expander.author = placeholder.author;
								expander.artwork = placeholder.artwork;

								// The four string arrays are passed as one call, then build
								// produces the expanded playlist.
								expanded = expander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during addTracks or build takes precedence over any playlist
					// that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, placeholderId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told with the placeholder, before the shared field is
						// switched to the expanded playlist.
						AudioService.onPlaylistExpanded(placeholder);

						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;

							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcaster.sendBroadcast(i);
						}

						// Saving happens after the EXPANDED broadcast, so receivers see that first
						// and then SAVED or ERROR.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, placeholderId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// -- SAVE --
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is shared at this moment; if none is set, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}

			// -- CANCEL --
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the playlist saved under the given file name. A playlist older
	 * than maxAgeMS (if positive) is reported as stale and not returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// With maxAgeMS 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the playlist is STALE and not returned; a timestamp
					// after now gives a negative age and is also treated as stale.
					if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist under the given file name and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field so onDestroy sees it; the SAVING status set just above
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(i);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores the new status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;

		// commit writes synchronously on this worker thread, so other components reading the
		// preferences see the new status once this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newValue.name());

				editor.commit();
			}
		}
	}

	/**
	 * @return the last status stored in the shared preferences
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		// Returned as is when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even when
	 * no service instance is running.
	 */
	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return an intent that loads the given file regardless of its age
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		// Explicit intent aimed at this service; a zero age turns off the staleness check so the
		// file is loaded however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio369731_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Broadcasts the current status as an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which step failed or was cancelled.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(i);
	}

	/**
	 * Matches the start of the action and broadcast names above, not the extra keys.
	 */
	public static String getActionPrefix() {

		return "com.jalnerex.LaguCintaBikinBaper.Audio369731.PlaylistManager.";
	}
}
