package com.weltemex.android.app;

import com.weltemex.android.app.models.GQContainer;

/**
 * Gives access to the container that a fragment is showing.
 */
public interface ContainerFragment {

    /**
     * Implemented by fragments so callers reach the shown container without knowing the fragment's
     * class.
     */
    public GQContainer getContainer();

}
