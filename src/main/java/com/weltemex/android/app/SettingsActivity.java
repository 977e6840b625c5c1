/*
 * Builds the settings screen from the preferences XML resource and fills in parts of it at
 * runtime. onCreate adds an entry for each stored account, which opens AccountSettingsActivity for
 * that account. It removes the calendar selector when the two-pane resource flag is true, and
 * wires two entries to shortcut creation. Both shortcut clicks go through requestShortcut to
 * createShortcut. That method builds a launch intent for CreateTaskActivity carrying a voice or
 * text flag and asks the launcher to pin it, or shows a toast when pinning is not supported.
 */
package com.weltemex.android.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.weltemex.android.app.appwidget.CreateTaskActivity;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.service.ShortcutReceiver;
import com.weltemex.android.app.util.UIUtils;

/**
 * PreferenceActivity, addPreferencesFromResource, findPreference and Resources.getDrawable(int)
 * are deprecated framework APIs, which this suppresses.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	/**
	 * These keys must match the keys declared in R.xml.preferences, because onCreate casts and
	 * uses the results of findPreference without null checks.
	 */
	public static final String GENERAL_SCREEN = "weltemex_prefs";
	public static final String ACCOUNT_CATEGORY = "pref_key_accounts_category";
	public static final String CALENDAR_SELECTOR = "pref_key_calendar_selector";
	public static final String CREATE_SHORTCUT = "pref_key_create_shortcut";
	public static final String VOICE_SHORTCUT = "pref_key_voice_shortcut";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This has to run before any findPreference call, since the preference tree only exists
		// once the resource is inflated.
		addPreferencesFromResource(R.xml.preferences);

		PreferenceCategory accountCategory = (PreferenceCategory) findPreference(ACCOUNT_CATEGORY);
		PreferenceScreen generalScreen = (PreferenceScreen) findPreference(GENERAL_SCREEN);

		// get account list and define accounts preferences
		for (String account : WelteMexSharedPrefs.getAccountList(getApplicationContext())) {
			Preference preference = new Preference(this);
			preference.setTitle(account);

			Intent accountIntent = new Intent(getApplicationContext(), AccountSettingsActivity.class);
			// Each account entry carries its account string under the "email" extra, so one
			// activity class can serve every account.
			accountIntent.putExtra("email", account);
			preference.setIntent(accountIntent);

			accountCategory.addPreference(preference);
		}

		// remove calendar option from tablet UIs
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			generalScreen.removePreference(findPreference(CALENDAR_SELECTOR));
		}

		// set up shortcut items
		Preference createShortcut = findPreference(CREATE_SHORTCUT);
		Preference voiceShortcut = findPreference(VOICE_SHORTCUT);

		createShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				requestShortcut(SettingsActivity.this, "text");
				// Returning false leaves the click unconsumed, so the framework's default handling
				// for the preference still runs.
				return false;
			}
		});

		voiceShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				requestShortcut(SettingsActivity.this, "voice");
				return false;
			}
		});
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// A nested PreferenceScreen shows its children in its own dialog, and this step gives that
		// dialog the activity's background. newDrawable on the constant state builds a separate
		// drawable instance, so the dialog does not share one Drawable object with the activity
		// window.
		if (preference!=null && preference instanceof PreferenceScreen)
			if(((PreferenceScreen)preference).getDialog()!=null) {
				((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
			}

		return false;
	}

	public static void requestShortcut(SettingsActivity settingsActivity, String type) {
		settingsActivity.createShortcut(type);
	}

	public final void createShortcut(String type) {
		Context context = getApplicationContext();

		Intent intent = new Intent(context, CreateTaskActivity.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Drawable d = null;
		// Only "voice" and "text" set an extra and pick an icon; the voice branch also sets
		// "voiceAddTask" so CreateTaskActivity can tell which mode was requested.
		if(type.equals("voice")) {
			intent.putExtra("voiceAddTask", true);
			d = context.getResources().getDrawable(R.drawable.static_shortcut_microphone);
		} else if(type.equals("text")) {
			intent.putExtra("textAddTask", true);
			d = context.getResources().getDrawable(R.drawable.static_shortcut_add);
		}
		Bitmap shortcutIcon = UIUtils.drawableToBitmap(d);

		if(ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
			// The random suffix gives each pin request a different id, for example
			// "createTask0.4172…", so requesting a second shortcut uses a new id.
			String shortcutId = "createTask"+Math.random();
			ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, shortcutId)
					.setIcon(IconCompat.createWithBitmap(shortcutIcon))
					.setShortLabel("Create Task")
					.setIntent(intent)
					.build();
			// ShortcutReceiver's intent is wrapped as an IntentSender, which the launcher fires
			// only if the user accepts the pin request.
			ShortcutManagerCompat.requestPinShortcut(context, shortcut, ShortcutReceiver.getPinRequestAcceptedIntent(context).getIntentSender());
		} else
			Toast.makeText(context, "Shortcuts not supported on this device", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
