/*
 * Carries a playlist's metadata and copies or serialises it by reflection over the instance fields
 * declared on PlaylistInfo. FIELDS is collected once, and copyTo, writeInfo and readInfo all walk
 * it, so a new field joins all three with no further code. Fields hold only Strings, enums and
 * ints, the three types readInfo can restore.
 */
package com.jalnerex.LaguCintaBikinBaper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

// What a playlist carries beside its tracks: the builder and expander fill these fields, build() copies
// them to the Playlist, and the playlist file keeps them
abstract class PlaylistInfo {
	public String id, name, folder, ownerClassName, description, author, category, artwork, extras, tag, fileName,
			info, options, header, footer, style, version, copyright, language, website, format, cacheKey, url,
			expandedAt, prefix, flag, cacheFolder, titleFolder, descriptionFolder, titleBase, descriptionBase, typeBase;
	public Playlist.LoadMode loadMode = Playlist.LoadMode.AUTOMATIC;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public int currentTrack = -1, trackPosition;

	/**
	 * Only fields declared directly on PlaylistInfo; a subclass's own fields are not copied or
	 * saved, and static and synthetic fields are skipped.
	 */
	private static final List<Field> FIELDS = new ArrayList<>();
	static {
		for (Field field : PlaylistInfo.class.getDeclaredFields())
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) FIELDS.add(field);
	}

	void copyTo(PlaylistInfo to) {
		try {
			// A shallow copy in FIELDS order; the target may be any PlaylistInfo subclass, such as
			// the Playlist that build() fills.
			for (Field field : FIELDS) field.set(to, field.get(this));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// Enums by name; a null field leaves its key out
	void writeInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : FIELDS) {
				Object value = field.get(this);
				// Ints go in as numbers, so currentTrack left at -1 is written as -1.
				json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void readInfo(JSONObject json) throws JSONException {
		try {
			for (Field field : FIELDS) {
				String key = field.getName();
				Class type = field.getType();
				// A missing key leaves the field at its default, e.g. loadMode AUTOMATIC or
				// currentTrack -1.
				if (json.has(key))
					field.set(this, type.isEnum() ? Enum.valueOf(type, json.getString(key)) : type == int.class ? json.getInt(key) : json.getString(key));
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			// An enum name with no matching constant makes valueOf throw IllegalArgumentException;
			// it is rethrown as JSONException, so callers handle a single error type.
			throw new JSONException(e.toString());
		}
	}
}
