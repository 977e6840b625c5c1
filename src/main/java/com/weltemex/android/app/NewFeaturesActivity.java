/*
 * Shows new-feature pages in a pager and opens MyQueuesActivity when the pager closes.
 * addFragmentPages supplies the pages and sets pageCount from them, and CrossfadePageTransformer
 * makes pages fade into one another in place instead of sliding.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class NewFeaturesActivity extends LayoutPagerActivity {

    @Override
    public ArrayList<Fragment> addFragmentPages() {
        fragmentPages = new ArrayList<Fragment>();
        fragmentPages.add(LayoutPageFragment.newInstance(1, R.layout.fragment_new_features_trash1));
        fragmentPages.add(LayoutPageFragment.newInstance(2, R.layout.fragment_new_features_trash2));
        fragmentPages.add(LayoutPageFragment.newInstance(3, R.layout.fragment_new_features_trash3));
        fragmentPages.add(LayoutPageFragment.newInstance(3, R.layout.fragment_new_features_trash4));
        fragmentPages.add(LayoutPageFragment.newInstance(4, R.layout.fragment_new_features_blank));

        // pageCount follows the list size, five here.
        pageCount = fragmentPages.size();

        return fragmentPages;
    }

    @Override
    public void closePager() {
        super.closePager();

        // Starts the queues screen after the base class closes the pager.
        Intent intent = new Intent(getApplicationContext(), MyQueuesActivity.class);
        startActivity(intent);
    }

    @Override
    public void setPageTransformer() {
        pager.setPageTransformer(true, new CrossfadePageTransformer());
    }

    /**
     * For positions strictly between -1 and 1 the page's translation cancels the pager's own
     * offset, so pages stay stacked while the page_frag group and its children fade by 1 -
     * |position|; images drift by half a page, other children by a whole page. Example: width 400,
     * position 0.25 gives translation -100, alpha 0.75, image shift 50, other shift 100. At
     * exactly 0 or beyond ±1 no fading or child changes are made.
     */
    public class CrossfadePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            ViewGroup vg = (ViewGroup)view.findViewById(R.id.page_frag);

            if (0 <= position && position < 1) {
                view.setTranslationX(-position * pageWidth);
            }

            if (-1 < position && position < 0) {
                view.setTranslationX(-position * pageWidth);
            }

            if (position <= -1 || position >= 1 || position == 0) {

            } else {
                if (vg != null) {
                    vg.setAlpha(1 - Math.abs(position));

                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);

                        if (child instanceof ImageView) {
                            // pageWidth / 2 is integer division, so an odd width drops the half
                            // pixel before scaling.
                            child.setTranslationX(position * (pageWidth / 2));
                        } else {
                            child.setTranslationX(position * pageWidth);
                        }

                        child.setAlpha(1 - Math.abs(position));
                    }
                }
            }
        }
    }
}
