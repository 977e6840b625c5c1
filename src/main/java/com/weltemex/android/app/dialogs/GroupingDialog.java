/*
 * Shows a single-choice list of grouping options for one subject and reports a changed choice to a
 * listener. newInstance stores the title and the grouping settings (as JSON) in the fragment
 * arguments and hands the listener over directly. onCreateDialog rebuilds the settings from that
 * JSON and preselects the current grouping. When a different row is picked, it updates the
 * settings and passes their sorting and grouping strings to the listener.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQGroupSettings;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.LogUtils;

/**
 * Dialog for choosing the display grouping criteria
 */
public class GroupingDialog extends DialogFragment {

    public static final String TAG = LogUtils.makeLogTag(GroupingDialog.class);

    public static final String GROUPING_DIALOG = "groupingDialog";

    public SortGroupDialog.OnSortingGroupingSelectedListener listener;

    /**
     * Rebuilt from the arguments on each onCreateDialog call, so a click changes only this
     * instance's copy.
     */
    public GQGroupSettings settings;

    public void setListener(SortGroupDialog.OnSortingGroupingSelectedListener listener) {
        this.listener = listener;
    }

    public static GroupingDialog newInstance(String subject,
                                             GQGroupSettings groupSettings,
                                             SortGroupDialog.OnSortingGroupingSelectedListener listener) {
        GroupingDialog f = new GroupingDialog();
        Bundle data = new Bundle();
        data.putString("title", subject);
        data.putString("groupSettings", groupSettings.toJsonString());

        f.setArguments(data);
        f.setListener(listener);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = getArguments().getString("title");
        settings = GQModel.fromJsonString(getArguments().getString("groupSettings"), GQGroupSettings.class);
        // Captured before any click, so the handler compares against the grouping the dialog
        // opened with.
        final int groupingArrayIndex = settings.getGroupingArrayIndex();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_grouping_title).toString() + " " + title);

        builder.setSingleChoiceItems(R.array.grouping_array, groupingArrayIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the already-selected row sends nothing, and either way the
                        // dialog closes. For example, opening at index 0 and tapping 2 notifies
                        // once, while tapping 0 just dismisses.
                        if(which != groupingArrayIndex) {
                            settings.setGroupingFromArrayIndex(which);
                            String sortingString = settings.getSortingString();
                            String groupingString = settings.getGroupingString();
                            listener.onSortingGroupingSelected(sortingString, groupingString);
                        }
                        dismiss();
                    }
                });

        return builder.create();
    }
}
