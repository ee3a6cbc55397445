package com.jalnerex.LaguCintaBikinBaper;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

// One track of a playlist; screens keep it in a Bundle and send it to SetRingtoneService
public class AudioItem implements Parcelable {
	// The track types of the *_track_types arrays: a file under the playlist's asset folder, a remote
	// file, a live stream, or a podcast feed that the playlist manager expands into remote files
	public enum Type {
		ASSET, FILE, STREAM, PODCAST;

		public boolean isLiveStream() { return this == STREAM; }
	}

	public String uri, title, description, artist, album, year;
	public Type type;

	public AudioItem(String uri, String title, String description, String type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// The type name is matched case-insensitively ("file" and "FILE" both work). A name
		// outside Type throws IllegalArgumentException, and a null one throws
		// NullPointerException.
		this.type = Type.valueOf(type.toUpperCase(Locale.US));
	}

	AudioItem(JSONObject json) throws JSONException {
		// Only "type" is required: getString throws JSONException without it. The other fields
		// fall back to null.
		this(json.optString("uri", null), json.optString("title", null), json.optString("description", null), json.getString("type"));
		artist = json.optString("artist", null);
		album = json.optString("album", null);
		year = json.optString("year", null);
	}

	JSONObject toJson() throws JSONException {
		// A null value passed to put leaves its key out, and optString reads it back as null.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
	}

	// The item that stands for no current track: it matches no item
	public static AudioItem empty() { return new AudioItem(null, null, null, "file"); }

	public boolean isAsset() { return type == Type.ASSET; }

	// A remote file, which can be downloaded and cached by its uri
	public boolean isCacheable() { return type == Type.FILE; }

	// A remote item, whose uri goes into shared and now-playing text
	public boolean hasShareableUri() { return type == Type.FILE || type == Type.STREAM; }

	// The item reports a title
	public boolean hasTitle() { return title != null && title.length() > 0; }

	public boolean isSameAs(AudioItem other) {
		// An item with a null uri is never the same as any item, itself included. That is why
		// empty() matches nothing.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/**
	 * A null first item gives false.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) { return a != null && a.isSameAs(b); }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order of this array is the contract with createFromParcel, which reads indices 0 to
		// 6.
		out.writeStringArray(new String[] { uri, title, description, type.name(), artist, album, year });
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			// values[3] is type.name(), which the constructor parses back through toUpperCase.
			AudioItem item = new AudioItem(values[0], values[1], values[2], values[3]);
			item.artist = values[4];
			item.album = values[5];
			item.year = values[6];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
