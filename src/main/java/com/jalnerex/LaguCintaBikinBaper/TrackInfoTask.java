package com.jalnerex.LaguCintaBikinBaper;

import android.os.AsyncTask;

/**
 * The type every track-info lookup of the screens shares: a background task that reads from its
 * parameter (an asset file or a URL) and hands its result to its callback on the main thread.
 * The screens keep the running one in a field so that cancel(true) can stop it; a cancelled task
 * calls no callback.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
