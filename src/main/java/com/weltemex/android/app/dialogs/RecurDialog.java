/*
 * Edits a recurrence rule for an item: how often it repeats, whether from the due or completion
 * date, on which weekdays, by which monthly mode, and until when. newInstance stores the rule as
 * JSON plus the item's date in the arguments. onCreateDialog rebuilds both, loads four spinners
 * and seven weekday checkboxes from the rule, and wires every control to listeners that recompute
 * section visibility, the frequency label and the summary through buildRule. The end date comes
 * from a separate date-picker dialog that calls back into onDateChanged. The positive button sends
 * the rebuilt rule to the host activity and the neutral button sends null; both require that
 * activity to implement OnRecurSetListener.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Dialog for setting up recurring task rules
 */
public class RecurDialog extends DialogFragment implements GQDatePickerDialog.GQDatePickerDialogListener {

    public static final String TAG = LogUtils.makeLogTag(RecurDialog.class);

    /**
     * Parsed from the arguments in onCreateDialog and used only to seed the controls, since
     * buildRule always creates a fresh rule from the widgets.
     */
    public GQRecurRule recurRule;

    public AlertDialog dialog;

    public View dialogView;

    public Spinner repeatFromSpinner;
    /**
     * Filled in Sunday-to-Saturday order. buildRule maps position i to
     * GQRecurRule.dayArray.get(i), so this order must match dayArray.
     */
    public ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    public Spinner freqPatternSpinner;
    public Spinner freqNumSpinner;
    public Spinner repeatBySpinner;
    public ViewGroup repeatByContainer;
    public ViewGroup repeatOnContainer;

    public TextView startsOnText;
    public TextView endsOnText;
    public TextView summaryText;
    public TextView freqNumPatternLabel;

    /**
     * The date of the item the rule applies to. It decides the locked weekday checkbox, the
     * starts-on text and the summary.
     */
    public Calendar itemDate;

    /**
     * Null means no end date. Kept across recreation through onSaveInstanceState.
     */
    public Calendar endDate;

    /**
     * Each spinner has an items list of display labels from resources and a values list of stored
     * codes, and a spinner position indexes both. Each resource array must therefore list its
     * entries in the same order as the matching value array.
     */
    public ArrayAdapter<String> repeatFromAdapter;
    public ArrayList<String> repeatFromItems = new ArrayList<String>();
    public ArrayList<String> repeatFromValues = new ArrayList<String>();
    /**
     * Position 1, "completed", hides both the repeat-on and repeat-by sections in the visibility
     * methods.
     */
    public String[] repeatFromValueArray = new String[] {
            "due", "completed"
    };

    public ArrayAdapter<String> freqPatternAdapter;
    public ArrayList<String> freqPatternItems = new ArrayList<String>();
    public ArrayList<String> freqPatternValues = new ArrayList<String>();

    /**
     * Positions matter: 1 (Weekly) shows the weekday checkboxes and 2 (Monthly) shows the
     * repeat-by spinner.
     */
    public String[] freqPatternArray = new String[] {
            "Daily", "Weekly", "Monthly", "Annually"
    };

    public String[] freqUnitArray = new String[] {
            "day", "week", "month", "year"
    };

    public ArrayAdapter<String> freqNumAdapter;
    public ArrayList<String> freqNumItems = new ArrayList<String>();
    public ArrayList<String> freqNumValues = new ArrayList<String>();
    /**
     * Serves as both values and labels, so spinner position p always means freqNum p + 1.
     */
    public String[] freqNumArray = new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30"
    };

    public ArrayAdapter<String> repeatByAdapter;
    public ArrayList<String> repeatByItems = new ArrayList<String>();
    public ArrayList<String> repeatByValues = new ArrayList<String>();
    public String[] repeatByValueArray = new String[] {
            "byMonth", "byWeek"
    };

    /**
     * Implemented by the host activity, which receives the built rule, or null when the user
     * clears recurrence.
     */
    public interface OnRecurSetListener {
        void onRecurSet(GQRecurRule recurRule);
    }

    /**
     * A null rule becomes a default of every 1 day from the due date with no weekdays, so
     * onCreateDialog always has a rule to load.
     */
    public static RecurDialog newInstance(GQRecurRule recurRule, Calendar itemDate) {
        if(recurRule == null) {
            recurRule = new GQRecurRule();
            recurRule.freqPattern = "Daily";
            recurRule.freqNum = 1;
            recurRule.repeatFrom = "due";
            recurRule.repeatOn = new ArrayList<String>();
        }

        RecurDialog f = new RecurDialog();
        // Supply the rule and item date as arguments.
        Bundle args = new Bundle();
        args.putString("recurRule", recurRule.toJsonString());
        // itemDate must be non-null, because onCreateDialog reads its time and weekday without a
        // check.
        args.putSerializable("itemDate", itemDate);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        itemDate = (Calendar) getArguments().getSerializable("itemDate");
        recurRule = GQModel.fromJsonString(getArguments().getString("recurRule"), GQRecurRule.class);

        endDate = null;
        // A saved end date takes precedence over the rule's, even when it is null because the user
        // cleared it, so a cleared or changed date survives recreation.
        if (savedInstanceState != null) {
            endDate = (Calendar) savedInstanceState.getSerializable("endDate");
        } else if (recurRule.endDate != null) {
            // An end date that UIUtils.parseDate cannot parse leaves endDate null, which is shown
            // as no end date.
            Date intermediate = UIUtils.parseDate(recurRule.endDate);
            if(intermediate != null) {
                endDate = Calendar.getInstance();
                endDate.clear();
                endDate.setTime(intermediate);
            }
        }

        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // After recreation, a date picker left open under this tag would still report to the old
        // instance. Re-registering makes its result reach this one.
        GQDatePickerDialog datePickerDialog = (GQDatePickerDialog) fragmentManager.findFragmentByTag("endDateDialog");
        if(datePickerDialog != null) {
            datePickerDialog.setListener(this);
        }

        // build custom view
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_recur, null, false);

        repeatFromSpinner = (Spinner) dialogView.findViewById(R.id.spinner_repeatFrom);
        freqPatternSpinner = (Spinner)dialogView.findViewById(R.id.spinner_freqPattern);
        freqNumSpinner = (Spinner)dialogView.findViewById(R.id.spinner_freqNum);
        freqNumPatternLabel = (TextView)dialogView.findViewById(R.id.freqNum_pattern_label);
        repeatBySpinner = (Spinner)dialogView.findViewById(R.id.spinner_repeatBy);
        repeatOnContainer = (ViewGroup)dialogView.findViewById(R.id.repeatOn_container);

        // align container right on two-pane layouts
        if(getResources().getBoolean(R.bool.has_two_panes)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)repeatOnContainer.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            repeatOnContainer.setLayoutParams(params);
        }

        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_sunday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_monday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_tuesday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_wednesday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_thursday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_friday));
        checkBoxes.add((CheckBox)dialogView.findViewById(R.id.checkbox_saturday));

        repeatByContainer = (ViewGroup)dialogView.findViewById(R.id.repeatBy_container);

        startsOnText = (TextView)dialogView.findViewById(R.id.startsOn_text);
        endsOnText = (TextView)dialogView.findViewById(R.id.endsOn_text);

        summaryText = (TextView)dialogView.findViewById(R.id.recur_summary_text);

        // update the summary when a checkbox is clicked
        for(CheckBox checkBox : checkBoxes) {
            checkBox.setOnClickListener(checkBoxClickListener);
        }

        // Create repeatFrom array
        Collections.addAll(repeatFromValues, repeatFromValueArray);
        String[] items = getResources().getStringArray(R.array.recur_repeatFrom_array);
        Collections.addAll(repeatFromItems, items);

        repeatFromAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_generic_title, R.id.spinner_row_text, repeatFromItems);
        repeatFromAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        repeatFromSpinner.setAdapter(repeatFromAdapter);
        repeatFromSpinner.setOnItemSelectedListener(itemSelectedListener);

        // Create freqPattern array

        Collections.addAll(freqPatternValues, freqPatternArray);
        String[] freqPatternItems_ = getResources().getStringArray(R.array.recur_freqPattern_array);
        Collections.addAll(freqPatternItems, freqPatternItems_);

        freqPatternAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_generic_title, R.id.spinner_row_text, freqPatternItems);
        freqPatternAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        freqPatternSpinner.setAdapter(freqPatternAdapter);
        freqPatternSpinner.setOnItemSelectedListener(itemSelectedListener);

        // Create freqNum array
        Collections.addAll(freqNumValues, freqNumArray);
        Collections.addAll(freqNumItems, freqNumArray);

        freqNumAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_generic_title, R.id.spinner_row_text, freqNumItems);
        freqNumAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        freqNumSpinner.setAdapter(freqNumAdapter);
        freqNumSpinner.setOnItemSelectedListener(itemSelectedListener);

        // Create repeatBy array
        Collections.addAll(repeatByValues, repeatByValueArray);
        String[] repeatByItems_ = getResources().getStringArray(R.array.recur_repeatBy_array);
        Collections.addAll(repeatByItems, repeatByItems_);

        repeatByAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_generic_title, R.id.spinner_row_text, repeatByItems);
        repeatByAdapter.setDropDownViewResource(R.layout.spinner_generic_row);
        repeatBySpinner.setAdapter(repeatByAdapter);
        repeatBySpinner.setOnItemSelectedListener(itemSelectedListener);

        // end date listener

        endsOnText.setOnClickListener(endDateClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_recur_title));
        builder.setView(dialogView);

        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        // Clear reports null rather than an empty rule. Casting getActivity() throws
        // ClassCastException if the host does not implement OnRecurSetListener.
        builder.setNeutralButton(getResources().getText(R.string.dialog_recur_clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((OnRecurSetListener) getActivity()).onRecurSet(null);
            }
        });

        builder.setPositiveButton(getResources().getText(R.string.dialog_recur_set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyRecurSet();
            }
        });

        dialog = builder.create();

        // set starting values for each spinner and checkbox from the rule

        LogUtils.LOGV(TAG, "LOADING VALUES "+recurRule.toJsonString());

        // Each stored value becomes a position through indexOf, so the rule's repeatFrom,
        // freqPattern and freqNum must appear in the value lists. freqNum is matched as text, so
        // only 1 to 30 can be selected.
        repeatFromSpinner.setSelection(repeatFromValues.indexOf(recurRule.repeatFrom));
        freqPatternSpinner.setSelection(freqPatternValues.indexOf(recurRule.freqPattern));
        freqNumSpinner.setSelection(freqNumValues.indexOf(String.valueOf(recurRule.freqNum)));

        // Each weekday name in the rule is found in GQRecurRule.dayArray, and the box at that
        // position is checked.
        for(String repeatOn : recurRule.repeatOn) {
            checkBoxes.get(GQRecurRule.dayArray.indexOf(repeatOn)).setChecked(true);
        }

        // repeatBy is optional; when it is empty the spinner keeps its default position.
        if(!TextUtils.isEmpty(recurRule.repeatBy)) {
            repeatBySpinner.setSelection(repeatByValues.indexOf(recurRule.repeatBy));
        }

        startsOnText.setText(UIUtils.getRecurDateFormat().format(itemDate.getTime()));

        // check the item date's weekday and don't let user uncheck it
        CheckBox checkBox = checkBoxes.get(GQRecurRule.calendarDayArray.indexOf(itemDate.get(Calendar.DAY_OF_WEEK)));
        // calendarDayArray turns Calendar.DAY_OF_WEEK into a checkbox position. That box is forced
        // on and made unclickable, yet buildRule still reports it only while the weekday section
        // is shown.
        checkBox.setChecked(true);
        checkBox.setClickable(false);

        // Run once with the loaded selections, so the sections, label and end-date text match the
        // rule before the user touches anything.
        updateRepeatOnVisibility();
        updateRepeatByVisibility();
        updateFreqLabel();
        updateEndDateText();
        // Shows the rule's stored summary; later edits replace it through updateSummary.
        summaryText.setText(recurRule.summary);


        return dialog;
    }

    /**
     * Builds the text after the number spinner from the selected pattern's entry in
     * GQRecurRule.patternLabels. A position above 0 means a count of 2 or more and adds a plural
     * "s", and Weekly adds " on". With a label L, Weekly every 3 gives "Ls on".
     */
    public final void updateFreqLabel() {
        String freqPattern = freqPatternValues.get(freqPatternSpinner.getSelectedItemPosition());
        String label = GQRecurRule.patternLabels.get(freqPattern);
        int pos = freqNumSpinner.getSelectedItemPosition();
        if(pos > 0) {
            label = label + "s";
        }

        if(TextUtils.equals(freqPattern, "Weekly")) {
            label = label + " on";
        }

        freqNumPatternLabel.setText(label);
    }

    /**
     * Shows the repeat-by spinner only when repeating from the due date (repeatFrom position not
     * 1) and the pattern is Monthly (position 2).
     */
    public final void updateRepeatByVisibility() {
        if(repeatFromSpinner.getSelectedItemPosition() == 1) {
            repeatByContainer.setVisibility(View.GONE);
        } else {
            int freqPatternPos = freqPatternSpinner.getSelectedItemPosition();
            if(freqPatternPos == 2) {
                repeatByContainer.setVisibility(View.VISIBLE);
            } else {
                repeatByContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same repeatFrom gate to the weekday checkboxes, which appear only for Weekly
     * (position 1).
     */
    public final void updateRepeatOnVisibility() {
        if(repeatFromSpinner.getSelectedItemPosition() == 1) {
            repeatOnContainer.setVisibility(View.GONE);
        } else {
            int freqPatternPos = freqPatternSpinner.getSelectedItemPosition();
            if(freqPatternPos == 1) {
                repeatOnContainer.setVisibility(View.VISIBLE);
            } else {
                repeatOnContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the no-end-date string while endDate is null, else the same recur date format as the
     * starts-on text.
     */
    public final void updateEndDateText() {
        if(endDate == null) {
            endsOnText.setText(getResources().getString(R.string.dialog_recur_no_end_date));
        } else {
            endsOnText.setText(UIUtils.getRecurDateFormat().format(endDate.getTime()));
        }
    }

    /**
     * Opens the date picker seeded with the current endDate, which may be null. It uses the
     * "endDateDialog" tag that onCreateDialog searches for when reattaching.
     */
    public View.OnClickListener endDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GQDatePickerDialog dialog = GQDatePickerDialog.newInstance(endDate, true);

            dialog.setListener(RecurDialog.this);

            FragmentActivity activity = getActivity();
            FragmentManager fragmentManager = activity.getSupportFragmentManager();

            dialog.show(fragmentManager, "endDateDialog");
        }
    };

    /**
     * Callback from the date picker, where year 0 clears the end date. month goes straight into
     * Calendar.MONTH, so it must be zero-based (0 is January).
     */
    @Override
    public void onDateChanged(int year, int month, int day) {
        if(year == 0) {
            endDate = null;
        } else {
            endDate = Calendar.getInstance();
            // clear() leaves the time-of-day fields at zero, so only the chosen day counts.
            endDate.clear();
            endDate.set(Calendar.YEAR,year);
            endDate.set(Calendar.MONTH,month);
            endDate.set(Calendar.DAY_OF_MONTH, day);
        }

        updateEndDateText();
        updateSummary();
    }

    /**
     * Only endDate is saved here. onCreateDialog restores it before it would read the rule's own
     * end date.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("endDate", endDate);
        outState.putSerializable("endDate", endDate);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the current widgets into a new rule. repeatBy stays unset while its section is hidden,
     * endDate is written in database format only when one was picked, and the summary is computed
     * against itemDate.
     */
    public final GQRecurRule buildRule() {
        GQRecurRule recurRule = new GQRecurRule();
        recurRule.repeatFrom = repeatFromValues.get(repeatFromSpinner.getSelectedItemPosition());
        recurRule.freqPattern = freqPatternValues.get(freqPatternSpinner.getSelectedItemPosition());
        // Position p maps to freqNum p + 1; for example, position 2 gives 3.
        recurRule.freqNum = Integer.parseInt(freqNumValues.get(freqNumSpinner.getSelectedItemPosition()));


        ArrayList<String> repeatOn = new ArrayList<String>();
        // isShown() is false when this container or an ancestor is hidden. Weekly with Mon and Wed
        // checked gives those two dayArray names, while switching to Daily gives an empty list
        // even if boxes stay checked.
        if(repeatOnContainer.isShown()) {
            int i = 0;
            for (CheckBox checkBox : checkBoxes) {
                if (checkBox.isChecked()) {
                    repeatOn.add(GQRecurRule.dayArray.get(i));
                }
                i++;
            }
        }

        recurRule.repeatOn = repeatOn;

        if(repeatByContainer.isShown()) {
            recurRule.repeatBy = repeatByValues.get(repeatBySpinner.getSelectedItemPosition());
        }

        if(endDate != null) {
            recurRule.endDate = UIUtils.getDueDateDatabaseFormat().format(endDate.getTime());
        }

        recurRule.updateSummaryText(itemDate);

        return recurRule;
    }

    /**
     * Called after each spinner selection, checkbox click and end-date change, so the summary
     * tracks the current widgets.
     */
    public final void updateSummary() {
        GQRecurRule newRule = buildRule();
        summaryText.setText(newRule.summary);
    }

    /**
     * The rule is rebuilt at the moment the button is pressed, and the host activity must
     * implement OnRecurSetListener.
     */
    private void notifyRecurSet() {
        ((OnRecurSetListener) getActivity()).onRecurSet(buildRule());
    }

    /**
     * Shared by all four spinners. Visibility is updated before updateSummary because buildRule
     * decides what to include from isShown().
     */
    public AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateRepeatOnVisibility();
            updateRepeatByVisibility();
            updateFreqLabel();
            updateSummary();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Checkbox changes affect only the summary, never section visibility.
     */
    public View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSummary();
        }
    };
}
