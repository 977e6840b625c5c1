/*
 * Loads profile images by URL from a memory cache and from files in the app's private storage,
 * with background download tasks as the fallback. Each image file is named after its URL with '/'
 * replaced by '-'. downloadProfileImageIfNecessary starts a DownloadProfileImageTask only when
 * that file is missing. getProfileImageForUrl tries the memory cache, then the file, and otherwise
 * starts a DownloadImageTask with the same cache, view and URL.
 */
package com.weltemex.android.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.tasks.DownloadImageTask;
import com.weltemex.android.app.tasks.DownloadProfileImageTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class RemoteImageUtil {
    public static final String TAG = LogUtils.makeLogTag(RemoteImageUtil.class);
    
    // Download image at url if it doesn't exist locally
    public static void downloadProfileImageIfNecessary(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        
        // getFileStreamPath and openFileInput resolve names in the same app files directory, so
        // this check sees the file that getProfileImageForUrl reads.
        File f = context.getFileStreamPath(getPathFriendlyName(url));
        
        if (!f.exists()) {
            new DownloadProfileImageTask(context, url).execute();
        }
    }
    
    public static String getPathFriendlyName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        
        return url.replace("/", "-");
    }
    
    public static void getProfileImageForUrl(final FragmentActivity activity, 
                                             RoundedBitmapDrawableCache cache, 
                                             ImageView view, 
                                             String url) {
        RoundedBitmapDrawable dr = (RoundedBitmapDrawable)cache.getRoundedBitmapDrawableFromMemCache(url);
        
        if (dr != null) {
            if (view != null) {
                view.setImageDrawable(dr);
            }
            
            return;
        }

        InputStream is = null;
        try {
            
            is = new BufferedInputStream(activity.openFileInput(getPathFriendlyName(url)));
            
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
            // The circular drawable is what the cache stores, so later cache hits skip both the
            // file read and the decoding.
            d.setCircular(true);
            
            cache.addRoundedBitmapDrawableToCache(url, d);
            
            // A null view lets the call only load the image into the memory cache.
            if (view != null) {
                view.setImageDrawable(d);
            }
            
        } catch (FileNotFoundException e) {
            // Not stored locally yet, so fetch it
            new DownloadImageTask(activity, cache, view, url).execute(new Bundle[0]);
            
        } finally {
            // Errors from closing the stream are ignored, so a failed close never hides a result
            // that was already set.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                    
                }
            }
        }
    }
}
