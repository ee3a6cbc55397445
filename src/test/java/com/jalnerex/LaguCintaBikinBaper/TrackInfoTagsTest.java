/*
 * Builds Audio369711 under a Host that supplies the first track's asset with tags, then opens that
 * row's track info the way a user would: a long press, then the menu entry matched by its label.
 * The info dialog's view is read back. The failing case registers an exception for the asset's own
 * data source, so the retriever fails only for that file and the screen falls back to the track's
 * bundled title.
 */
package com.jalnerex.LaguCintaBikinBaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

// Audio369711's track info of an asset: the file's own title tag wins over the track's title, and a
// file whose tags cannot be read still gets the dialog, from the track alone
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTagsTest {
	private static final String TRACK = "Audio369711/playlist_836796_647284_369711/track_1.mp3";

	private Host host;
	private DataSource track;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.giveAsset(TRACK, 65000, "Tagged title", "Artist 0", "Album 0", "1990");
		try (AssetFileDescriptor afd = host.app.getAssets().openFd(TRACK)) {
			// The data source is built from the descriptor, start offset and length of the asset
			// entry, so the exception registered in the second test matches what the screen reads.
			track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	// Long press on the first row, "track info" in its menu, and the info dialog's view
	private View trackInfo() throws Exception {
		Audio369711 screen = Robolectric.buildActivity(Audio369711.class).setup().get();
		host.run();
		View row = ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(0);
		assertTrue(row.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// The entry is found by its label, so the test does not depend on the menu's order.
			if (items.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.run();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// The info dialog must be a new dialog and showing, not the menu left on top.
		assertTrue(info != menu && info.isShowing());
		return shadowOf(info).getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheTitleTagOfTheFile() throws Exception {
		View view = trackInfo();
		assertEquals("Tagged title", text(view, R.id.title_text));
		assertEquals("Artist 0", text(view, R.id.artist_text));
	}

	@Test
	public void showsTheTrackWhenTheTagsCannotBeRead() throws Exception {
		ShadowMediaMetadataRetriever.addException(track, new IllegalArgumentException("not audio"));
		View view = trackInfo();
		// The fallback title is entry 0 of the screen's title array, matching the first row.
		String[] titles = host.app.getResources().getStringArray(R.array.Audio369711_track_titles);
		assertEquals(titles[0], text(view, R.id.title_text));
		// With no readable tags the artist line is hidden rather than shown empty.
		assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
	}
}
