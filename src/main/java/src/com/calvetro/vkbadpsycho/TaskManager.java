/*
 * Stores each started AsyncTask under its key so that remove can cancel it with interruption; add
 * replaces an earlier task under that key without cancelling it.
 */
package com.calvetro.vkbadpsycho;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the row tasks, one remembered per key, so a row's old task can be cancelled.
 */
class TaskManager {
    Map tasks = new HashMap();

    void add(Object key, AsyncTask task) {
        tasks.put(key, task);
        task.execute();
    }

    void remove(Object key) {
        AsyncTask task = (AsyncTask) tasks.remove(key);
        if (task != null) {
            task.cancel(true);
        }
    }
}
