/*
 * Builds dialog-style list rows from the platform select_dialog_item layout and adds a left-hand
 * drawable to each text row. The drawable comes from an icons list that runs parallel to the
 * items. The same position indexes both lists, so icons must have at least as many entries as
 * items.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    public List icons;

    public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        // Arrays.asList wraps the array, so both constructors store icons as a List.
        this.icons = Arrays.asList(icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The cast unboxes the drawable resource id for this position, and only the left slot gets
        // a drawable.
        textView.setCompoundDrawablesWithIntrinsicBounds((int) icons.get(position), 0, 0, 0);
        // Converts 12dp to pixels for the current screen density, e.g. 24px at density 2.0.
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                        getContext().getResources().getDisplayMetrics()));
        return view;
    }
}
