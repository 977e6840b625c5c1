/*
 * Date-picker dialog that reports a chosen date to a GQDatePickerDialogListener by four routes:
 * the Set button, which sends the picker's current date; the today, tomorrow and next-week
 * shortcut views, which send today plus 0, 1 or 7 days; and an optional Clear button, which sends
 * 0, 0, 0. newInstance stores the starting date and the Clear flag in the arguments.
 * onCreateDialog reads them, or the last picker date from saved state, then builds the AlertDialog
 * and wires the picker and the shortcuts. setListener must be called before any route fires, since
 * each calls the listener directly. Months are zero-based throughout, as in Calendar.
 */
package com.weltemex.android.app.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.util.LogUtils;

import java.util.Calendar;

public class GQDatePickerDialog extends DialogFragment implements DatePicker.OnDateChangedListener {
    public static final String logTag = LogUtils.makeLogTag(GQDatePickerDialog.class);

    public interface GQDatePickerDialogListener {
        public void onDateChanged(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Found in the inflated layout in onCreateDialog. Set and onSaveInstanceState read the current
     * date from it.
     */
    public DatePicker datePicker;
    /**
     * Recreated in each onCreateDialog, then given the year, month and day by updateDisplayedDate.
     * Its time-of-day fields keep the values from when it was created.
     */
    public Calendar calendar;

    public TextView todayButton;
    public TextView tomorrowButton;
    public TextView nextWeekButton;

    /**
     * Kept so that applyDayOffset can dismiss it. The shortcut views are plain views, not dialog
     * buttons, so they do not close the dialog on their own.
     */
    public AlertDialog alertDialog;
    public GQDatePickerDialogListener listener;

    public View dialogView;
    public boolean showClearButton;

    public static GQDatePickerDialog newInstance(Calendar calendar, boolean withClearButton) {
        GQDatePickerDialog dialog = new GQDatePickerDialog();
        Bundle args = new Bundle();

        // A null calendar makes the picker open on today's date.
        if(calendar==null) {
            calendar = Calendar.getInstance();
        }
        args.putInt("YEAR", calendar.get(Calendar.YEAR));
        args.putInt("MONTH", calendar.get(Calendar.MONTH));
        args.putInt("DAY", calendar.get(Calendar.DAY_OF_MONTH));
        args.putBoolean("CLEAR_BUTTON", withClearButton);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Reads the picker when Set is tapped, so it reports the date shown at that moment rather than
     * the starting date.
     */
    public DialogInterface.OnClickListener setClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            getListener(GQDatePickerDialog.this).onDateChanged(getDatePicker(GQDatePickerDialog.this).getYear(),
                    getDatePicker(GQDatePickerDialog.this).getMonth(), getDatePicker(GQDatePickerDialog.this).getDayOfMonth());
        }
    };

    public DialogInterface.OnClickListener clearClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Zero for year, month and day is what the Clear button reports. The neutral button
            // that carries this listener exists only when showClearButton is true.
            getListener(GQDatePickerDialog.this).onDateChanged(0, 0, 0);
        }
    };

    /**
     * Static entry point used by the shortcut views' click handlers; it forwards to applyDayOffset
     * on the given dialog.
     */
    public static void selectDayOffset(GQDatePickerDialog dialog, int offset) {
        dialog.applyDayOffset(offset);
    }

    public void setListener(GQDatePickerDialogListener listener) {
        this.listener = listener;
    }

    public static GQDatePickerDialogListener getListener(GQDatePickerDialog dialog) {
        return dialog.listener;
    }

    public static DatePicker getDatePicker(GQDatePickerDialog dialog) {
        return dialog.datePicker;
    }

    // Reports today plus the given number of days and closes the dialog
    public final void applyDayOffset(int offset) {
        Calendar day = Calendar.getInstance();
        // Adding to DAY_OF_YEAR carries over into the month and year. For example, day 28 of month
        // 11 plus 7 gives day 4 of month 0 in the next year.
        day.add(Calendar.DAY_OF_YEAR, offset);
        listener.onDateChanged(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        alertDialog.dismiss();
    }

    @SuppressLint("NewApi")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        calendar = Calendar.getInstance();
        int year;
        int month;
        int day;
        // Saved state takes priority over the arguments, so after recreation the picker shows the
        // date the user had reached. onSaveInstanceState writes that date under the same keys.
        if(savedInstanceState != null) {
            year = savedInstanceState.getInt("YEAR");
            month = savedInstanceState.getInt("MONTH");
            day = savedInstanceState.getInt("DAY");
            showClearButton = savedInstanceState.getBoolean("CLEAR_BUTTON");
        } else {
            Bundle args = getArguments();
            year = args.getInt("YEAR");
            month = args.getInt("MONTH");
            day = args.getInt("DAY");
            showClearButton = args.getBoolean("CLEAR_BUTTON");
        }

        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gq_date_picker, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setPositiveButton(getResources().getText(R.string.date_picker_set), setClickListener);
        // Without the flag no neutral button is added, so clearClickListener can never fire.
        if(showClearButton) {
            builder.setNeutralButton(getResources().getText(R.string.date_picker_clear), clearClickListener);
        }

        // The dialog is created before the views are looked up. They live in the already inflated
        // dialogView, so they can still be wired after create.
        alertDialog = builder.create();

        datePicker = (DatePicker)dialogView.findViewById(R.id.datePicker);
        // The calendar date picker setting shows a calendar in place of the spinners.
        boolean calendarView = WelteMexSharedPrefs.useCalendarView(getActivity());
        datePicker.setCalendarViewShown(calendarView);
        datePicker.setSpinnersShown(!calendarView);
        // Passing this as the change listener routes every change in the picker through
        // onDateChanged.
        datePicker.init(year, month, day, this);
        updateDisplayedDate(year, month, day);

        todayButton = (TextView)dialogView.findViewById(R.id.todayBtn);
        todayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOffset(GQDatePickerDialog.this, 0);
            }
        });

        tomorrowButton = (TextView)dialogView.findViewById(R.id.tomorrowBtn);
        tomorrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOffset(GQDatePickerDialog.this, 1);
            }
        });

        nextWeekButton = (TextView)dialogView.findViewById(R.id.nextWeekBtn);
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDayOffset(GQDatePickerDialog.this, 7);
            }
        });

        return alertDialog;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Re-initialising with the new date and this listener keeps the picker and the calendar
        // field in step after each change.
        datePicker.init(year, month, day, this);
        updateDisplayedDate(year, month, day);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the picker's current date, not the starting one, under the keys that
        // onCreateDialog checks first.
        outState.putInt("YEAR", datePicker.getYear());
        outState.putInt("MONTH", datePicker.getMonth());
        outState.putInt("DAY", datePicker.getDayOfMonth());
        outState.putBoolean("CLEAR_BUTTON", showClearButton);
        super.onSaveInstanceState(outState);
    }

    public final void updateDisplayedDate(int year, int month, int day) {
        // Only the date fields change. For example, (year, 0, 15) sets day 15 of January in that
        // year and keeps the calendar's hour and minute.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
        // The formatted result is not used
        DateUtils.formatDateTime(getActivity().getApplicationContext(), calendar.getTimeInMillis(), flags);
    }
}
