package com.jalnerex.LaguCintaBikinBaper;

// What a live stream's server reports about it; empty() stands for "nothing known" and is compared by reference
public class StreamInfo {
	/**
	 * The one shared "nothing known" instance. Callers recognise it with ==, so another StreamInfo
	 * with the same values does not count as empty.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	// 1 while the server has a source streaming, 0 when not
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	// kbit/s
	public final int bitrate;
	private final String songTitle;
	// The name the stream's server gives itself, set by RemoteTrackInfoTask
	String name = "";

	public StreamInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle() never returns null.
		this.songTitle = songTitle == null ? "" : songTitle;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	// The title of the song playing now, "" when the server gives none
	public String getSongTitle() {
		return songTitle;
	}

	// The server's name, "" when it gives none
	public String getName() {
		return name;
	}
}
