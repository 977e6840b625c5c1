/*
 * Hosts AccountListFragment in the account container and passes it the launching intent's extras
 * as its arguments. It also offers an add-account button that replaces this screen with
 * AddAccountActivity. Post responses delivered to this activity are ignored.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.LogUtils;

public class AccountActivity extends BaseActivity implements
    PostTask.OnPostResponseListener {

    public static final String logTag = LogUtils.makeLogTag(AccountActivity.class);

    public AccountListFragment listFragment;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        // create account list fragment
        listFragment = new AccountListFragment();
        // If the intent carries no extras, getExtras returns null and the fragment gets null
        // arguments.
        listFragment.setArguments(getIntent().getExtras());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.account_container, listFragment).commit();

    }

    @Override
    public void onPostResponse (String response) {}

    //***************************************************************
    // Click Callbacks
    //***************************************************************

    public void onAddAccountClick (View v) {

        Intent launchAddAccount = new Intent(getApplicationContext(), AddAccountActivity.class);
        startActivity(launchAddAccount);
        // Finishing removes this screen from the back stack, so pressing back on the add screen
        // does not return here.
        finish();
    }

}
