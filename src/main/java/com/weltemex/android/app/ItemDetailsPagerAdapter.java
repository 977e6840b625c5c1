package com.weltemex.android.app;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weltemex.android.app.util.LogUtils;

/**
 * Provides the appropriate {@link com.weltemex.android.app.ItemDetailsFragment} for a view pager.
 */
public class ItemDetailsPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    public static final String TAG = LogUtils.makeLogTag(ItemDetailsPagerAdapter.class);

    public Cursor cursor;
    public int containerType;

    public ItemDetailsPagerAdapter(FragmentManager fm, Cursor cursor, int containerType) {
        super(fm);
        this.cursor=cursor;
        this.containerType = containerType;
    }

    @Override
    public int getCount() {
        // A null cursor means no pages.
        return cursor==null ? 0 : cursor.getCount();
    }
    public Cursor getCursor(){
        return cursor;
    }
    @Override
    public F getItem(int position) {
        // return null if there's no data
        if(cursor==null) return null;

        // This moves the shared cursor, and column 1 must hold the item key.
        cursor.moveToPosition(position);
        //return an ItemDetailsFragment for every cursor position
        ItemDetailsFragment fragment = new ItemDetailsFragment();
        Bundle args = new Bundle();

        //instead of passing the entire bundle, pass only the item key so the fragment can query for info on its own
        String iKey = cursor.getString(1);//cursor is pointing at the right item, get item key
        args.putString("itemKey", iKey);
        args.putInt("containerType",containerType);
        args.putInt("fragPosition",position);

        // The fragment is cast to F unchecked, so F must accept an ItemDetailsFragment or the
        // caller fails with a ClassCastException.
        fragment.setArguments(args);

        //cast fragment to the right type and return it
        return (F) fragment;
    }
    /** setContainerType: changes the container type thus changing the context of this adapter i.e. the kind of items
     * the cursor is supposed to provide.
     * @param type - an integer indicating the content type the adapter's cursor should be pointing at
     */
    public void setContainerType(int type){
        containerType = type;
    }
    public void swapCursor(Cursor c) {
        // Passing the same cursor does nothing. A different one replaces the old cursor without
        // closing it and refreshes the pages.
        if (cursor == c) {
            return;
        }
        this.cursor = c;
        super.notifyDataSetChanged();
    }
}
