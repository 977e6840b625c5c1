/*
 * Downloads an image by HTTP GET on a background thread and turns it into a circular
 * RoundedBitmapDrawable. It stores that drawable in the supplied cache under the URL and writes
 * the bitmap as a JPEG into app-private storage, under a file name derived from the URL. The
 * bundle parameters are ignored; the URL, cache and target view come from the constructor. The
 * bitmap and drawable fields carry the results from doInBackground to onPostExecute, which sets
 * the drawable on the ImageView on the UI thread.
 */
package com.weltemex.android.app.tasks;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.RemoteImageUtil;
import com.weltemex.android.app.util.RoundedBitmapDrawableCache;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImageTask extends ManagedAsyncTask<Bundle, Void, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DownloadImageTask.class);

    public Activity activity;
    public String url;
    public Bitmap bitmap;
    public RoundedBitmapDrawableCache cache;
    public RoundedBitmapDrawable drawable;
    public ImageView imageView;

    /**
     * imageFullPath is the URL to fetch, and it also serves as the cache key and, through
     * RemoteImageUtil, as the saved file's name; a null imageView skips display.
     */
    public DownloadImageTask(FragmentActivity activity, RoundedBitmapDrawableCache bdCache, ImageView imageView, String imageFullPath )
    {
        super(activity);
        this.activity = activity;
        this.cache = bdCache;
        this.imageView = imageView;
        this.url = imageFullPath;
    }

    @Override
    public Boolean doInBackground(Bundle... params)
    {
        try {
            bitmap = downloadBitmap(url);
        } catch (Exception e) {
            return false;
        }

        // nothing could be decoded, so there is nothing to store
        if (bitmap == null) {
            return false;
        }

        // add to cache
        if (cache != null && bitmap != null) {

            drawable = RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
            drawable.setCircular(true);
            cache.addRoundedBitmapDrawableToCache(url, drawable);
        }

        FileOutputStream fos = null;
        OutputStream bos = null;

        try
        {
            // MODE_PRIVATE replaces any existing file of the same name.
            fos = activity.openFileOutput(RemoteImageUtil.getPathFriendlyName(url), Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        catch(FileNotFoundException e)
        {
            // A FileNotFoundException is only logged, so the method still reaches return true and
            // the drawable, if any, is still shown.
            LOGV(logTag, "File note found exception");
        }
        finally
        {
            // Closing the buffered stream flushes it and also closes the underlying file stream.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    // no op
                }
            }
        }

        return true;
    }

    @Override
    public void onPostExecute(Boolean success)
    {
        // The drawable is null when the download failed or no cache was supplied.
        if (drawable != null && imageView != null)
        {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Returns the response body stream only for HTTP 200. For any other status the connection is
     * disconnected and null is returned, and an exception during connect is printed and also
     * yields null.
     */
    private InputStream openStream(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();


        InputStream stream = null;
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = httpConn.getInputStream();
            } else {
                httpConn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }


    /**
     * An inSampleSize of 1 decodes at full resolution; an IOException while opening is printed and
     * leaves the result null.
     */
    public final Bitmap downloadBitmap(String url) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        Bitmap bitmap = null;
        try {
            InputStream stream = openStream(url);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
