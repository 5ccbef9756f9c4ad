/*
 * Deletes one file on a new background thread for each call and hands the boolean result to the
 * listener through the main looper, so the listener runs on the main thread once per execute.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
final class FileDeleteTask {
    interface FileDeleteListener {
        void onDeleteFinished(boolean itemDeleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete returns false, rather than throwing, when the file doesn't exist or
                // can't be removed.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeleteFinished(deleted);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
