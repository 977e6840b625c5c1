/*
 * Routes a click on an attachment view by the attachment's icon name. Three fixed icon names send
 * the attachment to the image, audio or email callback given to the constructor. Otherwise a
 * non-empty url is opened with an ACTION_VIEW intent in the stored context, and with neither the
 * "not available" dialog appears. The attachment and callbacks are public fields read at click
 * time, so setting them after construction changes what the next click does.
 */
package com.weltemex.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.weltemex.android.app.models.GQAttachment;

/**
 * Perform an action when an attachment is clicked whether that be open an url
 * or call a specific callback
 *
 */
public class AttachmentClickListener implements View.OnClickListener {

    public interface OnImageAttachmentClickedListener {
        public abstract void onImageAttachmentClicked(GQAttachment attachment);
    }

    public interface OnAudioAttachmentClickedListener {
        public abstract void onAudioAttachmentClicked(GQAttachment attachment);
    }

    public interface OnEmailAttachmentClickedListener {
        public abstract void onEmailAttachmentClicked(GQAttachment attachment);
    }

    public GQAttachment attachment;

    public OnImageAttachmentClickedListener imageListener;
    public OnAudioAttachmentClickedListener audioListener;
    public OnEmailAttachmentClickedListener emailListener;

    public Context context;

    public AttachmentClickListener(Context context, GQAttachment attachment,
            OnImageAttachmentClickedListener imageListener,
            OnAudioAttachmentClickedListener audioListener,
            OnEmailAttachmentClickedListener emailListener) {
        this.attachment = attachment;
        this.context = context;
        this.imageListener = imageListener;
        this.audioListener = audioListener;
        this.emailListener = emailListener;
    }

    /**
     * Static so callers can show the same message without a listener instance; the OK button has
     * no handler and only dismisses the dialog.
     */
    public static void showNotAvailableDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_attachment_not_available_title)
                .setMessage(R.string.dialog_attachment_not_available_message)
                .setPositiveButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        String url = attachment.url;
        String driveId = attachment.driveId;
        String icon = attachment.icon;

        // Icon names are checked before the url, so an image, audio or email attachment that also
        // has a url still goes to its callback; a null icon skips straight to the url check.
        if (icon != null && icon.equals("icon_11_image_list.png")) {
            imageListener.onImageAttachmentClicked(attachment);
        } else if (icon != null && icon.equals("icon_10_audio_list.png")) {
            audioListener.onAudioAttachmentClicked(attachment);
        } else if (icon != null && icon.equals("icon_10_email_list.png")) {
            emailListener.onEmailAttachmentClicked(attachment);
        } else if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            showNotAvailableDialog(context);
        }
    }

}
