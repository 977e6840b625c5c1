/*
 * Spinner adapter over queue-class strings that draws each entry as a tinted box instead of text.
 * The closed spinner and the dropdown rows both take the string at the position and tint the
 * queueBox image with Config.getColorForQueueClass. Only the inflated layout differs between them.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.weltemex.android.app.Config;
import com.weltemex.android.app.R;

import java.util.ArrayList;

public class ColorSpinnerAdapter extends ArrayAdapter<String> {
    public ArrayList colors;

    public ColorSpinnerAdapter(Context context, ArrayList<String> colors) {
        super(context, 0, colors);
        this.colors = colors;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows use the spinner_colors_row layout, and a new view is inflated on every
        // call.
        View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_colors_row, parent, false);
        ImageView box = (ImageView) listItemView.findViewById(R.id.queueBox);
        box.setColorFilter(Config.getColorForQueueClass((String) colors.get(position)));
        return listItemView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed spinner shows the selected entry with the spinner_colors_title layout
        // instead of the row layout.
        View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_colors_title, parent, false);
        ImageView box = (ImageView) listItemView.findViewById(R.id.queueBox);
        box.setColorFilter(Config.getColorForQueueClass((String) colors.get(position)));
        return listItemView;
    }
}
