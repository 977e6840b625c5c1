/*
 * Builds three attachment dialogs. The first is a picker of four sources that launches
 * AttachFileActivity for a result. The second tells the user the attachment limit is reached. The
 * third reports being offline and offers the system wireless settings. The picker turns the chosen
 * row into an action number sent as the "bundleAction" extra. The result comes back under
 * REQUEST_CODE_ATTACH_FILE to the fragment if one is given, otherwise to the activity.
 */
package com.weltemex.android.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.weltemex.android.app.AttachFileActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.adapters.ArrayAdapterWithIcon;

public class AttachmentHelper {
    /**
     * Request code for AttachFileActivity; the onActivityResult of the fragment or activity passed
     * to showAttachFromDialog should check for it.
     */
    public static final int REQUEST_CODE_ATTACH_FILE = 20;

    /**
     * ctx feeds the list adapter. act builds the dialog and the intent, and it receives the result
     * when frag is null. frag may be null.
     */
    public static void showAttachFromDialog(Context ctx, Activity act, Fragment frag) {
        // Labels and icons are parallel arrays: row i shows label i with icon i, and the click
        // handler's which is that same row index.
        String[] menu_items = new String[]{"Google Drive","Images on Device","Camera","Microphone"};
        final Integer[] menu_icons = new Integer[]{R.drawable.ic_google_drive,R.drawable.ic_device_image,R.drawable.ic_camera,R.drawable.ic_microphone};
        ArrayAdapterWithIcon menu_adapter = new ArrayAdapterWithIcon(ctx, menu_items, menu_icons);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.dialog_attach_from)
                .setAdapter(menu_adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Map the chosen menu item to the attach action passed to AttachFileActivity
                        int bundleAction = 1;

                        // Google Drive (0) maps to 3, Images on Device (1) to 1, Camera (2) to 2
                        // and Microphone (3) to 4; any other index keeps the default 1.
                        switch(which) {
                            case 0:
                                bundleAction = 3;
                                break;
                            case 1:
                                bundleAction = 1;
                                break;
                            case 2:
                                bundleAction = 2;
                                break;
                            case 3:
                                bundleAction = 4;
                        }

                        Intent intent = new Intent(act, AttachFileActivity.class);
                        intent.addFlags(0x00010000);
                        intent.putExtra("bundleAction",bundleAction);
                        // Starting the activity from the fragment routes the result to the
                        // fragment's onActivityResult rather than the activity's.
                        if(frag != null){
                            frag.startActivityForResult(intent,REQUEST_CODE_ATTACH_FILE);
                        } else {
                            act.startActivityForResult(intent,REQUEST_CODE_ATTACH_FILE);
                        }
                    }
                });
        builder.create().show();
    }

    public static void showMaxAttachmentsDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.dialog_max_attachments_message)
                .setTitle(R.string.dialog_max_attachments_title)
                .setPositiveButton(R.string.dialog_ok, null);
        builder.create().show();
    }

    /**
     * ctx is final because the positive-button listener uses it to open settings.
     */
    public static void showNotOnlineDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(R.string.dialog_not_online_attachment_message)
                .setTitle(R.string.dialog_not_online_title);

        builder.setPositiveButton(R.string.dialog_not_online_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the system wireless settings so the user can get online; the dialog offers
                // no retry of the attachment.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                ctx.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.dialog_not_online_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //Does nothing, simply closes the dialog
            }
        });
        builder.create().show();
    }
}
