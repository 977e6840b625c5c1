/*
 * Fetches an image by HTTP GET on a plain AsyncTask and saves it as a JPEG in app-private storage,
 * named through RemoteImageUtil from the URL, with no cache or view involved. The result is true
 * only when the download decoded and the file was written and closed. Otherwise the file is
 * removed, so a partly written file is not left behind. The URL comes from the constructor, and
 * the String parameters passed to execute are ignored.
 */
package com.weltemex.android.app.tasks;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.RemoteImageUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A plain AsyncTask rather than ManagedAsyncTask, so it needs only a Context, not a
 * FragmentActivity.
 */
public class DownloadProfileImageTask extends AsyncTask<String, Integer, Boolean>
{
    public static final String logTag = LogUtils.makeLogTag(DownloadProfileImageTask.class);

    public Context context;
    public String url;
    public Bitmap bitmap;

    public DownloadProfileImageTask( Context context, String url)
    {
        this.context = context;
        this.url = url;
    }

    @Override
    public Boolean doInBackground(String... params)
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

        FileOutputStream fos = null;
        OutputStream bos = null;
        // Starts false so that a FileNotFoundException leaves it false and triggers the file
        // removal below.
        boolean saved = false;

        try
        {
            fos = context.openFileOutput(RemoteImageUtil.getPathFriendlyName(url), Context.MODE_PRIVATE);
            bos = new BufferedOutputStream(fos);
            // compress reports false when the bitmap could not be written to the stream.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        }
        catch(FileNotFoundException e)
        {
            LOGV(logTag, "File note found exception");
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    // A failed close can mean buffered bytes never reached the file, so the write
                    // counts as failed.
                    saved = false;
                }
            }
        }

        // Returns true only when the file was opened, written and closed without error. Otherwise
        // no file is left, so the image counts as missing and is fetched again.
        if (!saved) {
            context.deleteFile(RemoteImageUtil.getPathFriendlyName(url));
        }
        return saved;
    }

    @Override
    public void onPostExecute(Boolean aBoolean)
    {


    }

    /**
     * Yields the body stream for HTTP 200 and null otherwise. It disconnects on a non-200 status
     * and prints any exception raised while connecting.
     */
    public final InputStream openStream(String urlStr) throws IOException {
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
     * Decodes at full size because inSampleSize is 1, and returns null when nothing decodable
     * arrived.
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
