/*
 * Shows attachment photos in image views, drawing from a BitmapCache shared with the caller.
 * loadBitmap first checks the cache under the attachment's combo ID. On a miss it starts an
 * ImageFetcherTask, which downloads the bytes, decodes them at a reduced size and stores the
 * bitmap under the same key. The task uses the fetcher's account, cache, height and width. Its
 * result reaches onPostExecute through the activity's TaskManager, so it can arrive after the
 * activity resumes.
 */
package com.weltemex.android.app.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.util.BitmapCache;
import com.weltemex.android.app.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads Drive photo attachments into image views. The bytes come from the same drive tools
 * server as AudioFetcherTask's, are decoded no larger than needed for height x width, and are
 * kept in the BitmapCache.
 */
public class ImageFetcher {
    public static final String logTag = LogUtils.makeLogTag(ImageFetcher.class);

    public FragmentActivity activity;
    public GQAccount account;
    public BitmapCache cache;
    /**
     * height and width are the smallest decoded size, in pixels, that the power-of-two sampling in
     * doInBackground may not go below.
     */
    public int height;
    public int width;

    public ImageFetcher(FragmentActivity activity, GQAccount account, BitmapCache cache, int height, int width) {
        this.activity = activity;
        this.account = account;
        this.cache = cache;
        this.height = height;
        this.width = width;
    }

    /**
     * A cached bitmap is shown at once. Otherwise the progress bar shows while the photo loads,
     * and a failed load shows a message in errorView.
     */
    public void loadBitmap(GQAttachment attachment, ImageView imageView, TextView errorView,
                           ProgressBar progressView, String itemKey) {
        Bitmap bitmap = cache.getBitmapFromMemCache(attachment.getComboId());

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            progressView.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            // The views are held by the task, so its result updates them even if they have since
            // been rebound to another item.
            new ImageFetcherTask(attachment, imageView, errorView, progressView, itemKey).execute();
        }
    }

    public class ImageFetcherTask extends ManagedAsyncTask<Bundle, Void, Bitmap> {
        public final GQAttachment attachment;
        public final ImageView imageView;
        public final TextView errorView;
        public final ProgressBar progressView;
        public final String itemKey;

        public ImageFetcherTask(GQAttachment attachment, ImageView imageView, TextView errorView,
                                ProgressBar progressView, String itemKey) {
            // The enclosing fetcher's activity must implement TaskManager, because
            // ManagedAsyncTask casts it to deliver the result.
            super(ImageFetcher.this.activity);
            this.attachment = attachment;
            this.imageView = imageView;
            this.errorView = errorView;
            this.progressView = progressView;
            this.itemKey = itemKey;
        }

        @Override
        public Bitmap doInBackground(Bundle... params) {
            String imageServerUrl = "https://www.tasks-server.example/drive/tools?authKey=" + account.authKey
                    + "&action=getImageFile&fileId=" + attachment.id + "&itemKey=" + itemKey;

            try {
                byte[] bytes = readBytes(imageServerUrl);
                // readBytes gives null for any status other than 200; a null result makes
                // onPostExecute show the error text.
                if (bytes == null) {
                    return null;
                }

                // Halve the decoded size while it stays at least height x width.
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode only fills outHeight and outWidth, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                options.inSampleSize = 1;
                // Example: a 4000 x 3000 photo with height 800 and width 600. Sample 2 gives 2000
                // x 1500 and sample 4 gives 1000 x 750, both large enough. Sample 8 would give 500
                // in height, below 800, so 4 is kept.
                while (options.outHeight / (options.inSampleSize * 2) >= height
                        && options.outWidth / (options.inSampleSize * 2) >= width) {
                    options.inSampleSize *= 2;
                }
                // Without this reset the second decode would again return only bounds and no
                // bitmap.
                options.inJustDecodeBounds = false;

                // For bytes that are not an image this gives null; the cache ignores null and
                // onPostExecute shows the error.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // The cache keeps any bitmap already stored under this key and does not replace
                // it.
                cache.addBitmapToCache(attachment.getComboId(), bitmap);
                return bitmap;
            } catch (IOException e) {
                LogUtils.LOGV(logTag, "Image not loaded: " + e.getMessage());
                return null;
            }
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The progress bar is hidden on success and on failure alike.
            progressView.setVisibility(View.GONE);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                errorView.setText("Unable to load...\r\n\r\n" + attachment.name);
                errorView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns the response body, or null for any status other than 200.
         */
        public final byte[] readBytes(String urlString) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
            try {
                // getResponseCode opens the connection; an IOException here is logged by
                // doInBackground, and the task then returns null.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                is.close();
                return bytes.toByteArray();
            } finally {
                // The connection is released on every path, including the early non-200 return.
                connection.disconnect();
            }
        }
    }
}
