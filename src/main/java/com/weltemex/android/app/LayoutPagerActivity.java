package com.weltemex.android.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltemex.android.app.adapters.GQLayoutPagerAdapter;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

/**
 * An activity which rotates through a list of fragment pages with indicator circles
 */
public class LayoutPagerActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(LayoutPagerActivity.class);

    public ArrayList fragmentPages;
    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous and next wizard steps.
     */
    public ViewPager pager;
    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    public PagerAdapter pagerAdapter;

    public Button skipButton;
    public ImageButton nextButton;
    public Button doneButton;

    public LinearLayout circlesLayout;

    public boolean backgroundColored=true;

    /**
     * The last page is a closing page. It has no indicator circle and never shows buttons.
     */
    public int pageCount = 0;

    /**
     * The guard allows pageCount-1, but there are only pageCount-1 circles (0 to pageCount-2).
     * Selecting the closing page therefore clears every circle. With 4 pages, selecting 3 leaves
     * all three circles transparent.
     */
    public final void selectIndicator(int index){
        if(index<pageCount){

            for (int i = 0; i < pageCount -1; i++) {
                ImageView vi = (ImageView) circlesLayout.getChildAt(i);
                if (i == index) {
                    vi.setColorFilter(getResources().getColor(R.color.pager_text_selected));
                } else {
                    vi.setColorFilter(getResources().getColor(android.R.color.transparent));
                }
            }
        }
    }
    /**
     * Not final. The base version leaves no pages and sets pageCount to 0. pageCount must equal
     * fragmentPages.size() afterwards, since the indicators and button logic read it.
     */
    public ArrayList<Fragment> addFragmentPages(){
        fragmentPages = new ArrayList<Fragment>();

        pageCount=fragmentPages.size();
        return fragmentPages;
    }
    /**
     * The fade animations replace the default slide when the walkthrough closes.
     */
    public void closePager(){
        finish();
        //fade out instead of sliding out
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    @Override
    public void onBackPressed() {
        if (pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // draw behind a translucent status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_layout_pager);

        skipButton = (Button) findViewById(R.id.skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePager();
            }
        });
        nextButton = (ImageButton) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem()+1,true);
            }
        });
        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePager();
            }
        });
        //populate fragment pages with content
        addFragmentPages();

        // Instantiate a ViewPager and a PagerAdapter.
        pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be built after addFragmentPages, or it would receive a null list.
        pagerAdapter = new GQLayoutPagerAdapter(getSupportFragmentManager(),fragmentPages);
        pager.setAdapter(pagerAdapter);
        // This is a hook for subclasses. It runs after the adapter is attached.
        setPageTransformer();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //make the background transparent while scrolling from the second to last page towards the last one
                if (position==pageCount-2 && positionOffset>0){
                    // The flag avoids resetting the background on every scroll frame. With 5
                    // pages, only scrolling from page 3 towards page 4 goes transparent.
                    if(backgroundColored) {
                        pager.setBackgroundColor(Color.TRANSPARENT);
                        backgroundColored = false;
                    }
                }else {
                    if(!backgroundColored) {
                        pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                        backgroundColored = true;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // With 5 pages, pages 0 to 2 show Skip and Next, page 3 shows Done, and reaching
                // page 4 closes the pager.
                selectIndicator(position);
                //check page position and display the appropriate buttons
                if(position==pageCount-2){
                    //last page, show done button
                    skipButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                }else if (position<pageCount-2){
                    //show the shepherd buttons
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }
                //automatically close the walkthrough when the user swipes to the last page
                if (position==pageCount-1){
                    closePager();
                }
            }

        });

        // Must run after addFragmentPages, since the number of circles comes from pageCount.
        createIndicators();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners are removed so the pager does not keep calling back into this activity
        // after it is destroyed.
        if(pager!=null)
            pager.clearOnPageChangeListeners();
    }
    /** setPageTransformer: override to provide a custom page transformer
     */
    public void setPageTransformer() {
    }

    public final void createIndicators(){
        circlesLayout = (LinearLayout) findViewById(R.id.circles);

        float dpScale = getResources().getDisplayMetrics().density;
        int pad = 5;
        // This converts dp to whole pixels with rounding. 5 dp at density 2.0 gives 10.5, which
        // becomes 10 px; at density 1.5 it gives 8 px.
        int paddingFactor = (int) ( pad  * dpScale + 0.5f);

        //don't count the last page, swiping to it closes the pager
        for (int i = 0; i < pageCount -1; i++) {
            ImageView circleView = new ImageView(this);
            circleView.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            circleView.setAdjustViewBounds(true);
            circleView.setPadding(paddingFactor, 0, paddingFactor, 0);
            // One circle is added per page except the closing page, so with 5 pages there are 4
            // circles.
            circlesLayout.addView(circleView);
        }

        //select the first one by default
        selectIndicator(0);
    }
}
