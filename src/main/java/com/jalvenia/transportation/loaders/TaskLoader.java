package com.jalvenia.transportation.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Generic implementation of an AsyncTaskLoader to run a Task implementation.
 */
public class TaskLoader<T extends Task> extends AsyncTaskLoader<T> {

    private T mTask;

    /**
     * Constructor to provide context and a task.
     */
    public TaskLoader(Context context, T task) {
        super(context);
        mTask = task;
    }

    @Override
    public T loadInBackground() {
        // Runs synchronously on the loader's background thread. The same task object is returned,
        // so its results are read from it afterwards.
        mTask.run();
        return mTask;
    }
}
