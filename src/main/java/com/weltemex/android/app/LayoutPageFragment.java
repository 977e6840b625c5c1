/*
 * Shows one pager page whose layout the caller picks: newInstance stores the page number and
 * layout resource in the fragment arguments, onCreate copies them into fields for the getters, and
 * onCreateView inflates that layout as the page's whole view.
 */
package com.weltemex.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutPageFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    public int pageNumber;
    public int layoutId;
    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static LayoutPageFragment newInstance(int pageNumber, int layoutRes) {
        LayoutPageFragment fragment = new LayoutPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        // The literal key "layoutid" is read again in onCreate and onCreateView, so all three
        // spellings must stay identical.
        args.putInt("layoutid",layoutRes);
        fragment.setArguments(args);
        return fragment;
    }
    public int getLayoutId(){
        return layoutId;
    }
    public int getPageNumber(){
        return pageNumber;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARG_PAGE);
        layoutId = getArguments().getInt("layoutid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // Inflate the layout given in the arguments.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(getArguments().getInt("layoutid",-1), container, false);

        return rootView;
    }
}
