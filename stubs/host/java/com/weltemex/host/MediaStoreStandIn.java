// Stand-in for the system's media store provider (MediaStore.AUTHORITY), which Robolectric leaves out.
package com.weltemex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The system's media store, as far as the camera path uses it: a row with its file. A test
 * installs it with Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg"));
        return ContentUris.withAppendedId(uri, files.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
        c.addRow(new Object[]{files.get((int) ContentUris.parseId(uri) - 1).getAbsolutePath()});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
