/*
 * ViewPager adapter that gets each page's fragment from the subclass's getItem and keeps it in a
 * list indexed by position. instantiateItem and destroyItem add to one transaction that they open
 * lazily, and the pager's finishUpdate call commits that transaction and runs it at once.
 * setPrimaryItem moves menu visibility and the user-visible hint to the current page. After
 * saveState, pages are rebuilt through getItem.
 */
package com.weltemex.android.app.adapters;

import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

/**
 * PagerAdapter that keeps its fragments in a list, reports every item as no longer
 * present and removes all fragments instead of saving their state.
 */
public abstract class GQFragmentStatePagerAdapter3 extends PagerAdapter {

    public static final String logTag = LogUtils.makeLogTag(GQFragmentStatePagerAdapter3.class);

    public final FragmentManager fragmentManager;

    /**
     * Pending transaction shared by instantiateItem and destroyItem. It is null when nothing is
     * queued, and finishUpdate sets it back to null.
     */
    public FragmentTransaction currentTransaction = null;

    public ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * Indexed by page position. Entries are null for positions never created or already destroyed.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public Fragment currentPrimaryItem = null;

    public GQFragmentStatePagerAdapter3(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment getItem(int position);

    /**
     * Nothing to prepare here, because transactions are opened lazily when an item is first added
     * or removed.
     */
    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.
        if (fragments.size() > position) {
            Fragment f = fragments.get(position);
            // A null slot means the page was destroyed, so the code below creates a new fragment.
            if (f != null) {
                return f;
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        Log.v(logTag, "Adding item #" + position + ": f=" + fragment);
        // New pages start hidden. setPrimaryItem later switches the menu and hint on for the
        // current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        // Pads the list with nulls so that set() can index the position. For example, size 1 and
        // position 3 adds three nulls, giving size 4.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        // The fragment is only queued here. It is attached when finishUpdate commits the
        // transaction.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        Log.v(logTag, "Removing item #" + position + ": f=" + object
                + " v=" + ((Fragment) object).getView());

        // A position past the end of the list has no slot to clear, but its fragment is still
        // queued for removal.
        if (fragments.size() > position) {
            fragments.set(position, null);
        }
        currentTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Setting the same page again changes nothing, so the hints are not reapplied.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets the commit proceed even after the host has saved its
            // state. executePendingTransactions then applies it at once, so the fragments' views
            // that isViewFromObject compares against are created right away.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page view belongs to an object when it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (Fragment f : fragments) {
            // positions whose page was destroyed hold null
            if (f != null) {
                ft.remove(f);
            }
        }
        ft.commit();
        // The removed fragments leave the list too, so instantiateItem builds fresh ones.
        fragments.clear();

        fragmentManager.executePendingTransactions();
        // Returning null gives the pager no state to restore, which matches the empty
        // restoreState.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
