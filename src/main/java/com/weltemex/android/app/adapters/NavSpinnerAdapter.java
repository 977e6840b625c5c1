/*
 * Feeds a navigation spinner from a title array and shows the current account's email under the
 * title when more than one account is saved. The account check runs only once, in the constructor,
 * so a later change to the account list is not picked up until a new adapter is built.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;

import java.util.List;

public class NavSpinnerAdapter extends ArrayAdapter<String> {

    public String[] titles;
    public Context  context;
    public boolean  hasMultipleAccounts;

    public NavSpinnerAdapter(Context context, int resourceId, String[] titles) {
        super(context, resourceId, titles);
        this.titles = titles;
        this.context = context;

        //determine if multiple accounts are in use
        List<String> accounts = WelteMexSharedPrefs.getAccountList(context);
        // An account list with zero or one entry hides the account line.
        if(accounts.size() > 1) {
            hasMultipleAccounts = true;
        } else {
            hasMultipleAccounts = false;
        }
    }

    @Override
    public int getCount() {
        // The last title is never offered: with 17 titles getCount returns 16, so only positions 0
        // to 15 exist.
        return super.getCount() - 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getDropDownView(position, convertView, parent);
        // Position 15 stays in the count and can still be the selected title drawn by getView;
        // only its drop-down row collapses to GONE.
        if (position == 15) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        View v = inflater.inflate(R.layout.spinner_nav_title, parent, false);
        TextView name = (TextView) v.findViewById(R.id.spinner_nav_name);
        name.setText(titles[position]);
        TextView account = (TextView) v.findViewById(R.id.spinner_nav_account);
        if (hasMultipleAccounts) {
            account.setText(WelteMexSharedPrefs.getCurrentAccountEmail(context));
            account.setVisibility(View.VISIBLE);
        } else {
            account.setVisibility(View.GONE);
        }
        return v;
    }
}
