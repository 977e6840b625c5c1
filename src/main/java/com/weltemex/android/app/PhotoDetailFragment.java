/*
 * Shows one page of the photo gallery, holding an attachment index and item key from its arguments
 * and relying on the hosting PhotoDetailActivity to load the image. The index and key that
 * newInstance stores are read back in onCreate, and the image, error and progress views are found
 * in onCreateView. loadBitmap is called only in onActivityCreated, which comes after both, so the
 * views are already set. A long press on the image asks the activity to open the attachment's URL.
 */
package com.weltemex.android.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltemex.android.app.util.LogUtils;

public class PhotoDetailFragment extends Fragment {

    public static final String TAG = LogUtils.makeLogTag(PhotoDetailFragment.class);

    public int imageNum;
    public String imageItemKey;
    public ImageView imageView;
    public TextView errorView;
    public ProgressBar progressView;

    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number from WelteMex
     * @return A new instance of fragment PhotoDetailFragment.
     */
    public static PhotoDetailFragment newInstance(int imageNum, String itemKey) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle args = new Bundle();
        args.putInt("imageNum", imageNum);
        args.putString("imageItemKey", itemKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When another activity hosts the fragment, no load happens and the views keep their
        // layout state.
        if (PhotoDetailActivity.class.isInstance(getActivity())) {
            ((PhotoDetailActivity)getActivity()).loadBitmap(imageNum, imageView, errorView,
                progressView, imageItemKey);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the index becomes -1 and the key null; newInstance always supplies
        // both.
        imageNum = (getArguments() != null) ? getArguments().getInt("imageNum") : -1;
        imageItemKey = (getArguments() != null) ? getArguments().getString("imageItemKey") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);

        imageView = (ImageView)v.findViewById(R.id.imageView);
        errorView = (TextView)v.findViewById(R.id.errorView);
        progressView = (ProgressBar)v.findViewById(R.id.progressView);

        imageView.setOnLongClickListener(longClickListener);

        return v;
    }

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The press counts as handled only when the host activity can act on it.
            boolean consumed = false;
            if (PhotoDetailActivity.class.isInstance(getActivity())) {
                ((PhotoDetailActivity)getActivity()).openFileInDrive(imageNum);
                consumed = true;
            }

            return consumed;
        }
    };
}
