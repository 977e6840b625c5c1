/*
 * Supplies the navigation drawer's rows from a title array and an icon TypedArray indexed in
 * parallel. getView inflates a separator layout for any title equal to "separator" and an
 * icon-and-text row otherwise. Positions 6 and 7 also read the current account from
 * WelteMexSharedPrefs and show an open count that ModelUtils looks up through the content
 * resolver.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

/*
 * This is an ArrayAdapter for navigation drawer item list.
 */
public class NavDrawerAdapter extends ArrayAdapter<String> {

    public static final String LOG_TAG = LogUtils.makeLogTag(NavDrawerAdapter.class);

    /**
     * titles and icons share the same index, so a separator entry still takes a slot in icons.
     */
    public String[]          titles;
    public TypedArray        icons;
    public Context           context;

    public NavDrawerAdapter(Context context, int resourceId, String[] titles, TypedArray icons) {
        super(context, resourceId, titles);
        this.titles = titles;
        this.icons = icons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is not reused, so no state carries
        // over between rows.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if(titles[position].equals("separator")){
            View v = inflater.inflate(R.layout.navigation_separator,parent,false);
            return v;
        } else {
            View v = inflater.inflate(R.layout.navigation_item_row,parent,false);
            ImageView icon = (ImageView) v.findViewById(R.id.rowIcon);
            TextView title = (TextView) v.findViewById(R.id.rowText);
            TextView numOpen = (TextView) v.findViewById(R.id.rowNumOpen);
            title.setText(titles[position]);
            // Position 3 draws icons.getDrawable(3), which has to line up with titles[3].
            icon.setImageDrawable(icons.getDrawable(position));


            // When the inbox or assignments lookup returns null, numOpen keeps whatever text the
            // freshly inflated layout holds, while every other row is blanked explicitly.
            if (position == 6) {
                GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(context);
                GQQueue inbox = ModelUtils.getInbox(context.getContentResolver(), currentAccount);
                if (inbox != null)
                    numOpen.setText(Integer.toString(inbox.numOpen));
            } else if (position == 7) {
                GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(context);
                GQSmartQueue assignments = ModelUtils.getAssignmentsQueue(context.getContentResolver(), currentAccount);
                if (assignments != null) {
                    numOpen.setText(Integer.toString(assignments.numOpen));
                }
            } else {
                numOpen.setText("");
            }

            return v;
        }
    }

}
