package com.jalnerex.LaguCintaBikinBaper;

import android.media.MediaMetadataRetriever;

// The tags of an audio file; a tag the file does not hold is null
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * The retriever must already have its data source set. Each tag is whatever extractMetadata
	 * returns for it.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	// The file has a title tag
	public boolean hasTitle() {
		// An empty title tag counts as no title.
		return title != null && title.length() > 0;
	}
}
