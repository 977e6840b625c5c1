/*
 * A clickable text span that carries a mentioned user's email, name and picture URL. Tapping it
 * opens a profile dialog for that user, and it is drawn in the link colour without an underline.
 */
package com.weltemex.android.app;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.weltemex.android.app.dialogs.ProfileInfoDialog;

public class GQMentionSpan extends ClickableSpan {
    public String email;
    public String name;
    public String picUrl;

    public GQMentionSpan(String email, String name, String picUrl) {
        this.email = email;
        this.name=name;
        this.picUrl=picUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    @Override
    public void onClick(View widget) {
        // A span whose email equals "all" does nothing when clicked.
        if(email.equals("all")) {
            // Do nothing
            return;
        }
        Context context = widget.getContext();
        // The dialog is shown through a support fragment manager, which only a FragmentActivity
        // context provides; any other context gets a short toast instead.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            ProfileInfoDialog dialog = ProfileInfoDialog.newInstance(name, "", email,picUrl);
            dialog.show(activity.getSupportFragmentManager(), "ProfileInfoDialog");
        } else {
            Toast.makeText(context, "Unable to display profile information.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The super call applies the paint's link colour and underline first, so the underline is
        // turned off only afterwards.
        super.updateDrawState(ds);
        // Remove the underline
        ds.setUnderlineText(false);
    }
}
