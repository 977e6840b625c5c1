package com.weltemex.android.app;

import androidx.appcompat.app.AppCompatActivity;

import com.weltemex.android.app.tasks.TaskManager;

import java.util.ArrayList;

/**
 * The superclass of the app's activities. It is the TaskManager of the tasks it starts: a task
 * result that arrives while the activity is paused is held and delivered once it has resumed.
 */
public class BaseActivity extends AppCompatActivity implements TaskManager {

    public boolean ready;
    public ArrayList<Runnable> pendingRunnables = new ArrayList<Runnable>();

    /**
     * Ready only after the fragments have resumed, so held results may touch them.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        ready = true;

        // Held results run in the order they arrived.
        while (ready && !pendingRunnables.isEmpty()) {
            pendingRunnables.remove(0).run();
        }
    }

    @Override
    protected void onPause() {
        ready = false;
        super.onPause();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void runWhenReady(Runnable r) {
        if (isReady()) {
            r.run();
        } else {
            pendingRunnables.add(r);
        }
    }
}
