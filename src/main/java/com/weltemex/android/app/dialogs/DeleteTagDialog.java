/*
 * Confirms deleting a tag and runs a DeleteTagTask with the caller's bundle, after writing a
 * "scope" entry into it. onCreateDialog restores the bundle and the tag from the arguments set by
 * newInstance, then picks one of two layouts. A tag without a team key gets a choice between
 * deleting it for this account ("account") or for everyone ("all"). A team tag gets a plain
 * confirmation that always uses "account". The scope string is the only change made to the bundle
 * before the task sees it.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.weltemex.android.app.R;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTag;
import com.weltemex.android.app.tasks.DeleteTagTask;
import com.weltemex.android.app.util.LogUtils;

public class DeleteTagDialog extends DialogFragment {
    public static final String logTag = LogUtils.makeLogTag(DeleteTagDialog.class);

    /**
     * Shared by both dialog layouts. Each delete button adds its scope to this same bundle and
     * passes it to the task.
     */
    public Bundle deleteBundle;

    public static DeleteTagDialog newInstance(GQTag tag, Bundle deleteBundle) {
        DeleteTagDialog frag = new DeleteTagDialog();
        Bundle args = new Bundle();
        args.putString("tagObj", tag.toJsonString());
        args.putBundle("deleteBundle", deleteBundle);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Team-tag variant with one Delete button, which always sends scope "account"; it offers no
     * option to widen the scope.
     */
    public final Dialog buildTeamTagDeleteDialog(GQTag tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_delete_tag_title).toString() + " " + tag.name);
        builder.setMessage(getResources().getText(R.string.dialog_delete_tag_confirmation));

        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // putString replaces any earlier scope value, so the bundle carries only the scope
                // of the button tapped.
                getDeleteBundle(DeleteTagDialog.this).putString("scope", "account");
                new DeleteTagTask(getActivity()).execute(getDeleteBundle(DeleteTagDialog.this));
            }
        });
        builder.setIcon(R.drawable.ic_menu_delete);

        return builder.create();
    }

    /**
     * Variant for tags with no team key: the positive (mine) button sends scope "account", the
     * neutral (all) button sends scope "all", and Cancel sends nothing.
     */
    public final Dialog buildScopedTagDeleteDialog(GQTag tag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getText(R.string.dialog_delete_tag_title).toString() + " " + tag.name);
        builder.setMessage(getResources().getText(R.string.dialog_delete_tag_warning));

        builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
        builder.setPositiveButton(getResources().getText(R.string.dialog_scope_mine), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                getDeleteBundle(DeleteTagDialog.this).putString("scope", "account");
                new DeleteTagTask(getActivity()).execute(getDeleteBundle(DeleteTagDialog.this));
            }
        });
        builder.setNeutralButton(getResources().getText(R.string.dialog_scope_all), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                getDeleteBundle(DeleteTagDialog.this).putString("scope", "all");
                new DeleteTagTask(getActivity()).execute(getDeleteBundle(DeleteTagDialog.this));
            }
        });
        builder.setIcon(R.drawable.ic_menu_delete);

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        deleteBundle = getArguments().getBundle("deleteBundle");
        GQTag tag = GQModel.fromJsonString(getArguments().getString("tagObj"), GQTag.class);

        // A null teamKey selects the mine/all layout; any non-null teamKey selects the
        // single-button team layout.
        if(tag.teamKey == null) {
            return buildScopedTagDeleteDialog(tag);
        } else {
            return buildTeamTagDeleteDialog(tag);
        }
    }

    public static Bundle getDeleteBundle(DeleteTagDialog dialog) {
        return dialog.deleteBundle;
    }
}
