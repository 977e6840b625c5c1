/*
 * Lists Google Drive File items, each with its name and an icon chosen from its icon link. Folder
 * rows also get a button that reports the folder to the hosting context. The constructor requires
 * that context to implement OnFolderSelectedListener and keeps it as the listener. A folder click
 * passes the file and the adapter's parentId to it. Row views are reused through ItemHolder tags.
 * The second row uses a header layout only while folderId is null or empty.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.services.drive.model.File;
import com.weltemex.android.app.R;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;

public class DriveFileAdapter extends ArrayAdapter<File> {
    public ArrayList<File> files;
    public OnFolderSelectedListener listener;
    public String parentId;
    public String folderId;

    public DriveFileAdapter(Context context, ArrayList<File> files, String parentId, String folderId) {
        super(context, 0, files);
        this.files = files;
        this.parentId = parentId;
        this.folderId = folderId;
        try {
            // A context that does not implement the interface fails here, at construction, with a
            // message naming the context. It does not wait for the first folder click.
            this.listener = (OnFolderSelectedListener) context;
        } catch (ClassCastException e) {
            // activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnFolderSelectedListener");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 1 can be type 0. For example, with folderId "" position 1 gets the header
        // layout and every other position gets the plain one.
        if (position == 1) {
            if (folderId == null || folderId.isEmpty()) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make the list recycle header rows and plain rows separately, so a reused
        // convertView already has the layout its position needs.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        File file = getItem(position);
        final ItemHolder holder;
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            holder = new ItemHolder();
            // The layout is chosen only when inflating. A recycled view keeps the layout it was
            // inflated with.
            int type = getItemViewType(position);
            if (type == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_drive_file_with_header, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_drive_file, parent, false);
            }
            holder.nameView = (TextView) convertView.findViewById(R.id.drive_file_name);
            holder.iconView = (ImageView) convertView.findViewById(R.id.drive_file_icon);
            holder.folderButton = (ImageView) convertView.findViewById(R.id.drive_folder_btn);
            convertView.setTag(holder);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // Populate the data into the template view using the data object
        holder.nameView.setText(file.getName());
        // The icon resource id comes from the file's icon link. The drawable is cast to
        // BitmapDrawable so its gravity can be set to left.
        int id = UIUtils.getDriveFileIconId(file.getIconLink());
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getContext().getResources().getDrawable(id);
        bitmapDrawable.setGravity(Gravity.LEFT);
        holder.iconView.setImageDrawable(bitmapDrawable);
        // A file is treated as a folder when its icon link contains "folder".
        if (file.getIconLink().contains("folder")) {
            holder.folderButton.setVisibility(View.VISIBLE);
            // The click handler reads the position back from this tag when clicked and then looks
            // up the file at that position.
            holder.folderButton.setTag(Integer.valueOf(position));
            holder.folderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    File file = getItem(position);
                    listener.onFolderSelected(file, parentId);
                }
            });
        } else {
            // INVISIBLE hides the button but keeps its space in the row.
            holder.folderButton.setVisibility(View.INVISIBLE);
        }
        // Return the completed view to render on screen
        return convertView;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * Caches a row's child views on the row's tag so that reused rows skip findViewById.
     */
    public static class ItemHolder {
        public TextView nameView;
        public ImageView iconView;
        public ImageView folderButton;
    }

    /**
     * Implemented by the hosting context. It receives the tapped folder file together with the
     * adapter's parentId.
     */
    public interface OnFolderSelectedListener {
        public void onFolderSelected(File file, String parentId);
    }
}
