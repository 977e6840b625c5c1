/*
 * Renders each GQAccount as a list row that shows its email. When a product is set, the row also
 * shows the product's display name and an expiry suffix. getView reads the item from the accounts
 * list given to the constructor, the same list the superclass was given, so position indexes both.
 */
package com.weltemex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQAccount;

import java.util.ArrayList;

public class AccountsAdapter extends ArrayAdapter<GQAccount> {
    public ArrayList accounts;

    public AccountsAdapter(Context context, ArrayList<GQAccount> accounts) {
        super(context, 0, accounts);
        this.accounts = accounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, and convertView is never reused.
        View listItemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_account, parent, false);
        // Lookup view for data population
        GQAccount account = (GQAccount) accounts.get(position);
        TextView tvName = (TextView) listItemView.findViewById(R.id.account_name);
        TextView tvHome = (TextView) listItemView.findViewById(R.id.account_product);
        // Populate the data into the template view using the data object
        tvName.setText(account.email);
        try {
            if (account.product != null) {
                // A product code missing from PRODUCT_NAMES leaves this empty, so the row shows
                // only the expiry suffix, or nothing at all.
                String product = "";
                if (GQAccount.PRODUCT_NAMES.containsKey(account.product)) {
                    product = GQAccount.PRODUCT_NAMES.get(account.product);
                }
                // An expiration of zero or less adds no suffix, so only the product name shows.
                if (account.expiration > 0) {
                    product += ", expires " + account.getExpirationFormatted();
                }
                tvHome.setText(product);
            }
        } catch (Exception e) {

        }
        // Return the completed view to render on screen
        return listItemView;
    }
}
