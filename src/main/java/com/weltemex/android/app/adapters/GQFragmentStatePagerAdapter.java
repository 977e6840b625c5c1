package com.weltemex.android.app.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * FragmentStatePagerAdapter that reports every item as no longer present,
 * so all fragments are recreated when the data set changes.
 */
public abstract class GQFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    public GQFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // Even unchanged pages are rebuilt on every notifyDataSetChanged, so getItem must be able
        // to create any page again.
        return POSITION_NONE;
    }
}
