/*
 * Shows a swipeable, full-screen gallery of image attachments that arrive in the launching intent
 * as a JSON list, opening at the chosen index. onCreate reads the intent extras, and setUpPager
 * then builds a bitmap cache sized from the heap, an image fetcher sized from the screen, and a
 * pager with one PhotoDetailFragment per attachment. Each fragment calls back into loadBitmap with
 * its position to fill its views. A long press calls openFileInDrive to pass the attachment's URL
 * to another app. The callbacks depend on fields that are set in onCreate and setUpPager, so those
 * must run first.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.tasks.ImageFetcher;
import com.weltemex.android.app.util.BitmapCache;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class PhotoDetailActivity extends BaseActivity {

    public static final String TAG = LogUtils.makeLogTag(PhotoDetailActivity.class);

    public static final String EXTRA_IMAGE = "extra_image";
    public static final String IMAGE_ATTACHMENT_LIST = "imageAttachmentList";
    public static final String SELECTED_ATTACHMENT = "selectedAttachment";
    public static final String ITEM_KEY = "itemKey";

    protected static final int REQUEST_CODE_RESOLUTION = 1;

    /**
     * Pager positions index straight into this list, because the adapter count is set to its size.
     */
    public ArrayList attachments;
    public int selectedIndex;
    public ImagePagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public BitmapCache bitmapCache;

    public ImageFetcher imageFetcher;

    public String itemKey;

    public void loadBitmap(int img, ImageView imageView, TextView errorView, ProgressBar progressView,
                           String itemKey) {
        // The index is the page position the fragment was created with, from 0 to the list size
        // minus one.
        GQAttachment attachment = (GQAttachment)attachments.get(img);
        imageFetcher.loadBitmap(attachment, imageView, errorView, progressView, itemKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachments = GQAttachment.listFromJsonString(getIntent().getStringExtra(IMAGE_ATTACHMENT_LIST));
        // Falls back to the first image when the extra is absent.
        selectedIndex = getIntent().getIntExtra(SELECTED_ATTACHMENT, 0);

        itemKey = getIntent().getStringExtra(ITEM_KEY);

        setContentView(R.layout.photo_detail_pager);
        setUpPager();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void setUpPager() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The target decode size is 1.2 times the screen, so a 1080x1920 display gives a width of
        // 1296 and a height of 2304.
        int height = (int) Math.round(metrics.heightPixels * 1.2);
        int width = (int) Math.round(metrics.widthPixels * 1.2);

        // This is the maximum heap in kilobytes, and a quarter of it sizes the cache: a 256 MB
        // heap gives 262144 KB and a size of 65536.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int size = memClass / 4;

        bitmapCache = BitmapCache.getInstance(getSupportFragmentManager(), size);
        imageFetcher = new ImageFetcher(this, WelteMexSharedPrefs.getCurrentAccount(getApplicationContext()),
            bitmapCache, height, width);

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), attachments.size(), itemKey);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Two pages on each side of the current one stay alive, so their images are already
        // loading before the user swipes to them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(selectedIndex);
    }

    public void openFileInDrive(int imageNum) {
        GQAttachment attachment = (GQAttachment)attachments.get(imageNum);
        String url = attachment.url;
        // A missing or empty URL sends no intent, so the long press has no visible effect.
        if (url != null && !url.isEmpty()) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);

            openIntent.setData(Uri.parse(url));

            // Tell the framework to try to open the file.
            startActivity(openIntent);
        }
    }

    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        public final int count;
        public final String itemKey;

        public ImagePagerAdapter(FragmentManager fm, int count, String itemKey) {
            super(fm);
            this.count = count;
            this.itemKey = itemKey;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            return PhotoDetailFragment.newInstance(position, itemKey);
        }
    }

}
