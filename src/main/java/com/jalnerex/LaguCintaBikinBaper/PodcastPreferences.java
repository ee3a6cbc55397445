/*
 * Reads the player type the user chose from the default shared preferences.
 */
package com.jalnerex.LaguCintaBikinBaper;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings the screens read on start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // STREAM when unset; a stored name that is no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
