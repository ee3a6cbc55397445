package com.jalnerex.LaguCintaBikinBaper;

/** How the screens' player plays a track; the player type extra they send is its ordinal. */
public enum PlayerType {
    /**
     * The stored player_type preference holds this name and the extra holds its ordinal, so
     * renaming or reordering constants changes what is read back.
     */
    STREAM
}
