package com.jalnerex.LaguCintaBikinBaper;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

// The tracks a screen lists and the service plays, with the current track and the play modes
public class Playlist extends PlaylistInfo {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum LoadMode { AUTOMATIC }
	// MANUAL: the user asked for another track; AUTOMATIC: the current track has ended
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * Rows mark the current track from this only when they are bound, so the adapter must be
	 * notified after it changes.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<>();
	// The play order under SHUFFLE, as indexes into items
	private final List<Integer> order = new ArrayList<>();

	// The comparisons keep no state between calls, so there is nothing to refresh before them
	public static void checkState() {
	}

	// Expandable when one of the tracks is a podcast feed, which the playlist manager expands
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Only the types that have a file at the same index are checked.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.PODCAST.name().equalsIgnoreCase(types[i])) return true;
		return false;
	}

	/**
	 * Called once on a new playlist, so order holds each index once. For example, three tracks
	 * give [0, 1, 2].
	 */
	private void setItems(List<AudioItem> tracks) {
		items.addAll(tracks);
		for (int i = 0; i < items.size(); i++) order.add(i);
	}

	public int size() { return items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	/**
	 * Gives null for any index out of range, including -1 (no current track).
	 */
	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public AudioItem getCurrentItem() { return getItem(currentTrack); }

	// -1 when there is no current track
	public int getCurrentIndex() { return currentTrack; }

	public void setCurrentIndex(int index) { currentTrack = index; }

	/**
	 * Always false when there is no current track.
	 */
	public boolean isCurrentIndex(int index) { return isValidIndex(index) && index == currentTrack; }

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item)) return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		return -1;
	}

	// Same playlist: the same id, so a reloaded or expanded copy still counts as the one being played
	public boolean isSameAs(Playlist other) { return other != null && id != null && id.equals(other.id); }

	// The same object
	public boolean isEqualTo(Object other) { return this == other; }

	// The same tracks in the same shuffled order
	public boolean hasSameOrder(Playlist other) {
		if (other == this) return true;
		// Equal orders have equal lengths, and each order is as long as its tracks, so
		// other.items.get(i) stays in range.
		if (other == null || !order.equals(other.order)) return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		return true;
	}

	// A new play order for SHUFFLE, led by the current track so that every other one follows it once
	public void shuffle() {
		Collections.shuffle(order);
		// The (Integer) cast removes the value rather than the element at that position. With no
		// current track nothing is moved. For example, order [2, 0, 1] with current track 1
		// becomes [1, 2, 0].
		if (order.remove((Integer) currentTrack)) order.add(0, currentTrack);
	}

	/**
	 * Turns a place in the play order into an index into items. Under SEQUENTIAL the two are the
	 * same.
	 */
	private int trackAt(int position) { return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position; }

	/**
	 * Gives -1 when there is no current track, so advance() then starts at the first position and
	 * previous() goes to either end.
	 */
	private int position() {
		if (!isValidIndex(currentTrack)) return -1;
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentTrack) : currentTrack;
	}

	// ONE_TRACK plays an ended track again. Past the last track ALL_TRACKS and ONE_TRACK go round to the
	// first, and OFF leaves no current track
	public void advance(AdvanceType type) {
		// Only an automatic advance repeats under ONE_TRACK; a manual one moves on. An empty
		// playlist keeps its current index unchanged.
		if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC && isValidIndex(currentTrack)))
			return;
		int next = position() + 1;
		// For example, with three tracks in SEQUENTIAL order and current track 2, OFF gives -1 and
		// the other modes give 0.
		currentTrack = next < items.size() ? trackAt(next) : repeatMode == RepeatMode.OFF ? -1 : trackAt(0);
	}

	// Before the first track OFF stays on it, ALL_TRACKS and ONE_TRACK go round to the last
	public void previous() {
		if (items.isEmpty()) return;
		int previous = position() - 1;
		// With no current track, previous is -2: OFF picks the first track in play order, and the
		// other modes pick the last.
		currentTrack = previous >= 0 ? trackAt(previous) : trackAt(repeatMode == RepeatMode.OFF ? 0 : items.size() - 1);
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		writeInfo(json);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) tracks.put(item.toJson());
		// fromJson reads back the same keys. order holds indexes into tracks.
		return json.put("tracks", tracks).put("order", new JSONArray(order));
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		// This also restores currentTrack, trackPosition and the modes.
		playlist.readInfo(json);
		JSONArray tracks = json.getJSONArray("tracks");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) items.add(new AudioItem(tracks.getJSONObject(i)));
		playlist.setItems(items);
		JSONArray order = json.optJSONArray("order");
		// An order whose length differs from the tracks is dropped, and the identity order from
		// setItems stays.
		if (order != null && order.length() == items.size())
			for (int i = 0; i < order.length(); i++) playlist.order.set(i, order.getInt(i));
		return playlist;
	}

	// Screens build a playlist from their four track arrays with it; playlist managers expand one with it,
	// reading the episodes of each podcast feed
	public static class PlaylistExpander extends PlaylistInfo {
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Both fields are volatile, so cancel() and the state checks may run on another thread
		 * than addTracks.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled = false;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		// The four arrays describe the same tracks in the same order
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// isRunning() is true from here until the loop ends or a feed fails.
			state = PlaylistLoader.LoaderState.LOADING;
			try {
				// Cancelling stops at the next track, and the state still ends as DONE with the
				// tracks read so far.
				for (int i = 0; i < files.length && !cancelled; i++) {
					// titles, descriptions and types must be at least as long as files.
					if (AudioItem.Type.PODCAST.name().equalsIgnoreCase(types[i])) readFeed(files[i]);
					else tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
				}
				state = PlaylistLoader.LoaderState.DONE;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				// One unreadable feed fails the whole expansion: build() then gives null, although
				// earlier tracks stay in the list.
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		// Each <item> with an <enclosure url> becomes a remote file track
		private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName() is null for text events, so only tags match below.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag))
						item = new AudioItem(null, null, null, "file");
					else if (event == XmlPullParser.START_TAG && item != null && "title".equals(tag))
						item.title = parser.nextText();
					else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag))
						item.description = parser.nextText();
					else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(tag))
						item.uri = parser.getAttributeValue(null, "url");
					else if (event == XmlPullParser.END_TAG && item != null && "item".equals(tag)) {
						// An item with no enclosure url is dropped.
						if (item.uri != null) tracks.add(item);
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		// Null when a feed could not be read. A playlist built with no id takes its owner's class name
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED) return null;
			Playlist playlist = new Playlist();
			// This copies currentTrack and the modes from the expander along with the other
			// fields.
			copyTo(playlist);
			// For example, an expander with no id and no owner class name takes the folder as its
			// id.
			if (playlist.id == null) playlist.id = ownerClassName != null ? ownerClassName : folder;
			playlist.setItems(tracks);
			return playlist;
		}

		/**
		 * The loop sees this at the next track, and readFeed sees it at the next XML event.
		 */
		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }

		public boolean isRunning() { return state == PlaylistLoader.LoaderState.LOADING; }

		public boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
	}

	// Loads a playlist from a file in the app's files, or saves one there with the time of saving
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, LOADING, SAVING, FAILED, DONE, CANCELLED }

		/**
		 * The updater looks up the volatile field named "state" of type LoaderState, so renaming
		 * it or changing its type fails when the class loads.
		 */
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
		// Set to CANCELLED from the main thread: the worker moves it on only from the state it set itself
		public volatile LoaderState state = LoaderState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		// FileNotFoundException when there is no file; content that does not parse leaves the loader failed
		public void load(Context context, String filename) throws IOException {
			// A load runs only from PENDING. A second call or a cancelled loader returns without
			// doing anything.
			if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.LOADING)) return;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
				JSONObject json = new JSONObject(out.toString("UTF-8"));
				playlist = fromJson(json);
				// The file must hold "timestamp"; without it the load fails after the playlist has
				// been set.
				timestamp = json.getLong("timestamp");
				STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.DONE);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// After DONE this compare fails, so it only marks FAILED when the load stopped
				// early, including on an IOException, which is still thrown.
				STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Outside PENDING the state stays as it was, and the file is still written.
			STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.SAVING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				// The timestamp is added to the same object as the playlist fields, so load()
				// finds both at the top level.
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
				STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.DONE);
			} catch (JSONException e) {
				// JSON errors reach the caller as an IOException.
				throw new IOException(e);
			} finally {
				STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.FAILED);
			}
		}

		public Playlist toPlaylist(Context context) { return playlist; }

		public boolean isCancelled() { return state == LoaderState.CANCELLED; }

		public boolean hasFailed() { return state == LoaderState.FAILED; }

		public boolean isRunning() { return state == LoaderState.LOADING; }

		public boolean isPending() { return state == LoaderState.PENDING; }

		public boolean isSaving() { return state == LoaderState.SAVING; }
	}
}
