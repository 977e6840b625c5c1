/*
 * Runs the screen that creates or edits one item. onCreate reads the item JSON from the launching
 * intent, fills the form and starts two loaders: one for the item's stored assignments and one for
 * the queues it may be placed in. Checkbox and text listeners, and callbacks from the date, time,
 * tags, assignee and recurrence dialogs, change shared state (mDueDate, mItemTags,
 * mCurrentAssignments, mCurrentAttachments, mRecurRule) and set isDirty. saveItem turns that state
 * into ContentValues for an add or edit task, then starts one task per removed or added assignee.
 * onSaveInstanceState and the restore branch of onCreate carry the same state across recreation.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.QueueView;
import com.weltemex.android.app.dialogs.AssignmentsDialog;
import com.weltemex.android.app.dialogs.CalendarDialog;
import com.weltemex.android.app.dialogs.DueTimeDialog;
import com.weltemex.android.app.dialogs.GQDatePickerDialog;
import com.weltemex.android.app.dialogs.RecurDialog;
import com.weltemex.android.app.dialogs.SaveChangesDialog;
import com.weltemex.android.app.dialogs.TagsDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAssignment;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.AddAssignmentTask;
import com.weltemex.android.app.tasks.AddItemTask;
import com.weltemex.android.app.tasks.DeleteAssignmentTask;
import com.weltemex.android.app.tasks.EditItemTask;
import com.weltemex.android.app.tasks.PostTask;
import com.weltemex.android.app.util.AttachmentHelper;
import com.weltemex.android.app.util.CalendarConfigManager;
import com.weltemex.android.app.util.FlowLayout;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Implements each dialog's listener interface so those dialogs can call straight back into this
 * activity. It also handles both loaders' callbacks and the post-response callback that delivers a
 * pending attachment's icon.
 */
public class EditItemActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        GQDatePickerDialog.GQDatePickerDialogListener,
        DueTimeDialog.DueTimeDialogListener,
        TagsDialog.OnTagsSetListener,
        AssignmentsDialog.OnAssigneeSelectedListener,
        RecurDialog.OnRecurSetListener,
        PostTask.OnPostResponseListener {

    /**
     * The intent extras below name the values onCreate reads. "itemObj", "scrollAfterCreation" and
     * "editField" are read there as literal strings equal to ITEM_OBJECT, SCROLL_AFTER_CREATION
     * and EDIT_FIELD, so changing a constant alone does not change what is read.
     */
    public static final String DESCRIPTION_FIELD = "descriptionField";
    public static final String EDIT_FIELD = "editField";
    public static final String ITEM_ATTACHMENT_MIME_TYPE = "attachmentMimeType";
    public static final String ITEM_ATTACHMENT_RESOURCE_ID = "attachmentResourceId";
    public static final String ITEM_ATTACHMENT_STREAM = "attachmentStream";
    public static final String ITEM_OBJECT = "itemObj";
    public static final String NOTES_FIELD = "notesField";
    public static final String SCROLL_AFTER_CREATION = "scrollAfterCreation";
    public static final String LOG_TAG = LogUtils.makeLogTag(EditItemActivity.class);
    // Queue spinner columns and the views they are bound to
    public static final String[] QUEUE_SPINNER_FROM = {"queue_name", "queue_className", "containerName"};
    /**
     * Each view id at index i shows the column named at index i of QUEUE_SPINNER_FROM.
     * QueueViewBinder handles all three columns by their cursor index: queue_name is 3,
     * queue_className is 4 and containerName is 1 in QueueColumns.
     */
    public static final int[] QUEUE_SPINNER_TO = {R.id.spinner_queue_name, R.id.spinner_queue_box,
            R.id.spinner_category_name};
    /**
     * These bundle keys are written in onSaveInstanceState and read back in the restore branch of
     * onCreate, so each pair must stay identical.
     */
    public final String bundleDateKey = "dateObj";
    public final String bundleTagsKey = "itemTags";
    public final String bundleAttachmentsKey = "currentAttachments";
    public final String bundleDeletedKey = "deletedAssignments";
    public final String bundleNewAssignKey = "newAssignments";
    public final String bundleCurrentAssignKey = "currentAssignments";
    public final String bundleRecurKey = "recurRule";
    /**
     * Restored into isDirty so a rotation does not lose the fact that the user already changed
     * something.
     */
    public final String bundleDirtyKey = "dirty";
    // Data
    public GQItem mItemObj;
    /**
     * Filled from the item's tag string on first creation, replaced by onTagsSet, then sorted in
     * place and sent as a JSON array by saveItem.
     */
    public ArrayList<String> mItemTags;
    public ArrayList<GQAttachment> mCurrentAttachments;
    /**
     * Keyed by assignee email, matching the tag on each assignee row, which is how
     * assignmentRemoveListener finds the entry to drop.
     */
    public HashMap<String, GQAssignment> mCurrentAssignments;
    public Cursor mAssignmentCursor;
    public SimpleCursorAdapter mQueueAdapter;
    /**
     * Keys of stored assignments the user removed; saveItem starts one delete task for each key.
     * Assignments with no key never reach this list.
     */
    public ArrayList<String> mDeletedAssignments = new ArrayList<>();
    /**
     * Emails added in this session that still need an add task on save. For a new item onCreate
     * makes this the item's own assignList object, so later removals also change that list.
     */
    public ArrayList<String> mNewAssignments = new ArrayList<>();
    public boolean mScrollAfterCreation;
    /**
     * Set to true in onCreate, which shows the queue spinner. When false, the item's queue is
     * shown read-only and saveItem keeps mItemObj.queueKey.
     */
    public boolean mQueueSelectable;
    public boolean mProcessingAttachment = false;
    public CalendarConfigManager mCalendarConfig;
    public GQAccount mAccount;
    public GQRecurRule mRecurRule;
    /**
     * Read by onPostResponse, which sets its icon when one arrives and then adds it to
     * mCurrentAttachments.
     */
    public GQAttachment mPendingAttachment;
    // Views
    public TextView parentText;
    public EditText nameText;
    public TextView dateText;
    public TextView timeText;
    public CheckBox dateCheckBox;
    public CheckBox timeCheckBox;
    public CheckBox reminderCheckBox;
    public TextView reminderText;
    public TextView recurLabel;
    public TextView recurText;
    public Spinner reminderTypeSpinner;
    public Spinner reminderAmountSpinner;
    public TextView durationLabel;
    public Spinner durationSpinner;
    public FlowLayout tagsWrapper;
    public Button tagsEmpty;
    public LinearLayout attachmentsWrapper;
    public ImageView attachmentsAddButton;
    public LinearLayout assignmentsWrapper;
    public ImageView assignmentsAddButton;
    public EditText notesText;
    // For queue spinner
    public Spinner queueSpinner;
    public RelativeLayout staticQueueContainer;
    public TextView categoryName;
    public ImageView queueBox;
    public TextView queueName;
    /**
     * Null whenever the date checkbox is off. Otherwise it holds the due day, and also hour and
     * minute only while the time checkbox is on; with time off the hour is zero.
     */
    public Calendar mDueDate;
    /**
     * Set by nearly every edit path and by onBackPressed's comparisons. onBackPressed uses it to
     * choose between the save-changes dialog and closing at once.
     */
    public boolean isDirty = false;
    public ArrayList<String> reminderTypeLabels = new ArrayList<>();
    public ArrayList<String> reminderTypeValues = new ArrayList<>();
    /**
     * Stored reminder type values. The spinner position selects the value at the same index, so
     * the order must match the label array loaded from resources.
     */
    public String[] reminderTypeKeys = {"email", "sms", "alert"};
    /**
     * Used in place of reminderTypeKeys when the account does not allow SMS, so positions still
     * line up with the no-SMS label array.
     */
    public String[] reminderTypeKeysNoSms = {"email", "alert"};
    public ArrayAdapter mReminderTypeAdapter;
    public final String defaultReminderType = "email";

    public ArrayList<String> reminderAmountLabels = new ArrayList<>();
    public ArrayList<String> reminderAmountValues = new ArrayList<>();
    /**
     * Reminder offsets in minutes, matched by index to the reminder_amounts_array labels. onCreate
     * appends the configured default, or the item's own amount, when it is not in this list.
     */
    public String[] reminderAmountKeys = new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40", "45",
            "50", "55", "60", "120", "180", "360", "720", "1440", "2880", "4320", "5760",
            "7200", "8640", "10080"};
    public ArrayAdapter mReminderAmountAdapter;
    public final String defaultReminderAmount = "15";

    /**
     * The lists that currently back durationSpinner. applyDurationMode refills them from the date
     * or time lists, so a spinner position is only meaningful against these lists at that moment.
     */
    public ArrayList<String> durationLabels = new ArrayList<>();
    public ArrayList<String> durationValues = new ArrayList<>();
    public ArrayList<String> dateDurationLabels = new ArrayList<>();
    public ArrayList<String> dateDurationValues = new ArrayList<>();
    /**
     * Duration choices in minutes for all-day items; each is a whole number of days, for example
     * 2880 for two days.
     */
    public String[] dateDurationKeys = new String[]{"1440", "2880", "4320", "5760", "7200", "8640", "10080", "20160", "30240", "40320"};
    /**
     * Wraps durationLabels, not dateDurationLabels, so it refreshes the spinner for whichever mode
     * applyDurationMode last loaded.
     */
    public ArrayAdapter mDateDurationAdapter;
    public final String defaultDateDuration = "1440";

    public ArrayList<String> timeDurationLabels = new ArrayList<>();
    public ArrayList<String> timeDurationValues = new ArrayList<>();
    /**
     * Duration choices in minutes for items with a due time, from 5 minutes up to 40320.
     */
    public String[] timeDurationKeys = new String[]{"5", "10", "15", "30", "45", "60", "90", "120", "240", "480", "1440", "2880", "4320", "5760", "7200", "8640", "10080", "20160", "30240", "40320"};
    public final String defaultTimeDuration = "60";
    /**
     * dateMode and reminderDurationMode are passed to CalendarDialog to say which toggle asked for
     * it. applyDurationMode loads the time list only for dateTimeMode and the date list for any
     * other value.
     */
    public final int dateMode = 1;
    public final int dateTimeMode = 2;
    public final int noneMode = 0;
    public final int durationPromptMode = 1;
    public final int reminderDurationMode = 2;
    public final int attachmentMode = 3;
    public final int secondaryMode = 1;

    // Reusable TextWatcher for several EditTexts
    public TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Any keystroke, paste or deletion counts as a change, even one that puts back the
            // original text.
            isDirty = true;
        }
    };

    /**
     * Runs the date-checkbox rules, which may undo the click and show the calendar prompt instead.
     */
    public View.OnClickListener dateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            validateDateToggle();
        }
    };

    /**
     * Toggles whether the item has a due time. It is also called with a null view from
     * dueTimeClickListener, so it must not use its argument.
     */
    public View.OnClickListener timeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            // The due time defaults to the top of the next hour. For example, at 14:37 the hour
            // becomes 15 and the minute 0. At 23:30 the added hour rolls into the next day, but
            // only HOUR_OF_DAY is copied, so the due date keeps its day and gets 0:00.
            if (timeCheckBox.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, 1);
                mDueDate.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                mDueDate.set(Calendar.MINUTE, 0);
                updateTimeLabel();
                // Switches the spinner to the time list before selecting, because indexOf must
                // search the list that now backs the spinner.
                applyDurationMode(dateTimeMode);
                // onCreate appends the default time duration to the time list when it is missing,
                // so indexOf finds it here.
                durationSpinner.setSelection(durationValues.indexOf(getDefaultTimeDuration()));

            } else {
                // Clearing the hour and setting it to zero puts the due date back at midnight of
                // the same day, which is how an all-day date is kept.
                mDueDate.clear(Calendar.HOUR_OF_DAY);
                mDueDate.set(Calendar.HOUR_OF_DAY, 0);
                mDueDate.clear(Calendar.MINUTE);
                resetTimeLabel();
                applyDurationMode(durationPromptMode);
                durationSpinner.setSelection(durationValues.indexOf(getDefaultDateDuration()));
            }
        }
    };

    public View.OnClickListener reminderCheckClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            validateReminderToggle();
        }
    };

    public View.OnClickListener tagsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Hides the keyboard so it does not cover the tags dialog.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Passes the selected queue's team, or null for a queue without a team, so the dialog
            // works against the queue that is chosen now rather than the item's original one.
            TagsDialog dialog = TagsDialog.newInstance(mItemTags, getSelectedTeam());
            dialog.show(getSupportFragmentManager(), null);
        }
    };

    /**
     * Tapping the date text also switches the date on when it is off, then opens the picker.
     */
    public View.OnClickListener dueDateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean validated = true;

            if (!dateCheckBox.isChecked()) {
                dateCheckBox.setChecked(true);

                // validateDateToggle returns false when it showed the calendar prompt and undid
                // the checkbox; in that case the picker is not opened.
                if (validateDateToggle()) {
                    validated = true;

                } else {
                    validated = false;
                }
            }

            if (validated) {
                isDirty = true;
                GQDatePickerDialog dueDateDialog = GQDatePickerDialog.newInstance(mDueDate, false);
                dueDateDialog.setListener(EditItemActivity.this);
                // The tag lets onResume find this dialog after recreation and reattach the
                // activity as its listener.
                dueDateDialog.show(getSupportFragmentManager(), "dueDateDialog");
            }
        }
    };

    public View.OnClickListener dueTimeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Turning the time on through the time listener first sets a default hour, so the
            // dialog opens on that hour rather than midnight.
            if (!timeCheckBox.isChecked()) {
                timeCheckBox.setChecked(true);
                timeClickListener.onClick(null);
            }

            isDirty = true;

            // The time dialog is shown without a tag; its result arrives in onFinishDueTimeDialog.
            DueTimeDialog dueDateDialog = DueTimeDialog.newInstance(mDueDate);
            dueDateDialog.show(getSupportFragmentManager(), null);
        }
    };

    // Explicitly intercept click on reminder text to handle auto check
    public View.OnClickListener reminderTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Only reacts when the reminder is off. Once on, the spinners replace this text, so a
            // later tap has nothing to do.
            if (!reminderCheckBox.isChecked()) {
                reminderCheckBox.setChecked(true);
                validateReminderToggle();
            }
        }
    };

    public View.OnClickListener recurClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            // mRecurRule may be null here, meaning no repetition; the due date is passed so the
            // dialog can build around it.
            RecurDialog dialog = RecurDialog.newInstance(mRecurRule, mDueDate);
            dialog.show(getSupportFragmentManager(), null);
        }
    };

    public View.OnClickListener attachClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            // At most ten attachments per item; a further tap only shows the limit dialog.
            if (mCurrentAttachments.size() >= 10) {
                AttachmentHelper.showMaxAttachmentsDialog(EditItemActivity.this);
                return;
            }

            // Adding needs a connection, so when offline only a notice is shown.
            if (!SyncUtils.isOnline(getApplicationContext())) {
                AttachmentHelper.showNotOnlineDialog(EditItemActivity.this);
                return;
            }

            // The chosen file comes back through onActivityResult.
            AttachmentHelper.showAttachFromDialog(getBaseContext(), EditItemActivity.this, null);
        }
    };

    public View.OnClickListener attachmentRemoveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            // Each attachment row is tagged with its attachment's combo id in addAttachmentRow.
            // The delete icon's parent is that row.
            RelativeLayout attachmentRow = (RelativeLayout) v.getParent();
            String attachmentComboId = (String) attachmentRow.getTag();

            int idx = 0;
            // Removes the first attachment whose combo id matches. The loop breaks right after
            // remove, so the iterator is never advanced over a changed list.
            for (GQAttachment attachment : mCurrentAttachments) {
                if (attachment.getComboId().equals(attachmentComboId)) {
                    mCurrentAttachments.remove(idx);
                    break;
                }

                idx++;
            }

            // Hiding the empty wrapper matches what showAttachments does for an empty list.
            attachmentsWrapper.removeView(attachmentRow);
            if (attachmentsWrapper.getChildCount() == 0) {
                attachmentsWrapper.setVisibility(View.GONE);
            }
        }
    };

    public View.OnClickListener assignmentRemoveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            RelativeLayout assignmentRow = (RelativeLayout) v.getParent();
            String assigneeEmail = (String) assignmentRow.getTag();

            // The row tag is the assignee email, which is also the map key.
            GQAssignment mAssignment = mCurrentAssignments.get(assigneeEmail);
            mCurrentAssignments.remove(assigneeEmail);

            assignmentsWrapper.removeView(assignmentRow);
            if (assignmentsWrapper.getChildCount() == 0) {
                assignmentsWrapper.setVisibility(View.GONE);
            }

            // An assignment without a key was added in this session and never stored, so dropping
            // its email from the pending adds is enough. A stored one needs its key queued for a
            // delete task on save.
            if (mAssignment.key == null) {
                // Safe to remove list item
                mNewAssignments.remove(mAssignment.email);
            } else {
                // Must keep item in list in order to remove from database
                mDeletedAssignments.add(mAssignment.key);
            }
        }
    };

    public View.OnClickListener assigneeAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            isDirty = true;

            // Hides the keyboard before the assignee picker opens; the chosen email arrives in
            // onAssigneeSelected.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            AssignmentsDialog assignDialog = AssignmentsDialog.newInstance();
            assignDialog.show(getSupportFragmentManager(), null);
        }
    };

    /**
     * Returns a new formatter on each call, using the default locale; the pattern gives short
     * weekday, short month, day and four-digit year.
     */
    public static SimpleDateFormat newDateFormat() {

        return new SimpleDateFormat("EEE, MMM d, yyyy");
    }

    /**
     * Hour on a 12-hour clock without padding, two-digit minutes and an AM/PM marker.
     */
    public static SimpleDateFormat newTimeFormat() {

        return new SimpleDateFormat("h:mm a");
    }

    /**
     * Needs mDueDate to be non-null. It shows the date and every field that depends on a date,
     * including the time, reminder, recurrence and duration rows.
     */
    public final void showDateFields() {

        dateText.setText(newDateFormat().format(mDueDate.getTime()));
        dateText.setClickable(true);
        dateText.setTextColor(Color.parseColor("#000000"));
        timeText.setVisibility(View.VISIBLE);
        timeCheckBox.setVisibility(View.VISIBLE);
        reminderCheckBox.setVisibility(View.VISIBLE);
        reminderText.setVisibility(View.VISIBLE);
        recurLabel.setVisibility(View.VISIBLE);
        recurText.setVisibility(View.VISIBLE);
        durationLabel.setVisibility(View.VISIBLE);
        durationSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the "add reminder" text for the type and amount spinners.
     */
    public final void showReminderFields() {

        reminderText.setVisibility(View.GONE);
        reminderTypeSpinner.setVisibility(View.VISIBLE);
        reminderAmountSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Needs mDueDate to be set; black text marks a real time, unlike the grey placeholder from
     * resetTimeLabel.
     */
    public final void updateTimeLabel() {

        timeText.setText(newTimeFormat().format(mDueDate.getTime()));
        timeText.setClickable(true);
        timeText.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Builds one assignee row and appends it to assignmentsWrapper. It returns the email TextView,
     * though the shown callers ignore the result.
     */
    public final View addAssigneeRow(GQAssignment assignment) {

        Context mContext = getApplicationContext();

        int margin3;
        int margin10;
        int margin13;
        int margin15;

        int blackColor = Color.parseColor("#000000");

        // Calculate density-independent pixels
        margin3 = UIUtils.dpToPixels(mContext, 3);
        margin10 = UIUtils.dpToPixels(mContext, 10);
        margin13 = UIUtils.dpToPixels(mContext, 13);
        margin15 = UIUtils.dpToPixels(mContext, 15);

        RelativeLayout rlTemp;
        TextView tvEmail;
        ImageView ivCheckbox;
        TextView tvDate;

        // Set up outer RelativeLayout for a subitem row
        rlTemp = new RelativeLayout(mContext);
        LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        rlp1.setMargins(0, 0, 0, 0);
        rlTemp.setLayoutParams(rlp1);
        // The row tag is how assignmentRemoveListener maps a tapped row back to
        // mCurrentAssignments.
        rlTemp.setTag(assignment.email);

        // Set up ImageView delete icon
        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rlp7.setMargins(0, margin3, 0, margin10);
        // The delete icon is pinned to the right edge of the row.
        rlp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageView iv_delete = new ImageView(mContext);
        iv_delete.setImageResource(R.drawable.ic_action_delete_assignment);
        iv_delete.setLayoutParams(rlp7);
        iv_delete.setOnClickListener(assignmentRemoveListener);
        rlTemp.addView(iv_delete);

        // Set up TextView email address
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        rlp2.setMargins(0, margin10, margin15, margin10);

        tvEmail = new TextView(mContext);
        tvEmail.setText(assignment.email);
        // The ids 1 and 2 only need to be unique inside this row, because the RIGHT_OF rules below
        // resolve within the enclosing RelativeLayout.
        tvEmail.setId(1);
        tvEmail.setTextSize(18);
        tvEmail.setTextColor(blackColor);
        tvEmail.setLayoutParams(rlp2);
        rlTemp.addView(tvEmail);

        // A completed assignment also shows a checked box and the completion date to the right of
        // the email.
        if (assignment.completed) {
            // Set up ImageView checkbox
            RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            rlp3.setMargins(0, margin13, margin15, margin10);
            rlp3.addRule(RelativeLayout.RIGHT_OF, tvEmail.getId());

            ivCheckbox = new ImageView(mContext);
            ivCheckbox.setId(2);
            ivCheckbox.setImageResource(R.drawable.checkbox_small);
            ivCheckbox.setLayoutParams(rlp3);
            // Forces the checked state on the checkbox drawable without an actual CheckBox widget.
            ivCheckbox.setImageState(new int[]{android.R.attr.state_checked}, true);
            rlTemp.addView(ivCheckbox);

            // Set up TextView date
            RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            rlp4.setMargins(0, margin10, margin15, margin10);
            rlp4.addRule(RelativeLayout.RIGHT_OF, ivCheckbox.getId());

            tvDate = new TextView(mContext);
            // Shows the completion date as short month and day.
            tvDate.setText(UIUtils.formatDateString(assignment.dateCompleted, "MMM d"));
            tvDate.setTextSize(18);
            tvDate.setTextColor(blackColor);
            tvDate.setLayoutParams(rlp4);
            rlTemp.addView(tvDate);
        }

        LinearLayout rlSubWrapper = (LinearLayout) assignmentsWrapper;
        rlSubWrapper.addView(rlTemp);

        return tvEmail;
    }

    /**
     * Builds one attachment row: a delete icon on the right, and the name with the file-type icon
     * drawn as a left-aligned background. Margins are passed in already converted to pixels, so
     * showAttachments computes them once per list.
     */
    public final View addAttachmentRow(
            GQAttachment attachment,
            int rowMarginLeft,
            int rowMarginBottom,
            int deleteMarginTop,
            int deleteMarginBottom,
            int nameMarginTop,
            int nameMarginRight,
            int nameMarginBottom,
            int namePaddingLeft) {

        Context mContext = getApplicationContext();

        int greyColor = Color.parseColor("#8F8F8F");

        RelativeLayout rlTemp;
        TextView tvName;
        ImageView ivDelete;

        // Set up RelativeLayout for an attachment row
        rlTemp = new RelativeLayout(mContext);

        LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        rlp1.setMargins(rowMarginLeft, 0, 0, rowMarginBottom);

        rlTemp.setLayoutParams(rlp1);
        // The combo id tag lets attachmentRemoveListener find the matching entry in
        // mCurrentAttachments.
        rlTemp.setTag(attachment.getComboId());

        // Set up ImageView delete icon
        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp7.setMargins(0, deleteMarginTop, 0, deleteMarginBottom);
        rlp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ivDelete = new ImageView(mContext);
        ivDelete.setImageResource(R.drawable.ic_action_delete_assignment);
        ivDelete.setLayoutParams(rlp7);
        ivDelete.setOnClickListener(attachmentRemoveListener);
        rlTemp.addView(ivDelete);

        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp2.setMargins(0, nameMarginTop, nameMarginRight, nameMarginBottom);

        tvName = new TextView(mContext);
        tvName.setText(attachment.name);
        tvName.setTextSize(13);
        tvName.setTextColor(greyColor);
        // Left padding keeps the name text clear of the icon drawn at the left of its background.
        tvName.setPadding(namePaddingLeft, 0, 0, 0);
        tvName.setLayoutParams(rlp2);

        int iconResourceId = UIUtils.getAttachmentIconId(attachment.icon);
        // The cast requires the icon resource to be a bitmap; a drawable of another kind would
        // throw a ClassCastException here.
        BitmapDrawable bd = (BitmapDrawable) mContext.getResources().getDrawable(iconResourceId);

        bd.setGravity(Gravity.LEFT);
        tvName.setBackgroundDrawable(bd);

        rlTemp.addView(tvName);

        LinearLayout rlSubWrapper = (LinearLayout) attachmentsWrapper;
        rlSubWrapper.addView(rlTemp);

        return tvName;
    }

    /**
     * Turns the date off in the UI. It also unchecks and hides the time and reminder toggles, so
     * neither can stay on without a date.
     */
    public final void hideDateFields() {

        dateText.setText(R.string.set_date);
        dateText.setClickable(true);
        dateText.setTextColor(Color.parseColor("#AFAFAF"));
        recurLabel.setVisibility(View.GONE);
        recurText.setVisibility(View.GONE);
        durationLabel.setVisibility(View.GONE);
        durationSpinner.setVisibility(View.GONE);

        timeText.setVisibility(View.GONE);
        // Unchecking here only changes widget state; the time listener does not run, so mDueDate
        // is left as it is.
        timeCheckBox.setChecked(false);
        timeCheckBox.setVisibility(View.GONE);
        resetTimeLabel();
        reminderText.setVisibility(View.GONE);
        reminderCheckBox.setChecked(false);
        reminderCheckBox.setVisibility(View.GONE);
        hideReminderFields();
    }

    /**
     * Hides the reminder spinners. The "add reminder" text comes back only while the reminder
     * checkbox is on screen.
     */
    public final void hideReminderFields() {

        // isShown is false when called from hideDateFields, because the checkbox was just hidden,
        // so the text stays hidden there.
        if (reminderCheckBox.isShown()) {
            reminderText.setVisibility(View.VISIBLE);
        }
        reminderTypeSpinner.setVisibility(View.GONE);
        reminderAmountSpinner.setVisibility(View.GONE);
    }

    public final void resetTimeLabel() {
        timeText.setText(R.string.set_time);
        timeText.setClickable(true);
        timeText.setTextColor(Color.parseColor("#AFAFAF"));
    }

    /**
     * Reads the team columns from the queue row selected in the spinner. It requires the queue
     * loader to have delivered a cursor. It returns null when that queue belongs to no team.
     */
    public final GQTeam getSelectedTeam() {

        Cursor queueCursor = mQueueAdapter.getCursor();
        // Moves the adapter's shared cursor, so any code that reads that cursor afterwards sees it
        // at the selected row.
        queueCursor.moveToPosition(queueSpinner.getSelectedItemPosition());

        String queueTeamKey = queueCursor.getString(QueueQuery.TEAM_KEY);

        if (queueTeamKey == null)
            return null;

        GQTeam team = new GQTeam();
        team.id = queueCursor.getInt(QueueQuery.TEAM_ID);
        team.key = queueCursor.getString(QueueQuery.TEAM_KEY);
        team.dateCreated = queueCursor.getString(QueueQuery.TEAM_DATE_CREATED);
        team.name = queueCursor.getString(QueueQuery.TEAM_NAME);
        team.ownerAcctKey = queueCursor.getString(QueueQuery.TEAM_OWNER_ACCT_KEY);
        // SQLite has no boolean column type here, so any non-zero value counts as locked.
        team.tagsLocked = queueCursor.getInt(QueueQuery.TEAM_TAGS_LOCKED) != 0;

        return team;
    }

    /**
     * Like getSelectedTeam, this needs the loaded queue cursor and moves it to the spinner's
     * position.
     */
    public final String getSelectedQueueKey() {

        Cursor queueCursor = mQueueAdapter.getCursor();
        queueCursor.moveToPosition(queueSpinner.getSelectedItemPosition());

        return queueCursor.getString(QueueQuery.KEY);
    }

    /**
     * The calendar settings are looked up per account and per the item's team key, which is null
     * for a personal item.
     */
    public final boolean hasCalendarIntegration() {

        return mCalendarConfig.getCalendarIntegration(mAccount, mItemObj.teamKey);
    }

    /**
     * These four getters return the team or account setting from the calendar config, or the class
     * default when the config returns null.
     */
    public final String getDefaultDateDuration() {

        final String duration = mCalendarConfig.getDefaultDateDuraton(mAccount, mItemObj.teamKey);
        if (duration != null) {
            return duration;
        }
        return defaultDateDuration;
    }

    public final String getDefaultReminderAmount() {

        final String duration = mCalendarConfig.getDefaultReminderAmount(mAccount, mItemObj.teamKey);
        if (duration != null) {
            return duration;
        }
        return defaultReminderAmount;
    }

    public final String getDefaultReminderType() {

        final String duration = mCalendarConfig.getDefaultReminderType(mAccount, mItemObj.teamKey);
        if (duration != null) {
            return duration;
        }
        return defaultReminderType;
    }

    public final String getDefaultTimeDuration() {

        final String duration = mCalendarConfig.getDefaultTimeDuration(mAccount, mItemObj.teamKey);
        if (duration != null) {
            return duration;
        }
        return defaultTimeDuration;
    }

    /**
     * Applies a click on the date checkbox, which has already flipped its state. It returns false
     * when it undid the click to show the calendar prompt instead.
     */
    public final boolean validateDateToggle() {

        // For a personal item with no calendar integration, the first date toggle is undone and
        // the prompt is shown once. The flag is saved to the account, so later toggles skip this
        // branch.
        if (mItemObj.teamKey == null && !hasCalendarIntegration() && !mAccount.settings_calendarPrompt) {
            dateCheckBox.setChecked(!dateCheckBox.isChecked());
            mAccount.settings_calendarPrompt = true;
            WelteMexSharedPrefs.saveAccount(getApplicationContext(), mAccount);
            showCalendarDialog(dateMode);
            return false;
        }

        isDirty = true;

        if (dateCheckBox.isChecked()) {

            // If user just checked show date fields
            Calendar today = Calendar.getInstance();

            // clear followed by set of year, month and day gives midnight today with all other
            // fields reset.
            mDueDate = Calendar.getInstance();
            mDueDate.clear();
            mDueDate.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

            showDateFields();

            // Set default reminder and type
            if (mCalendarConfig.getDefaultReminderType(mAccount, mItemObj.teamKey) != null) {
                reminderTypeSpinner.setSelection(reminderTypeValues.indexOf(getDefaultReminderType()));
                reminderAmountSpinner.setSelection(reminderAmountValues.indexOf(getDefaultReminderAmount()));
                reminderCheckBox.setChecked(true);
                showReminderFields();
            }

            //set default duration
            applyDurationMode(durationPromptMode);
            durationSpinner.setSelection(durationValues.indexOf(getDefaultDateDuration()));
        } else {

            // Turning the date off also drops the recurrence, since a rule without a due date is
            // not saved.
            mDueDate = null;
            mRecurRule = null;

            hideDateFields();
        }

        return true;
    }

    /**
     * Applies a click on the reminder checkbox. Without calendar integration, every attempt to
     * switch it on is undone and the calendar prompt is shown.
     */
    public final boolean validateReminderToggle() {

        isDirty = true;

        if (reminderCheckBox.isChecked() && !hasCalendarIntegration()) {
            reminderCheckBox.setChecked(!reminderCheckBox.isChecked());
            showCalendarDialog(reminderDurationMode);
            return false;
        }

        if (reminderCheckBox.isChecked()) {
            reminderTypeSpinner.setSelection(reminderTypeValues.indexOf(getDefaultReminderType()));
            reminderAmountSpinner.setSelection(reminderAmountValues.indexOf(getDefaultReminderAmount()));
            showReminderFields();
        } else {

            hideReminderFields();
        }

        return true;
    }

    /**
     * Rebuilds the assignee rows. With a loader cursor it reads rows in the query's email order
     * and adds them to the map. With null it redraws from the map, sorted by email.
     */
    public final void loadAssignments(Cursor cursor) {

        assignmentsWrapper.removeAllViews();

        GQAssignment assignment;

        if (cursor != null) {
            // The loader may hand back a cursor that was already iterated, so it is rewound to
            // before the first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                assignment = assignmentFromRow(cursor);

                // put overwrites by email, so a reload does not duplicate map entries. The rows
                // themselves were cleared above.
                mCurrentAssignments.put(assignment.email, assignment);
                addAssigneeRow(assignment);
            }

        } else {

            // HashMap order is arbitrary, so the emails are sorted to give a stable row order.
            ArrayList<String> assignments = new ArrayList<>(mCurrentAssignments.keySet());
            Collections.sort(assignments);

            for (String email : assignments) {
                addAssigneeRow(mCurrentAssignments.get(email));
            }
        }

        if (mCurrentAssignments.size() > 0) {
            assignmentsWrapper.setVisibility(View.VISIBLE);
        } else {
            assignmentsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Maps one assignment row using the AssignmentQuery indexes, which must follow the order of
     * AssignmentColumns.
     */
    public GQAssignment assignmentFromRow(Cursor cursor) {

        GQAssignment assignment = new GQAssignment();

        assignment.id = cursor.getInt(AssignmentQuery._ID);
        assignment.key = cursor.getString(AssignmentQuery.KEY);
        assignment.email = cursor.getString(AssignmentQuery.EMAIL);
        assignment.ownerAcctKey = cursor.getString(AssignmentQuery.OWNER_ACCT_KEY);
        assignment.ownerEmail = cursor.getString(AssignmentQuery.OWNER_EMAIL);
        assignment.assigneeAcctKey = cursor.getString(AssignmentQuery.ASSIGNEE_ACCT_KEY);
        assignment.itemKey = cursor.getString(AssignmentQuery.ITEM_KEY);
        assignment.comment = cursor.getString(AssignmentQuery.COMMENT);
        // Stored as an integer; any non-zero value means completed.
        assignment.completed = cursor.getInt(AssignmentQuery.COMPLETED) != 0;
        assignment.dateCompleted = cursor.getString(AssignmentQuery.DATE_COMPLETED);

        return assignment;
    }

    /**
     * Clears and rebuilds every attachment row from the list; a null list just leaves the wrapper
     * empty and hidden.
     */
    public final void showAttachments(ArrayList attachments) {

        LogUtils.LOGV(LOG_TAG, "attachments : " + attachments);

        attachmentsWrapper.removeAllViews();

        Context mContext = getApplicationContext();

        int rowMarginLeft;
        int rowMarginBottom;
        int deleteMarginTop;
        int deleteMarginBottom;
        int nameMarginTop;
        int nameMarginRight;
        int nameMarginBottom;
        int namePaddingLeft;

        // Calculate density-independent pixels
        rowMarginLeft = UIUtils.dpToPixels(mContext, 5);
        rowMarginBottom = UIUtils.dpToPixels(mContext, 5);
        deleteMarginTop = UIUtils.dpToPixels(mContext, 4);
        deleteMarginBottom = UIUtils.dpToPixels(mContext, 5);
        nameMarginTop = UIUtils.dpToPixels(mContext, 10);
        nameMarginRight = UIUtils.dpToPixels(mContext, 30);
        nameMarginBottom = UIUtils.dpToPixels(mContext, 5);
        namePaddingLeft = UIUtils.dpToPixels(mContext, 30);

        if (attachments != null) {
            int attachmentSize = attachments.size();
            for (int i = 0; i < attachmentSize; i++) {
                addAttachmentRow((GQAttachment) attachments.get(i), rowMarginLeft, rowMarginBottom, deleteMarginTop,
                        deleteMarginBottom, nameMarginTop, nameMarginRight, nameMarginBottom, namePaddingLeft);
            }
        }

        if (attachmentsWrapper.getChildCount() == 0) {
            attachmentsWrapper.setVisibility(View.GONE);
        } else {
            attachmentsWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Points durationSpinner's backing lists at the date or time durations. The adapter must
     * already exist, because it is notified at the end.
     */
    public final void applyDurationMode(int mode) {

        if (mode == dateTimeMode) {
            durationValues.clear();
            durationValues.addAll(timeDurationValues);
            durationLabels.clear();
            durationLabels.addAll(timeDurationLabels);
        } else {
            durationValues.clear();
            durationValues.addAll(dateDurationValues);
            durationLabels.clear();
            durationLabels.addAll(dateDurationLabels);
        }

        // If the item's stored duration is not in the new list it is appended with a generated
        // label, so the spinner can still show it.
        if (mItemObj.duration != null && !TextUtils.isEmpty(mItemObj.duration)) {
            int durationPosition = durationValues.indexOf(mItemObj.duration);
            LogUtils.LOGV(LOG_TAG, "durationPosition: " + durationPosition);

            if (durationPosition == -1) {
                try {
                    Integer.parseInt(mItemObj.duration);
                    durationValues.add(mItemObj.duration);
                    // Labels come from the minute value. For example, 2880 gives "2 days", 180
                    // gives "3 hours" because 180 % 1440 is not 0 but 180 % 60 is, and 100 gives
                    // "100 minutes".
                    if (Integer.parseInt(mItemObj.duration) % 1440 == 0) {
                        durationLabels.add(Integer.parseInt(mItemObj.duration) / 1440 + " days");
                    } else if (Integer.parseInt(mItemObj.duration) % 60 == 0) {
                        durationLabels.add(Integer.parseInt(mItemObj.duration) / 60 + " hours");
                    } else {
                        durationLabels.add(mItemObj.duration + " minutes");
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

        // mDateDurationAdapter wraps durationLabels, so this redraws the spinner from the lists
        // just rebuilt.
        mDateDurationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 20 matches the AttachFileActivity launch in onCreate.
        if (requestCode == 20 /* request_attach code */) {

            if (resultCode == RESULT_OK) {

                boolean alreadyAttached = false;

                String json = intent.getStringExtra("attachmentJson");
                // Records whether the attach screen reported that the file is still being
                // processed.
                mProcessingAttachment = intent.getBooleanExtra("processingAttachment", false);

                if (json != null) {

                    GQAttachment attachment = GQModel.fromJsonString(json, GQAttachment.class);

                    for (GQAttachment attached : mCurrentAttachments) {

                        // && binds tighter than ||, so the file counts as already attached when
                        // either both ids match or both drive ids match; a null on either side
                        // never matches.
                        if (attached.id != null && attachment.id != null && attached.id.equals(attachment.id) ||
                                attached.driveId != null && attachment.driveId != null && attached.driveId.equals(attachment.driveId))
                        {
                            alreadyAttached = true;

                            Toast.makeText(this, "Selected file already attached", Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // The list is only added to and redrawn when the file is new. A result with no
                    // JSON still redraws the current list.
                    if (!alreadyAttached) {
                        mCurrentAttachments.add(attachment);
                    }
                }

                if (!alreadyAttached) {
                    showAttachments(mCurrentAttachments);
                }
            }
        }
    }

    @Override
    public void onAssigneeSelected(String assigneeEmail) {

        // Shown first, so the wrapper becomes visible even when the email turns out to be a
        // duplicate.
        assignmentsWrapper.setVisibility(View.VISIBLE);

        assigneeEmail = assigneeEmail.toLowerCase();

        // Compares against each assignment's stored email rather than the map key.
        for (GQAssignment assignment : mCurrentAssignments.values()) {

            if (TextUtils.equals(assignment.email, assigneeEmail)) {
                return;
            }
        }

        GQAssignment assignment = new GQAssignment();
        assignment.email = assigneeEmail;
        mCurrentAssignments.put(assigneeEmail, assignment);
        addAssigneeRow(assignment);
        // Queued so saveItem starts an add task for this assignee.
        mNewAssignments.add(assigneeEmail);
    }

    @Override
    public void onBackPressed() {

        // When the queue is not selectable, the item's own key is used, so the queue never counts
        // as changed.
        String newQueueKey = mQueueSelectable ? getSelectedQueueKey() : mItemObj.queueKey;

        boolean queueDirty = !TextUtils.equals(newQueueKey, mItemObj.queueKey);
        // Duration counts only while a date is set. The selected position is read from
        // durationValues, which must still match the spinner's current list.
        boolean durationDirty = dateCheckBox.isChecked()
                && !TextUtils.equals(durationValues.get(durationSpinner.getSelectedItemPosition()), mItemObj.duration);
        boolean reminderDirty = reminderCheckBox.isChecked()
                && (!TextUtils.equals(reminderTypeValues.get(
                reminderTypeSpinner.getSelectedItemPosition()), mItemObj.reminderType) || !TextUtils.equals(reminderAmountValues.get(reminderAmountSpinner.getSelectedItemPosition()), mItemObj.reminderAmount));

        if (queueDirty || durationDirty || reminderDirty) {

            isDirty = true;
        }

        if (isDirty) {
            SaveChangesDialog dialog = SaveChangesDialog.newInstance();
            dialog.show(getSupportFragmentManager(), null);

        } else {
            // With nothing changed, the activity closes without saving.
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_item);

        // The config is reloaded before the default getters below read from it.
        mCalendarConfig = CalendarConfigManager.getInstance(getSupportFragmentManager());
        mCalendarConfig.reload(getApplicationContext());
        UIUtils.fixLGLayoutBug(this);

        // The item arrives as a JSON string and is parsed into the model that most later code
        // reads.
        mItemObj = GQModel.fromJsonString(getIntent().getStringExtra("itemObj"), GQItem.class);
        mScrollAfterCreation = getIntent().getBooleanExtra("scrollAfterCreation", false);
        String editField = getIntent().getStringExtra("editField");

        mAccount = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
        LogUtils.LOGV(LOG_TAG, "mItemObj " + mItemObj.toJsonString());

        // A stream path in the intent means a file should be attached as soon as the screen opens;
        // see the launch further down.
        String attachment = getIntent().getStringExtra(ITEM_ATTACHMENT_STREAM);
        String mimeType = getIntent().getStringExtra(ITEM_ATTACHMENT_MIME_TYPE);
        getIntent().getStringExtra(ITEM_ATTACHMENT_RESOURCE_ID);

        // Always true here, so the queue spinner branch below is the one that runs.
        mQueueSelectable = true;

        queueSpinner = (Spinner) findViewById(R.id.spinner_queue);
        staticQueueContainer = (RelativeLayout) findViewById(R.id.static_queue_container);
        categoryName = (TextView) findViewById(R.id.spinner_category_name);
        queueBox = (ImageView) findViewById(R.id.spinner_queue_box);
        queueName = (TextView) findViewById(R.id.spinner_queue_name);
        parentText = (TextView) findViewById(R.id.txt_parent);
        nameText = (EditText) findViewById(R.id.txt_name);
        dateCheckBox = (CheckBox) findViewById(R.id.checkbox_date);
        dateText = (TextView) findViewById(R.id.txt_date);
        timeCheckBox = (CheckBox) findViewById(R.id.checkbox_time);
        timeText = (TextView) findViewById(R.id.txt_time);
        reminderCheckBox = (CheckBox) findViewById(R.id.checkbox_reminder);
        reminderText = (TextView) findViewById(R.id.txt_reminder);
        reminderTypeSpinner = (Spinner) findViewById(R.id.spinner_reminder_type);
        reminderAmountSpinner = (Spinner) findViewById(R.id.spinner_reminder_amount);
        recurLabel = (TextView) findViewById(R.id.txt_recur_label);
        recurText = (TextView) findViewById(R.id.txt_recur);
        durationLabel = (TextView) findViewById(R.id.txt_duration_label);
        durationSpinner = (Spinner) findViewById(R.id.spinner_duration);
        tagsWrapper = (FlowLayout) findViewById(R.id.tags_wrapper);
        tagsEmpty = (Button) findViewById(R.id.tags_empty);
        attachmentsWrapper = (LinearLayout) findViewById(R.id.attachments_wrapper);
        attachmentsAddButton = (ImageView) findViewById(R.id.txt_attachments_add);
        assignmentsWrapper = (LinearLayout) findViewById(R.id.assignments_wrapper);
        assignmentsAddButton = (ImageView) findViewById(R.id.txt_assignments_add);
        notesText = (EditText) findViewById(R.id.txt_notes);

        // The value lists are filled from the key arrays first, so the default lookups and appends
        // below have entries to check.
        Collections.addAll(reminderTypeValues, reminderTypeKeys);
        Collections.addAll(reminderAmountValues, reminderAmountKeys);
        Collections.addAll(dateDurationValues, dateDurationKeys);
        Collections.addAll(timeDurationValues, timeDurationKeys);

        mCurrentAssignments = new HashMap<>();
        mCurrentAttachments = new ArrayList<>();

        // First creation loads from the item; otherwise the saved bundle replaces the item's
        // values for dates, tags, assignments, attachments and recurrence.
        if (savedInstanceState == null) {

            if (mItemObj.key != null) {
                // Loader 1 fetches this item's stored assignments; its rows reach loadAssignments
                // through onLoadFinished.
                getSupportLoaderManager().restartLoader(1, null, this);

            } else {
                // A new item has no stored assignments, so its assignList becomes both the shown
                // rows and the pending adds.
                if (mItemObj.assignList != null) {
                    for (String email : mItemObj.assignList) {
                        mCurrentAssignments.put(email, new GQAssignment(email));
                    }
                    mNewAssignments = mItemObj.assignList;
                }
                loadAssignments(null);
            }

            mRecurRule = mItemObj.recurRule;

            // The item's own attachment list becomes the working list and is changed in place from
            // then on.
            if (mItemObj.attachments != null) {
                mCurrentAttachments = mItemObj.attachments;
            }

            // Passes the stream path and MIME type to AttachFileActivity with action 5. The result
            // returns to onActivityResult under request code 20.
            if (attachment != null && !attachment.isEmpty()) {
                Intent intent = new Intent(getBaseContext(), AttachFileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("bundleAction", 5);
                intent.putExtra("bundleStreamPath", attachment);
                intent.putExtra("bundleStreamMimeType", mimeType);
                startActivityForResult(intent, 20);
            }

        } else {

            // mDueDate is restored as a Calendar, null meaning no date. The lists are restored as
            // the same serialized ArrayLists.
            mDueDate = (Calendar) savedInstanceState.getSerializable(bundleDateKey);
            mItemTags = (ArrayList<String>) savedInstanceState.getSerializable(bundleTagsKey);
            mDeletedAssignments = (ArrayList<String>) savedInstanceState.getSerializable(bundleDeletedKey);
            mNewAssignments = (ArrayList<String>) savedInstanceState.getSerializable(bundleNewAssignKey);
            isDirty = savedInstanceState.getBoolean(bundleDirtyKey);

            // Assignments were saved as email-to-JSON pairs and are rebuilt into model objects
            // here.
            Map<String, String> map = (HashMap<String, String>) savedInstanceState.getSerializable(bundleCurrentAssignKey);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                mCurrentAssignments.put(entry.getKey(), GQModel.fromJsonString(entry.getValue(), GQAssignment.class));
            }

            String recurRuleString = savedInstanceState.getString(bundleRecurKey);

            if (recurRuleString != null) {
                mRecurRule = GQModel.fromJsonString(recurRuleString, GQRecurRule.class);
            } else {
                mRecurRule = null;
            }

            // Redraws the restored assignments from the map without waiting for a loader.
            loadAssignments(null);

            // Attachments were saved as one JSON string each and are appended back to the empty
            // list created above.
            ArrayList<String> attachList = (ArrayList<String>) savedInstanceState.getSerializable(bundleAttachmentsKey);
            for (String json : attachList) {
                mCurrentAttachments.add(GQModel.fromJsonString(json, GQAttachment.class));
            }
        }

        showAttachments(mCurrentAttachments);

        if (mQueueSelectable) {

            queueSpinner.setVisibility(View.VISIBLE);
            staticQueueContainer.setVisibility(View.GONE);

            // Loader 2 fetches the choosable queues. onLoadFinished swaps them into mQueueAdapter
            // and selects the item's queue.
            getSupportLoaderManager().restartLoader(2, null, this);

            // Built with a null cursor; onLoadFinished supplies one. The content observer flag
            // keeps the spinner in step with later changes to the queue data.
            mQueueAdapter = new SimpleCursorAdapter(
                    getApplicationContext(),
                    R.layout.spinner_queue_title,
                    null,
                    QUEUE_SPINNER_FROM,
                    QUEUE_SPINNER_TO,
                    SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

            mQueueAdapter.setDropDownViewResource(R.layout.spinner_queue_dropdown);
            mQueueAdapter.setViewBinder(new QueueViewBinder());
            queueSpinner.setAdapter(mQueueAdapter);

            queueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    String newSelectedQueueKey = getSelectedQueueKey();

                    // If going back to original queue set parent text view visible
                    if (TextUtils.equals(newSelectedQueueKey, mItemObj.queueKey) && !TextUtils.isEmpty(mItemObj.parentItemDescription)) {
                        parentText.setVisibility(View.VISIBLE);
                    } else {
                        parentText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

        } else {

            queueSpinner.setVisibility(View.GONE);
            staticQueueContainer.setVisibility(View.VISIBLE);

            categoryName.setText(mItemObj.ownerEmail);
            queueBox.setColorFilter(Config.getColorForQueueClass(mItemObj.queueClassName));
            queueName.setText(mItemObj.queueName);
        }

        String[] reminderLabels;

        // Without SMS, reminderTypeValues is replaced by a new list of the two non-SMS keys,
        // matching the shorter label array.
        if (!mAccount.settings_smsAllowed) {
            reminderLabels = getResources().getStringArray(R.array.reminder_types_array_no_sms);
            Collections.addAll(reminderTypeValues = new ArrayList<>(), reminderTypeKeysNoSms);
        } else {
            reminderLabels = getResources().getStringArray(R.array.reminder_types_array);
        }

        Collections.addAll(reminderTypeLabels, reminderLabels);

        mReminderTypeAdapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.spinner_generic_title, R.id.spinner_row_text, reminderTypeLabels);
        mReminderTypeAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        reminderTypeSpinner.setAdapter(mReminderTypeAdapter);

        String[] reminderAmountLabelsArray = getResources().getStringArray(R.array.reminder_amounts_array);
        Collections.addAll(reminderAmountLabels, reminderAmountLabelsArray);

        // The configured default reminder amount is appended when it is not one of the fixed
        // values, so selecting it by index always succeeds.
        String defRemAmount = getDefaultReminderAmount();
        if (reminderAmountValues.indexOf(defRemAmount) == -1) {
            reminderAmountValues.add(defRemAmount);
            reminderAmountLabels.add(UIUtils.getReminderDisplayAmount(defRemAmount));
        }

        mReminderAmountAdapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.spinner_generic_title, R.id.spinner_row_text, reminderAmountLabels);
        mReminderAmountAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        reminderAmountSpinner.setAdapter(mReminderAmountAdapter);

        String[] dateDurationArray = getResources().getStringArray(R.array.date_durations_array);
        Collections.addAll(dateDurationLabels, dateDurationArray);

        String[] timeDurationArray = getResources().getStringArray(R.array.time_durations_array);
        Collections.addAll(timeDurationLabels, timeDurationArray);

        // Starts the spinner on the time durations. The applyDurationMode call further down
        // rebuilds these lists after the defaults below are appended.
        durationLabels.addAll(timeDurationLabels);
        durationValues.addAll(timeDurationValues);

        // Defaults are appended before any selection uses them. parseInt requires a configured
        // default to be numeric.
        String defDurationDate = getDefaultDateDuration();
        if (dateDurationValues.indexOf(defDurationDate) == -1) {
            dateDurationValues.add(defDurationDate);
            dateDurationLabels.add(UIUtils.getDurationDisplayAmount(Integer.parseInt(defDurationDate)));
        }

        String defDurationTime = getDefaultTimeDuration();
        if (timeDurationValues.indexOf(defDurationTime) == -1) {
            timeDurationValues.add(defDurationTime);
            timeDurationLabels.add(UIUtils.getDurationDisplayAmount(Integer.parseInt(defDurationTime)));
        }

        // The duration spinner's adapter wraps durationLabels, the list applyDurationMode refills
        // in place.
        mDateDurationAdapter = new ArrayAdapter<>(getApplicationContext(),
                R.layout.spinner_generic_title, R.id.spinner_row_text, durationLabels);

        mDateDurationAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        durationSpinner.setAdapter(mDateDurationAdapter);

        if (TextUtils.isEmpty(mItemObj.parentItemDescription)) {
            parentText.setVisibility(View.GONE);
            parentText.setText("");
        } else {
            parentText.setVisibility(View.VISIBLE);
            // The parent description is shown after the resource label, separated by a space.
            parentText.setText(getResources().getText(R.string.parent_label) + " " + mItemObj.parentItemDescription);
        }

        // Text is set before the watcher is attached, so loading does not mark the form as
        // changed.
        UIUtils.setTextMaybeHtml(nameText, mItemObj.description);
        UIUtils.setTextMaybeHtml(notesText, mItemObj.notes);

        nameText.addTextChangedListener(textWatcher);
        notesText.addTextChangedListener(textWatcher);

        // After recreation, mItemTags already came from the bundle and must not be overwritten
        // from the item.
        if (savedInstanceState == null) {
            mItemTags = ModelUtils.tagStringToArrayList(mItemObj.tags);
        }

        Date dueDate = UIUtils.parseDate(mItemObj.dueDate);
        // After recreation the date checkbox follows the restored mDueDate. Otherwise it follows
        // the item's parsed due date, and an unparsable or missing date leaves it off.
        if (savedInstanceState != null) {

            dateCheckBox.setChecked(mDueDate != null);

        } else if (dueDate != null) {

            mDueDate = Calendar.getInstance();
            mDueDate.clear();
            mDueDate.setTime(dueDate);

            dateCheckBox.setChecked(true);

        } else {

            dateCheckBox.setChecked(false);
        }

        // The duration list follows whether the item has a due time. Each call also appends the
        // item's own duration if it is missing.
        if (mItemObj.dueTime) {
            applyDurationMode(dateTimeMode);
            timeCheckBox.setChecked(true);
        } else {
            applyDurationMode(durationPromptMode);
            timeCheckBox.setChecked(false);
        }

        if (mItemObj.reminderType != null && !TextUtils.isEmpty(mItemObj.reminderType)) {
            reminderCheckBox.setChecked(true);

            // An SMS reminder is shown as an alert when the account cannot use SMS, because "sms"
            // is missing from the reduced value list.
            if (TextUtils.equals(mItemObj.reminderType, "sms")) {
                if (!mAccount.settings_smsAllowed) {
                    mItemObj.reminderType = "alert";
                }
            }

            reminderTypeSpinner.setSelection(reminderTypeValues.indexOf(mItemObj.reminderType));

            // An item amount outside the list is appended with a plain minutes label so it can be
            // selected.
            if (reminderAmountValues.indexOf(mItemObj.reminderAmount) == -1) {
                reminderAmountValues.add(mItemObj.reminderAmount);
                reminderAmountLabels.add(mItemObj.reminderAmount + " minutes");
                mReminderAmountAdapter.notifyDataSetChanged();
            }

            reminderAmountSpinner.setSelection(reminderAmountValues.indexOf(mItemObj.reminderAmount));

        } else {
            reminderCheckBox.setChecked(false);
        }

        refreshRecurText();

        // Selected after applyDurationMode has added any missing stored duration, so indexOf finds
        // it.
        if (mItemObj.duration != null && !TextUtils.isEmpty(mItemObj.duration)) {
            durationSpinner.setSelection(durationValues.indexOf(mItemObj.duration));
        }

        // Listeners are set after the checkboxes were filled. setChecked does not fire
        // OnClickListener, so none of the set-up above ran these handlers.
        dateCheckBox.setOnClickListener(dateClickListener);
        timeCheckBox.setOnClickListener(timeClickListener);
        reminderCheckBox.setOnClickListener(reminderCheckClickListener);
        dateText.setOnClickListener(dueDateClickListener);
        timeText.setOnClickListener(dueTimeClickListener);
        reminderText.setOnClickListener(reminderTextClickListener);
        recurText.setOnClickListener(recurClickListener);
        tagsWrapper.setOnClickListener(tagsClickListener);
        tagsEmpty.setOnClickListener(tagsClickListener);
        attachmentsAddButton.setOnClickListener(attachClickListener);
        assignmentsAddButton.setOnClickListener(assigneeAddListener);

        // A missing edit field gets the default handling below: focus on the name with the
        // keyboard hidden.
        if (editField == null) {
            editField = "";
        }

        // The caller can ask to start in the notes or the name field with the keyboard open.
        if (editField.equals(NOTES_FIELD)) {

            notesText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        } else if (editField.equals(DESCRIPTION_FIELD)) {

            nameText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        } else {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            nameText.requestFocus();
        }

        LogUtils.LOGV(LOG_TAG, "mDirty:" + isDirty);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {

        switch (id) {
            // Assignments are filtered by this item's key and sorted by email, which gives
            // loadAssignments its row order.
            case 1:
                String selection = "itemKey =?";
                String[] selectionArgs = {mItemObj.key};

                return new CursorLoader(
                        this,
                        AssignmentTable.CONTENT_URI,
                        AssignmentColumns.assignmentColumnNames,
                        selection,
                        selectionArgs,
                        "email ASC");
            case 2:
                // With teams allowed, queues of teams where the account is owner, manager or
                // collaborator are also offered. Both branches offer the account's own queues and
                // queues shared for collaboration.
                if (mAccount.teamsAllowed()) {
                    selection = "" +
                            "( accountteam_key IS NOT NULL AND " +
                            "(accountteam_access = 'owner' OR " +
                            "accountteam_access = 'manager' OR " +
                            "accountteam_access = 'collaborator') " +
                            ") OR " +
                            "queue_ownerAcctKey =? OR " +
                            "sharedqueue_collaboration = 1";
                } else {
                    selection = "queue_ownerAcctKey =? OR " +
                            "sharedqueue_collaboration = 1";
                }

                // The single placeholder in both selections is the owner check, bound to the
                // current account key.
                selectionArgs = new String[]{mAccount.key};

                return new CursorLoader(
                        this,
                        QueueView.CONTENT_URI,
                        QueueColumns.queueColumnNames,
                        selection,
                        selectionArgs,
                        "globalRowOrder ASC");
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_edit, menu);
        return true;
    }

    @Override
    public void onDateChanged(int year, int monthOfYear, int dayOfMonth) {

        mDueDate.set(Calendar.YEAR, year);
        mDueDate.set(Calendar.MONTH, monthOfYear);
        mDueDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        dateText.setText(newDateFormat().format(mDueDate.getTime()));

        // A weekly rule's weekday follows the new due date, so the summary is rebuilt.
        updateRecurSummary();
    }

    @Override
    public void onFinishDueTimeDialog(int hour, int minute) {

        mDueDate.set(Calendar.HOUR_OF_DAY, hour);
        mDueDate.set(Calendar.MINUTE, minute);

        timeText.setText(newTimeFormat().format(mDueDate.getTime()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        switch (loader.getId()) {
            case 2:
                mQueueAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                saveItem();
                finish();

                break;
            case R.id.menu_cancel:
                finish();
                break;
        }

        return false;
    }

    @Override
    public void onPostResponse(String icon) {

        if (icon != null && !icon.isEmpty()) {
            mPendingAttachment.icon = icon;
        }

        mCurrentAttachments.add(mPendingAttachment);

        showAttachments(mCurrentAttachments);
    }

    @Override
    public void onRecurSet(GQRecurRule recurRule) {

        if (recurRule == null) {
            mRecurRule = null;
        } else {
            mRecurRule = recurRule;
        }

        refreshRecurText();
    }

    @Override
    public void onResume() {

        super.onResume();

        mAccount = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());

        if (dateCheckBox.isChecked()) {
            showDateFields();
        } else {
            hideDateFields();
        }

        if (timeCheckBox.isChecked()) {
            updateTimeLabel();
        } else {
            resetTimeLabel();
        }

        if (reminderCheckBox.isChecked()) {
            showReminderFields();
        } else {
            hideReminderFields();
        }

        // With neither date nor time checked the duration lists are left as they are, because the
        // spinner is hidden.
        if (timeCheckBox.isChecked()) {
            applyDurationMode(dateTimeMode);
        } else if (dateCheckBox.isChecked()) {
            applyDurationMode(durationPromptMode);
        }

        // setTags draws the tag chips and returns whether there was anything to show; otherwise
        // the empty-tags button takes their place.
        if (UIUtils.setTags(this, tagsWrapper, mItemTags, mItemObj.teamKey, null)) {
            tagsEmpty.setVisibility(View.GONE);
            tagsWrapper.setVisibility(View.VISIBLE);
        } else {
            tagsEmpty.setVisibility(View.VISIBLE);
            tagsWrapper.setVisibility(View.GONE);
        }

        // A date picker restored by the fragment manager keeps no listener of its own, so it is
        // pointed back at this instance.
        GQDatePickerDialog dueDateDialog = (GQDatePickerDialog) getSupportFragmentManager().findFragmentByTag("dueDateDialog");
        if (dueDateDialog != null) {
            dueDateDialog.setListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putSerializable(bundleDateKey, mDueDate);
        savedInstanceState.putSerializable(bundleTagsKey, mItemTags);
        savedInstanceState.putSerializable(bundleDeletedKey, mDeletedAssignments);
        savedInstanceState.putSerializable(bundleNewAssignKey, mNewAssignments);

        // Keyed by email, with each assignment serialized to JSON, mirroring the map rebuilt on
        // restore.
        HashMap<String, String> map = new HashMap<>();

        for (HashMap.Entry<String, GQAssignment> entry : mCurrentAssignments.entrySet()) {
            map.put(entry.getKey(), entry.getValue().toJsonString());
        }

        savedInstanceState.putSerializable(bundleCurrentAssignKey, map);

        ArrayList<String> attachList = new ArrayList<>();
        for (GQAttachment attachment : mCurrentAttachments) {
            attachList.add(attachment.toJsonString());
        }

        savedInstanceState.putSerializable(bundleAttachmentsKey, attachList);

        // A null string marks no recurrence and restores as null.
        String recurRuleString = null;
        if (mRecurRule != null) {
            recurRuleString = mRecurRule.toJsonString();
        }

        savedInstanceState.putString(bundleRecurKey, recurRuleString);
        savedInstanceState.putBoolean(bundleDirtyKey, isDirty);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onTagsSet(ArrayList<String> tags) {

        isDirty = true;
        mItemTags = tags;

        if (UIUtils.setTags(this, tagsWrapper, tags, mItemObj.teamKey, null)) {
            tagsEmpty.setVisibility(View.GONE);
            tagsWrapper.setVisibility(View.VISIBLE);
        } else {
            tagsEmpty.setVisibility(View.VISIBLE);
            tagsWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Converts the form into ContentValues. It starts an add task for a new item (null key) or an
     * edit task otherwise, then one delete task per removed assignment key and one add task per
     * new assignee email.
     */
    private void saveItem() {
        // Text is HTML-escaped first and then has links converted, so the link markup is not
        // escaped again.
        String description = UIUtils.convertLinks(UIUtils.htmlEscape(nameText.getText().toString()));
        String notes = UIUtils.convertLinks(UIUtils.htmlEscape(notesText.getText().toString()));

        boolean dueTime;
        String dueDate = "";
        String reminderType = "";
        String reminderAmount = "";
        String duration = "";

        // Without a date, the due date, reminder and duration are saved as empty strings and
        // dueTime as false.
        if (dateCheckBox.isChecked()) {
            dueTime = timeCheckBox.isChecked();

            // An all-day item is saved at midnight so a leftover hour from an earlier toggle does
            // not persist.
            if (!dueTime) {
                mDueDate.clear(Calendar.HOUR_OF_DAY);
                mDueDate.set(Calendar.HOUR_OF_DAY, 0);
                mDueDate.clear(Calendar.MINUTE);
            }

            dueDate = UIUtils.getDueDateDatabaseFormat().format(mDueDate.getTime());

            if (reminderCheckBox.isChecked()) {
                reminderType = reminderTypeValues.get(reminderTypeSpinner.getSelectedItemPosition());
                reminderAmount = reminderAmountValues.get(reminderAmountSpinner.getSelectedItemPosition());
            }

            // Reads from durationValues, which must still back the spinner, as applyDurationMode
            // keeps it.
            duration = durationValues.get(durationSpinner.getSelectedItemPosition());

        } else {

            dueTime = false;
        }

        String queueKey = mItemObj.queueKey;
        String teamKey = mItemObj.teamKey;

        // The queue comes from the spinner. The team comes from that queue when it has one;
        // otherwise the item's team key is kept.
        if (mQueueSelectable) {
            queueKey = getSelectedQueueKey();

            GQTeam team = getSelectedTeam();
            if (team != null) {
                teamKey = team.key;
            }
        }

        // Tags are sorted in place before being written as a JSON array string.
        ModelUtils.sortTags(mItemTags);

        JSONArray tagsJsonArray = new JSONArray(mItemTags);
        String tags = tagsJsonArray.toString();

        ContentValues contentValues = new ContentValues();
        contentValues.put("description", description);
        contentValues.put("notes", notes);
        contentValues.put("dueDate", dueDate);
        contentValues.put("parentItemKey", mItemObj.parentItemKey);
        contentValues.put("dueTime", dueTime);
        contentValues.put("reminderType", reminderType);
        contentValues.put("reminderAmount", reminderAmount);
        contentValues.put("duration", duration);
        contentValues.put("tags", tags);
        contentValues.put("attachments", GQAttachment.listToJsonString(mCurrentAttachments));

        // A recurrence is saved only together with a date; otherwise the column is explicitly
        // cleared.
        if (dateCheckBox.isChecked() && mRecurRule != null) {
            contentValues.put("recurRule", mRecurRule.toJsonString());
        } else {
            contentValues.putNull("recurRule");
        }

        Bundle editBundle = new Bundle();

        // A new item gets a temporary key. It is stored on mItemObj, so the assignment tasks below
        // link to that same key.
        if (mItemObj.key == null) {

            mItemObj.key = ModelUtils.getTempKey(getApplicationContext());

            contentValues.put("tempKey", mItemObj.key);
            contentValues.put("queueKey", queueKey);

            if (mItemObj.teamKey != null) {
                contentValues.put("teamKey", mItemObj.teamKey);
            }

            // A new item keeps its parent only while it stays in the parent's queue.
            if (mItemObj.parentItemKey == null || !TextUtils.equals(queueKey, mItemObj.queueKey)) {
                contentValues.putNull("parentItemKey");
            } else {
                contentValues.put("parentItemKey", mItemObj.parentItemKey);
            }

            editBundle.putBoolean(SCROLL_AFTER_CREATION, mScrollAfterCreation);
            editBundle.putParcelable("contentValues", contentValues);

            // ancestorKey is the team of the selected queue, which may differ from the item's team
            // key written above.
            if (teamKey != null) {
                editBundle.putString("ancestorKey", teamKey);
            }

            new AddItemTask(this).execute(editBundle);

        } else {

            // The cached data for this item is cleared before the edit task runs.
            AccountsCache.getInstance().clear(mItemObj.key);

            // Moving an existing item to another queue writes the new queue and clears its parent.
            if (!TextUtils.equals(queueKey, mItemObj.queueKey)) {
                contentValues.put("queueKey", queueKey);

                // Sever hierarchical relationship with moved items
                contentValues.putNull("parentItemKey");
            }

            editBundle.putString("key", mItemObj.key);
            editBundle.putParcelable("contentValues", contentValues);

            if (teamKey != null) {
                editBundle.putString("ancestorKey", teamKey);
            }

            new EditItemTask(this).execute(editBundle);
        }

        Bundle taskBundle;

        // Each removed stored assignment gets its own delete task, tagged with the item's team
        // when there is one.
        for (String assignmentKey : mDeletedAssignments) {
            taskBundle = new Bundle();
            taskBundle.putString("key", assignmentKey);
            taskBundle.putString("changeType", "assignDelete");

            if (mItemObj.teamKey != null) {
                taskBundle.putString("ancestorKey", mItemObj.teamKey);
            }

            new DeleteAssignmentTask(this).execute(taskBundle);
        }

        // Each email added this session gets its own add task, linked by item key and by the queue
        // chosen above.
        for (String newEmail : mNewAssignments) {
            taskBundle = new Bundle();

            ContentValues assignmentContentValues = new ContentValues();
            assignmentContentValues.put("email", newEmail);
            assignmentContentValues.put("itemKey", mItemObj.key);

            taskBundle.putParcelable("contentValues", assignmentContentValues);
            taskBundle.putString("queueKey", queueKey);

            if (mItemObj.teamKey != null) {
                taskBundle.putString("ancestorKey", mItemObj.teamKey);
            }

            new AddAssignmentTask(this).execute(taskBundle);
        }
    }

    /**
     * The mode tells the dialog whether the date toggle or the reminder toggle asked for calendar
     * setup.
     */
    public final void showCalendarDialog(int mode) {

        CalendarDialog dialog = CalendarDialog.newInstance(mAccount, mode);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * For a weekly rule, replaces the repeat days with the single weekday of the due date. It
     * looks up that weekday's index in GQRecurRule.calendarDayArray and takes the entry at the
     * same index in dayArray, then rebuilds the summary.
     */
    public final void updateRecurSummary() {

        if (mRecurRule != null) {
            if (TextUtils.equals(mRecurRule.freqPattern, "Weekly")) {
                int calendarDay = mDueDate.get(Calendar.DAY_OF_WEEK);
                int calendarDayIndex = GQRecurRule.calendarDayArray.indexOf(calendarDay);
                ArrayList<String> repeatOn = new ArrayList<>();
                repeatOn.add(GQRecurRule.dayArray.get(calendarDayIndex));
                mRecurRule.repeatOn = repeatOn;
            }

            mRecurRule.updateSummaryText(mDueDate);
        }

        refreshRecurText();
    }

    /**
     * Shows the rule's stored summary, or the no-repetition string when there is no rule.
     */
    public final void refreshRecurText() {

        if (mRecurRule != null) {
            recurText.setText(mRecurRule.summary);
        } else {
            recurText.setText(getResources().getString(R.string.no_repetition));
        }
    }

    /**
     * Scans forward from the cursor's current position for the item's queue key and selects that
     * row. If no row matches, the spinner keeps its current selection and the cursor ends past the
     * last row.
     */
    public final void selectQueueFromCursor(Cursor cursor) {

        while (cursor.moveToNext()) {
            if (TextUtils.equals(cursor.getString(QueueQuery.KEY), mItemObj.queueKey)) {
                queueSpinner.setSelection(cursor.getPosition());
                // After a match the cursor is put back on the first row.
                cursor.moveToFirst();
                break;
            }
        }
    }

    /**
     * Saves and closes. This is the public route for other classes to trigger the same steps as
     * the save menu item.
     */
    public void saveAndClose() {
        saveItem();
        finish();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 1:
                mAssignmentCursor = cursor;
                loadAssignments(cursor);
                break;

            case 2:
                mQueueAdapter.swapCursor(cursor);
                selectQueueFromCursor(cursor);
                break;
        }
    }

    /**
     * The projection for the assignment loader; AssignmentQuery's indexes must follow this order.
     */
    public interface AssignmentColumns {

        String[] assignmentColumnNames = {
                "_id",
                "key",
                "email",
                "ownerAcctKey",
                "ownerEmail",
                "assigneeAcctKey",
                "itemKey",
                "comment",
                "completed",
                "dateCompleted"};
    }

    /**
     * Cursor indexes into the queue projection; each must match the position of its name in
     * QueueColumns.
     */
    interface QueueQuery {

        int _ID = 0;
        int CONTAINER_NAME = 1;
        int KEY = 2;
        int QUEUE_NAME = 3;
        int QUEUE_CLASS = 4;
        int TEAM_ID = 5;
        int TEAM_KEY = 6;
        int TEAM_DATE_CREATED = 7;
        int TEAM_NAME = 8;
        int TEAM_OWNER_ACCT_KEY = 9;
        int TEAM_TAGS_LOCKED = 10;
    }

    /**
     * The projection for the queue loader. Its order fixes the indexes used by QueueQuery and by
     * QueueViewBinder's cases.
     */
    public interface QueueColumns {

        String[] queueColumnNames = {
                "_id",
                "containerName",
                "queue_key",
                "queue_name",
                "queue_className",
                "team__id",
                "team_key",
                "team_dateCreated",
                "team_name",
                "team_ownerAcctKey",
                "team_tagsLocked"};
    }

    /**
     * Cursor indexes into assignmentColumnNames, read by assignmentFromRow.
     */
    interface AssignmentQuery {

        int _ID = 0;
        int KEY = 1;
        int EMAIL = 2;
        int OWNER_ACCT_KEY = 3;
        int OWNER_EMAIL = 4;
        int ASSIGNEE_ACCT_KEY = 5;
        int ITEM_KEY = 6;
        int COMMENT = 7;
        int COMPLETED = 8;
        int DATE_COMPLETED = 9;
    }

    /**
     * Binds the three queue spinner columns by cursor index. Returning true marks a view as
     * handled; false leaves other columns to the adapter's default binding.
     */
    public class QueueViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View paramView, Cursor paramCursor, int paramInt) {

            // Case 3 is queue_name, case 1 is containerName, and case 4 is queue_className, which
            // becomes a color filter on the queue box.
            switch (paramInt) {

                case 3:
                    ((TextView) paramView).setText(paramCursor.getString(3));
                    return true;

                case 1:
                    String groupName = paramCursor.getString(1);
                    TextView groupNameView = (TextView) paramView;
                    groupNameView.setText(groupName);
                    return true;

                case 4:
                    ImageView imageView = (ImageView) paramView;
                    imageView.setColorFilter(Config.getColorForQueueClass(paramCursor.getString(paramInt)));
                    return true;
            }

            return false;
        }
    }
}
