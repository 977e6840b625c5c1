/*
 * Opens a create-task dialog for a bookmarked queue and finishes when the dialog is dismissed.
 * onCreate reads the bookmark extras and switches the current account to the bookmarked one when
 * that account is saved. It fills team, queue and source name only when the bookmark type and the
 * account's rights allow; otherwise the dialog opens with those left null.
 */
package com.weltemex.android.app.appwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltemex.android.app.BaseActivity;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

import java.util.List;

public class CreateTaskActivity extends BaseActivity implements DialogInterface.OnDismissListener {


    public static final String LOG_TAG = LogUtils.makeLogTag(CreateTaskActivity.class);

    public static final String QUERY_ARGS      = "queryArgs";
    public static final String ORDER           = "queryOrder";
    public static final String SELECTION       = "querySelection";
    public static final String POSITION        = "cursorPosition";
    public static final String ACCOUNT_EMAIL   = "accountEmail";
    public static final String ITEM_KEY        = "itemKey";
    public static final String ITEM_OBJECT     = "itemObj";

    public boolean dismissed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context serves the account and content lookups; the dialog itself uses
        // this activity's fragment manager.
        Context context = getApplicationContext();

        ContentResolver cr = context.getContentResolver();
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(context);
        Intent i = getIntent();
        String bookmarkKey = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_KEY);
        String bookmarkSecondaryKey = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_SECONDARY_KEY);
        String bookmarkTertiaryKey = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_TERTIARY_KEY);
        String bookmarkAccount = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_ACCOUNT);
        String bookmarkType = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_TYPE);
        String bookmarkMinorTitle = i.getStringExtra(BookmarkWidgetProvider.GQ_BOOKMARK_MINOR_TITLE);

        // see if we are already on the right account
        String accountEmail = WelteMexSharedPrefs.getCurrentAccountEmail(context);
        // A bookmark for an account that is not in the saved list leaves the current account in
        // place, so the later lookups run against that account.
        if (!TextUtils.equals(accountEmail, bookmarkAccount)) {
            List<String> accountList = WelteMexSharedPrefs.getAccountList(context);
            int accountIndex = accountList.indexOf(bookmarkAccount);
            if (accountIndex != -1) {
                WelteMexSharedPrefs.setCurrentAccountEmail(context,bookmarkAccount);
                // Reloaded because account was read before the switch.
                account = WelteMexSharedPrefs.getCurrentAccount(context);
            }
        }

        // These stay null for an unknown type or a failed permission check.
        String teamKey = null;
        String queueKey = null;
        String sourceName = null;

        if(TextUtils.equals(bookmarkType,"My Queues")){
            queueKey = bookmarkKey;
            sourceName = ModelUtils.getSourceName(cr, bookmarkKey, bookmarkType, account);
        } else if(TextUtils.equals(bookmarkType,"Team Queues")){
            // a team the account no longer belongs to has no account-team row
            GQAccountTeam accountTeam = ModelUtils.getAccountTeam(cr, bookmarkSecondaryKey);
            // A null account-team row, or one lacking the queue-update right, leaves team and
            // queue unset.
            if(accountTeam != null && accountTeam.updatingQueuesAuthorized()) {
                teamKey = bookmarkSecondaryKey;
                queueKey = bookmarkKey;
                sourceName = ModelUtils.getSourceName(cr, bookmarkKey, bookmarkType, account);
            }
        } else if(TextUtils.equals(bookmarkType,"Shared with me")) {
            // For shared queues the check uses the tertiary key, not the queue key.
            if (ModelUtils.isCollaborationAllowed(cr,bookmarkTertiaryKey,account)) {
                queueKey = bookmarkKey;
                sourceName = ModelUtils.getSourceName(cr, bookmarkKey, bookmarkType, account);
            }
        }

        // voiceAddTask defaults to false when the launching intent lacks it.
        CreateTaskDialog mCreateTaskDialog = CreateTaskDialog.newInstance(teamKey, queueKey, sourceName, null, null, false, getIntent().getBooleanExtra("voiceAddTask", false));
        mCreateTaskDialog.show(getSupportFragmentManager(), null);
        // The dismiss listener makes the activity last only as long as the dialog, because
        // onDismiss calls finish.
        mCreateTaskDialog.setOnDismissListener(this);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    public interface ContainerFragment {
        GQContainer getContainer();
    }
}
