/*
 * Shows the platform time picker at a given hour and minute and passes the user's choice to the
 * host activity through DueTimeDialogListener. newInstance stores the 24-hour hour and the minute
 * from the Calendar. onCreateDialog opens a 12-hour TimePickerDialog, and this fragment receives
 * the result.
 */
package com.weltemex.android.app.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.util.LogUtils;

import java.util.Calendar;

public class DueTimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public static final String logTag = LogUtils.makeLogTag(DueTimeDialog.class);

    public interface DueTimeDialogListener {
        public void onFinishDueTimeDialog(int hour, int minute);
    }

    // Ensures the listener is notified only once per dialog
    public boolean timeSetHandled = false;
    public DueTimeDialogListener listener;

    public static DueTimeDialog newInstance(Calendar calendar) {
        DueTimeDialog frag = new DueTimeDialog();
        Bundle args = new Bundle();

        // HOUR_OF_DAY gives 0 to 23, e.g. 14 for 2 PM. The picker takes this range even though it
        // displays AM/PM, and it reports the hour back in the same range.
        args.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", calendar.get(Calendar.MINUTE));

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The cast requires the host activity to implement DueTimeDialogListener, or creating the
        // dialog throws ClassCastException.
        listener = (DueTimeDialogListener)getActivity();

        return new TimePickerDialog(getActivity(), this, args.getInt("hour"), args.getInt("minute"), false);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if(!timeSetHandled) {
            listener.onFinishDueTimeDialog(hour, minute);
        }
        timeSetHandled = true;
    }
}
