package com.mivorio.dev137436.app445421;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog: station stats for a stream, tags
 * for a file. A screen keeps the running one so that it can cancel it; a cancelled task reports
 * nothing to its listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
