package com.jalnerex.LaguCintaBikinBaper;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be obtained
 */
final class NoTrackRunnable implements Runnable {
    /**
     * run() touches this screen's dialogs and a Toast, so it has to be posted to the main thread.
     */
    final Audio369703 owner;

    NoTrackRunnable(final Audio369703 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a message is shown, but no track info dialog is prepared.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
