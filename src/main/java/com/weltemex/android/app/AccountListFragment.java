/*
 * Lists the accounts stored in shared preferences and lets the user pick or manage one. A tap
 * makes the chosen account current and registers it. If the stored database version differs from
 * the current one, the tap starts the re-downloads that the older version needs and saves the new
 * version number. It then opens MyQueuesActivity, finishes the host and starts a sync. A long
 * press opens a context menu, titled with the account name, that opens settings or a reset, remove
 * or delete dialog for that account's email. The accounts list is reloaded in onCreate and in each
 * onResume, and list positions index into it.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.weltemex.android.app.adapters.AccountsAdapter;
import com.weltemex.android.app.data.WelteMexDatabase;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.DeleteAccountDialog;
import com.weltemex.android.app.dialogs.RemoveAccountDialog;
import com.weltemex.android.app.dialogs.ResetAccountDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.IntercomUtil;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;

public class AccountListFragment extends ListFragment {

    public static final String logTag = LogUtils.makeLogTag(AccountListFragment.class);

    // list of accounts in shared prefs
    public ArrayList accounts;

    // Adapter for the ListView
    public AccountsAdapter adapter;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set list adapter
        setListAdapter();
    }

    @Override
    public View onCreateView (LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_account_list, null);
    }

    @Override
    public void onResume () {
        super.onResume();

        // update list
        setListAdapter();
    }

    @Override
    public void onListItemClick (ListView l, View view, int position, long id) {

        // The position indexes the accounts list that setListAdapter built the adapter from. Rows
        // and entries line up only while both come from the same call.
        GQAccount account = (GQAccount)accounts.get(position);
        String email = account.email;

        // set account default
        WelteMexSharedPrefs.setCurrentAccountEmail(getActivity().getApplicationContext(), email);

        // register in Intercom
        IntercomUtil.registerAccount(account);

        // see if data needs to be updated
        GQAccount defaultAccount = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
        // An older stored version gets the re-download of its own and of each later version.
        if(defaultAccount.databaseVersion != WelteMexDatabase.DATABASE_VERSION) {
            // update to current database version

            if(defaultAccount.databaseVersion <= 2) {
                // re-download attachments
                SyncUtils.downloadAccountAttachments(getActivity(), defaultAccount);
            }

            // For example, a stored version of 5 skips the attachments step but runs this step and
            // the trashed-items step, while a version of 2 runs all three.
            if(defaultAccount.databaseVersion <= 6) {
                // re-download comments
                SyncUtils.downloadAccountComments(getActivity(), defaultAccount);
            }

            // A stored version of exactly 7 runs only this step.
            if(defaultAccount.databaseVersion <= 7) {
                // re-download trashed items
                SyncUtils.downloadAccountTrashedItems(getActivity(), defaultAccount);
            }

            // Storing the current version makes later selections of this account skip the whole
            // block until DATABASE_VERSION changes.
            defaultAccount.databaseVersion = WelteMexDatabase.DATABASE_VERSION;

            // save updated account
            WelteMexSharedPrefs.saveAccount(getActivity().getApplicationContext(), defaultAccount);

        }

        // switch to MyQueuesActivity
        Intent launchMyQueues = new Intent(getActivity().getApplicationContext(), MyQueuesActivity.class);
        // With CLEAR_TOP, an existing MyQueuesActivity in the task is brought forward and the
        // activities above it are finished, so a second copy is not stacked.
        launchMyQueues.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchMyQueues);

        // close this activity
        getActivity().finish();

        // sync new account data
        SyncUtils.syncAccount(getActivity(), true, true);

    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        // register listview for context menu
        super.onActivityCreated(savedInstanceState);

        // Registration needs the list view, which exists only after onCreateView. That is why it
        // happens here and not in onCreate.
        registerForContextMenu(this.getListView());
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // get name of selected account
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The header title is read from the name view shown in the pressed row, not from the
        // accounts list.
        TextView accountNameView = (TextView) info.targetView.findViewById(R.id.account_name);
        String accountName = accountNameView.getText().toString();

        menu.setHeaderTitle(accountName);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_accounts, menu);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {

        // get email for the selected account
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // info.position is the long-pressed row, the same index that the tap handler uses.
        GQAccount longClickedAccount = (GQAccount) accounts.get(info.position);
        String email = longClickedAccount.email;

        // show dialogs
        switch (item.getItemId()){

            case R.id.account_settings:
                Intent launchSettings = new Intent(getActivity().getApplicationContext(), AccountSettingsActivity.class);
                // AccountSettingsActivity finds the account to edit by the email it receives under
                // its EMAIL key.
                launchSettings.putExtra(AccountSettingsActivity.EMAIL, email);
                startActivity(launchSettings);
                return true;

            case R.id.account_reset:

                ResetAccountDialog resetDialog = ResetAccountDialog.newInstance(email);
                // Each dialog receives only the email. The null tag means the dialog fragment is
                // not registered under any tag for later lookup.
                resetDialog.show(getActivity().getSupportFragmentManager(), null);

                return true;

            case R.id.account_remove:

                RemoveAccountDialog removeDialog = RemoveAccountDialog.newInstance(email);
                removeDialog.show(getActivity().getSupportFragmentManager(), null);

                return true;

            case R.id.account_delete:

                DeleteAccountDialog deleteDialog = DeleteAccountDialog.newInstance(email);
                deleteDialog.show(getActivity().getSupportFragmentManager(), null);

                return true;

            default:
                // Unhandled items go to the superclass, which returns false by default so other
                // handlers can process them.
                return super.onContextItemSelected(item);

        }
    }

    //***************************************************************
    // *** Helper Methods *** //

    public void setListAdapter () {
        // set list adapter
        accounts = WelteMexSharedPrefs.getAccounts(getActivity().getApplicationContext());
        // Rebuilding the adapter on each resume picks up accounts that other screens added,
        // removed or changed.
        adapter = new AccountsAdapter(getActivity().getApplicationContext(), accounts);
        setListAdapter(adapter);

    }


}
