/*
 * Shows the platform date picker at a given date and reports the date the user sets to the host
 * activity through DueDateDialogListener. newInstance copies the year, zero-based month and day
 * out of the Calendar into the arguments. onCreateDialog passes them to DatePickerDialog with this
 * fragment as the callback.
 */
package com.weltemex.android.app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.util.LogUtils;

import java.util.Calendar;

public class DueDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String logTag = LogUtils.makeLogTag(DueDateDialog.class);

    public interface DueDateDialogListener {
        public void onFinishDueDateDialog(int year, int month, int day);
    }

    // Ensures the listener is notified only once per dialog
    public boolean dateSetHandled = false;
    public DueDateDialogListener listener;

    public static DueDateDialog newInstance(Calendar calendar) {
        DueDateDialog frag = new DueDateDialog();
        Bundle args = new Bundle();

        args.putInt("YEAR", calendar.get(Calendar.YEAR));
        args.putInt("MONTH", calendar.get(Calendar.MONTH));
        args.putInt("DAY", calendar.get(Calendar.DAY_OF_MONTH));

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The host activity must implement DueDateDialogListener; otherwise this cast throws
        // ClassCastException when the dialog is created.
        listener = (DueDateDialogListener)getActivity();

        return new DatePickerDialog(getActivity(), this, args.getInt("YEAR"), args.getInt("MONTH"), args.getInt("DAY"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month arrives zero-based, as in Calendar.MONTH, so January is reported as 0.
        if(!dateSetHandled) listener.onFinishDueDateDialog(year, month, day);
        // Set after the first call whether or not the listener ran, so any repeated onDateSet is
        // ignored.
        dateSetHandled = true;
    }
}
