package com.weltemex.android.app.tasks;

/**
 * An interface which acts as a task scheduler.
 */
public interface TaskManager {

    /**
     * Reports whether queued work can run now.
     */
    public boolean isReady();

    /**
     * Runs r once isReady holds.
     */
    public void runWhenReady(Runnable r);
}
