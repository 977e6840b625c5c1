/*
 * Shows a toast when the launcher reports that a pinned shortcut request was accepted.
 * getPinRequestAcceptedIntent builds the PendingIntent that carries this receiver's action, and
 * onReceive checks for that action.
 */
package com.weltemex.android.app.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.weltemex.android.app.util.LogUtils;

public class ShortcutReceiver extends BroadcastReceiver {

    public static final String logTag = LogUtils.makeLogTag(ShortcutReceiver.class);

    static final String ACTION_PIN_REQUEST_ACCEPTED = "ShortcutReceiver.ACTION_PIN_REQUEST_ACCEPTED";

    public static PendingIntent getPinRequestAcceptedIntent(Context context) {
        Intent intent = new Intent(ACTION_PIN_REQUEST_ACCEPTED);
        // Setting the component makes the broadcast explicit, so it is delivered only to this
        // receiver.
        intent.setComponent(new ComponentName(context, ShortcutReceiver.class));
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent;
        // FLAG_IMMUTABLE keeps its holder from altering the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "onReceive: " + intent);
        // Intents with any other action are only logged.
        if (ACTION_PIN_REQUEST_ACCEPTED.equals(intent.getAction())) {
            Toast.makeText(context, "Shortcut created on homescreen", Toast.LENGTH_LONG).show();
        }
    }
}
