/*
 * Shows a dialog where the user types or dictates a new task and then creates it at once, opens it
 * in the full editor, or cancels. newInstance packs the creation values into the fragment
 * arguments. onCreateDialog reads them back into public fields, builds the AlertDialog, wires the
 * microphone button and, in voice mode, starts speech recognition as soon as the dialog shows.
 * Recognized speech returns through onActivityResult and is appended to the text field. Create and
 * Edit both run the text through ModelUtils.parseQuickAdd, and all three buttons then forward the
 * dialog to the optional dismiss listener.
 */
package com.weltemex.android.app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.EditItemActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.tasks.AddItemTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateTaskDialog extends DialogFragment implements TextView.OnEditorActionListener {

  /**
   * Log tag built from this class and used by the LogUtils calls below.
   */
  public static final String createTaskLogTag =
    LogUtils.makeLogTag(CreateTaskDialog.class);

  // Request for voice recognition response
  private static final int VOICE_RECOGNITION_REQUEST_CODE = 876;

  /**
   * Voice mode flag, read from the "voice" argument; when true the keyboard is not opened and
   * recognition starts once the dialog is shown.
   */
  public boolean vModeEnabled;

  /**
   * The dialog built in onCreateDialog; its window gets the soft-input mode and it carries the
   * show listener.
   */
  public AlertDialog mAlertDialog;

  public EditText mEditText;
  public ImageButton mButton;
  public View mView;
  /**
   * Keys and labels copied from the arguments in onCreateDialog; the button listeners read them,
   * so they only hold values after the dialog has been created.
   */
  public String mTeamKey;
  public String mQueueKey;
  public String mQueueName;
  public String mParentItemKey;
  public String mParentItemDescription;
  /**
   * Passed on as "scrollAfterCreation" to both AddItemTask and EditItemActivity.
   */
  public boolean mScrollAfterCreation;
  /**
   * Optional external listener called by every button listener and by onDismiss; null means nobody
   * is notified.
   */
  public DialogInterface.OnDismissListener mDismissListener;

  /**
   * Stores each parameter in the arguments under a fixed key ("teamKey", "queueKey", "queueName",
   * "parentItemKey", "parentItemDescription", "scroll", "voice") that onCreateDialog reads back.
   */
  public static CreateTaskDialog newInstance(String teamKey, String queueKey, String queueName,
      String parentItemKey, String parentItemDescription, boolean scrollAfterCreation, boolean vModeEnabled) {
    CreateTaskDialog frag = new CreateTaskDialog();
    Bundle args = new Bundle();
    args.putString("teamKey", teamKey);
    args.putString("queueKey", queueKey);
    args.putString("queueName", queueName);
    args.putString("parentItemKey", parentItemKey);
    args.putString("parentItemDescription", parentItemDescription);
    args.putBoolean("scroll", scrollAfterCreation);
    args.putBoolean("voice", vModeEnabled);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only successful results for this dialog's own recognition request are used; a cancelled
    // recognizer leaves the text as it was.
    if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
      // Append the top recognition result to the current input
      ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      String oldText = mEditText.getText().toString();
      String newText = matches.get(0);
      // With existing text a space is inserted first, so "Call mom" plus "tomorrow" gives "Call
      // mom tomorrow"; an empty field instead gets the first letter upper-cased, so "buy milk"
      // becomes "Buy milk".
      if (!TextUtils.isEmpty(oldText)) {
        oldText = oldText + " ";
      } else {
        String firstChar = newText.substring(0, 1).toUpperCase();
        newText = firstChar + newText.substring(1);
      }
      mEditText.setText(oldText + newText);
      // Moves the cursor after the appended words so further typing continues at the end.
      mEditText.setSelection(mEditText.getText().length());
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @SuppressLint("NewApi")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mTeamKey = getArguments().getString("teamKey");
    mQueueKey = getArguments().getString("queueKey");
    mQueueName = getArguments().getString("queueName");
    mParentItemKey = getArguments().getString("parentItemKey");
    mParentItemDescription = getArguments().getString("parentItemDescription");
    mScrollAfterCreation = getArguments().getBoolean("scroll");
    vModeEnabled = getArguments().getBoolean("voice");
    LogUtils.LOGV(createTaskLogTag, "mVoices set to " + vModeEnabled);
    // Without a queue key the title falls back to the name "Inbox".
    if (TextUtils.isEmpty(mQueueKey)) {
      mQueueName = "Inbox";
    }

    // Pass null as the parent view because it's going in the dialog layout
    mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_task, null, false);

    mEditText = (EditText) mView.findViewById(R.id.txt_new_task);
    mButton = (ImageButton) mView.findViewById(R.id.btn_microphone);

    mEditText.setOnEditorActionListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Asks the package manager whether any activity handles the speech intent; with none, the
    // microphone button is disabled and a toast says so.
    PackageManager pm = getActivity().getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
        RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    if (activities.size() != 0) {
      mButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startSpeechRecognition();
        }
      });
    } else {
      mButton.setEnabled(false);
      Toast
        .makeText(getActivity(), "Sorry, speech recognition not supported!", Toast.LENGTH_LONG)
        .show();
    }

    builder.setView(mView);

    // A parent description switches the title to the subtask wording followed by that description;
    // otherwise the task wording is followed by the queue name.
    if (!TextUtils.isEmpty(mParentItemDescription)) {
      builder.setTitle(getResources().getText(R.string.dialog_create_subtask_title) + " "
          + mParentItemDescription);
    } else {
      builder.setTitle(getResources().getText(R.string.dialog_create_task_title) + " "
          + mQueueName);
    }

    //sets up onClickListeners for the dialog
    builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), cancelButtonListener);
    builder.setPositiveButton(getResources().getText(R.string.dialog_create), createButtonListener);
    builder.setNeutralButton(getResources().getText(R.string.dialog_edit_task), editButtonListener);

    mAlertDialog = builder.create();

    // In voice mode the keyboard stays closed while the recognizer runs; otherwise the text field
    // takes focus and the keyboard opens with the dialog.
    if (!vModeEnabled) {
      mEditText.requestFocus();
      mAlertDialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // The availability query is repeated at show time; in voice mode recognition starts by
        // itself, or a toast appears if no recognizer exists.
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

        if (vModeEnabled && activities.size() != 0) {
          startSpeechRecognition();
        } else if (vModeEnabled) {
          Toast
            .makeText(getActivity(), "Sorry, speech recognition not supported!",
              Toast.LENGTH_LONG).show();
        }
      }
    });

    return mAlertDialog;
  }

  @Override
  //if this dialog needs to be dismissed by a different listener than
  //the one created by default, adds that listener
  public void onDismiss(DialogInterface dialog) {
    // Runs the external listener before the fragment's own dismiss handling.
    if (mDismissListener != null) {
      mDismissListener.onDismiss(dialog);
    }
    super.onDismiss(dialog);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returning false leaves every editor action to the text field's default handling.
    return false;
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    mDismissListener = listener;
  }

  //Speech recognition
  public final void startSpeechRecognition() {
    // Builds a free-form recognition request with a prompt and up to 50 results; onActivityResult
    // keeps only the first match, found again through the request code.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your task...");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 50);
    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
  }

  /**
   * Create button: turns the typed text into a new item and hands it to AddItemTask.
   */
  public DialogInterface.OnClickListener createButtonListener =
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Start Create task AsyncTask
        GQAccount acct = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
        String input = mEditText.getText().toString();

        // Parse the quick-add input into an item
        GQItem parsedItem = ModelUtils.parseQuickAdd(acct, mTeamKey, input, getActivity());

        // A null queue key means the quick-add text chose no queue, so the dialog's queue, parent
        // and team are used; if the text named a queue, all three keep the parsed values.
        if (parsedItem.queueKey == null) {
          parsedItem.queueKey = mQueueKey;
          parsedItem.parentItemKey = mParentItemKey;
          parsedItem.teamKey = mTeamKey;
        }

        // The parsed fields are copied into ContentValues, which AddItemTask receives under
        // "contentValues" together with the scroll flag.
        ContentValues cv = new ContentValues();
        cv.put("description", parsedItem.description);
        cv.put("notes", parsedItem.notes);
        cv.put("dueDate", parsedItem.dueDate);
        cv.put("parentItemKey", parsedItem.parentItemKey);
        cv.put("dueTime", parsedItem.dueTime);
        cv.put("reminderType", parsedItem.reminderType);
        cv.put("reminderAmount", parsedItem.reminderAmount);
        cv.put("duration", parsedItem.duration);
        cv.put("tags", parsedItem.tags);
        cv.put("queueKey", parsedItem.queueKey);
        cv.put("parentItemKey", parsedItem.parentItemKey);
        cv.put("teamKey", parsedItem.teamKey);

        Bundle itemBundle = new Bundle();
        itemBundle.putBoolean("scrollAfterCreation", mScrollAfterCreation);
        itemBundle.putParcelable("contentValues", cv);
        // ancestorKey and assignList are put into the bundle only when they have a value, so the
        // task finds them missing rather than null.
        if (parsedItem.teamKey != null) {
          itemBundle.putString("ancestorKey", parsedItem.teamKey);
        }
        if (parsedItem.assignList != null) {
          itemBundle.putSerializable("assignList", parsedItem.assignList);
        }
        new AddItemTask(getActivity()).execute(itemBundle);

        // Send the event to the host activity
        if (mDismissListener != null) mDismissListener.onDismiss(dialog);
      }
    };

  /**
   * Edit button: parses the text the same way but opens EditItemActivity with the item as JSON
   * instead of saving it.
   */
  public DialogInterface.OnClickListener editButtonListener =
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String input = mEditText.getText().toString();
        GQAccount acct = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
        GQItem item = ModelUtils.parseQuickAdd(acct, mTeamKey, input, getActivity());
        // The owner is the current account taken from shared preferences.
        item.ownerAcctKey = acct.key;

        if (item.queueKey == null) {
          item.queueKey = mQueueKey;
          item.parentItemKey = mParentItemKey;
          // Unlike the Create path, the parent description is carried over too, because the editor
          // receives the whole item object.
          item.parentItemDescription = mParentItemDescription;
          item.teamKey = mTeamKey;
        }

        Intent intent = new Intent(getActivity().getApplicationContext(), EditItemActivity.class);
        intent.putExtra("itemObj", item.toJsonString());
        intent.putExtra("scrollAfterCreation", mScrollAfterCreation);
        startActivity(intent);

        // Send the event to the host activity
        if (mDismissListener != null) mDismissListener.onDismiss(dialog);
      }
    };

  /**
   * Cancel button: only notifies the external dismiss listener.
   */
  public DialogInterface.OnClickListener cancelButtonListener =
    new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Send the event to the host activity
        if (mDismissListener != null) mDismissListener.onDismiss(dialog);
      }
    };

}
