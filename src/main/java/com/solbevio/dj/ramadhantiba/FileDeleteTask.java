/*
 * Deletes the given paths on a background thread. The listener, if one is set, gets a single true
 * or false on the main thread.
 */
package com.solbevio.dj.ramadhantiba;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteTaskListener {
        void onResult(boolean result);
    }

    private final DeleteTaskListener listener;

    public FileDeleteTask(DeleteTaskListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // A call with no paths reports false. A path that does not exist counts as gone, so only a
        // failed delete of an existing file makes the result false.
        boolean result = paths.length > 0;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
                result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
            listener.onResult(result);
    }
}
