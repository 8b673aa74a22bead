package com.dormeren.ansheedmp3;

import android.os.AsyncTask;

/**
 * Base of the tasks that look up a track's information in the background; a cancelled task
 * calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
