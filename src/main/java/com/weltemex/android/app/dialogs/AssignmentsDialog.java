/*
 * Shows a dialog for picking an assignee, either from the list of known assignees or by typing a
 * new email address, and hands the chosen email to the hosting activity. onCreateDialog builds the
 * view and dialog, starts loader 1 and attaches an initially empty cursor adapter; the loader's
 * finish and reset callbacks swap the query cursor into and out of that adapter. A list tap or an
 * accepted typed address both end in onAssigneeSelected on the activity followed by dismiss, so
 * the host activity must implement OnAssigneeSelectedListener.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.AssigneeTable;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

public class AssignmentsDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, TextView.OnEditorActionListener {
    public static final String LOG_TAG = LogUtils.makeLogTag(AssignmentsDialog.class);

    /**
     * The adapter binds only the email column into the single view id in VIEW_IDS; the two arrays
     * must stay the same length and in matching order.
     */
    public static final String[] PROJECTION = {
            "email"
    };
    public static final int[] VIEW_IDS = {
            R.id.assignee_email
    };

    public View dialogView;
    public Button createButton;
    public EditText emailInput;
    public ListView assigneeList;
    public SimpleCursorAdapter adapter;

    public AlertDialog dialog;

    public static AssignmentsDialog newInstance() {
        AssignmentsDialog dialog = new AssignmentsDialog();

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_assignments, null,
                false);

        emailInput = (EditText) dialogView.findViewById(R.id.txt_new_assignment);
        createButton = (Button) dialogView.findViewById(R.id.btn_create_assignment);

        emailInput.setOnEditorActionListener(this);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEntry();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.dialog_assignments_title);
        dialogBuilder.setView(dialogView);
        // Cancel has no listener; it only closes the dialog without notifying the activity.
        dialogBuilder.setNegativeButton(this.getResources().getText(R.string.dialog_cancel), null);
        dialog = dialogBuilder.create();

        // Loader id 1 is the only id the loader callbacks handle; restartLoader discards any
        // earlier result, so the list is queried afresh each time the dialog is built.
        getLoaderManager().restartLoader(1, null, this);

        // The adapter starts with a null cursor and shows nothing until onLoadFinished swaps in
        // the query result.
        adapter = new SimpleCursorAdapter(getActivity().getApplicationContext(),
                R.layout.list_item_assignee, null, PROJECTION, VIEW_IDS,
                android.widget.SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        adapter.setViewBinder(new AssigneeViewBinder());

        assigneeList = (ListView) dialogView.findViewById(R.id.assignee_list);
        assigneeList.setAdapter(adapter);
        assigneeList.setOnItemClickListener(itemClickListener);

        // Once the dialog is on screen, asks the input method manager to hide the soft keyboard
        // for the email field's window.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(emailInput.getWindowToken(),
                                InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        });

        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
        Loader<Cursor> loader = null;

        // Any id other than 1 leaves loader null.
        switch (loaderId) {
            case 1:
                CursorLoader cursorLoader = new CursorLoader(getActivity(), AssigneeTable.CONTENT_URI,
                        Columns.PROJECTION, null, null,
                        "LOWER(email) ASC");
                loader = cursorLoader;
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 1:
                // Dropping the cursor here keeps the adapter from using a cursor the loader is
                // about to close.
                adapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Columns actually queried; this order fixes the indexes used below, with email at index 3
     * after _id, key and assigneeAcctKey.
     */
    public interface Columns {
        String[] PROJECTION = {
                "_id",
                "key",
                "assigneeAcctKey",
                "email",
                "filterName"
        };
    }

    public class AssigneeViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean handled = true;

            // column 3 of Columns.PROJECTION is the email
            if (columnIndex == 3) {
                ((TextView) view).setText(cursor.getString(3));
            } else {
                // Other columns fall back to the adapter's default binding; with PROJECTION naming
                // only email, the email column is the one normally passed here.
                handled = false;
            }

            return handled;
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView list,
                View view, int position, long id) {
            // The adapter's cursor is moved to the tapped row and index 3 is read per
            // Columns.PROJECTION; the cast below throws ClassCastException if the activity does
            // not implement OnAssigneeSelectedListener.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            String assigneeEmail = cursor.getString(3);

            LogUtils.LOGV(LOG_TAG, "assignee selected " + assigneeEmail);

            OnAssigneeSelectedListener activityListener = (OnAssigneeSelectedListener) (getActivity());
            activityListener.onAssigneeSelected(assigneeEmail);
            dismiss();
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Only the Done action submits and returns true to consume it; any other action returns
        // false so the text view handles it normally.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitEntry();
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
            handled = true;
        }

        return handled;
    }

    public final void submitEntry() {
        String assigneeEmail = emailInput.getText().toString();

        // Empty input leaves the field as is and does nothing; any other input is cleared before
        // validation, so a rejected address leaves the box and appears only in the toast.
        if (TextUtils.isEmpty(assigneeEmail))
            return;
        else
            emailInput.setText("");

        LogUtils.LOGV(LOG_TAG, "assignee entered " + assigneeEmail);

        // A valid address goes to the activity exactly as typed, without trimming or lowercasing.
        if (ModelUtils.isValidEmail(assigneeEmail)) {
            OnAssigneeSelectedListener activityListener = (OnAssigneeSelectedListener) (getActivity());
            activityListener.onAssigneeSelected(assigneeEmail);
            dismiss();
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    "Invalid Email: " + assigneeEmail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    public interface OnAssigneeSelectedListener {
        public void onAssigneeSelected(String email);
    }
}
