/*
 * Reads and writes app settings through Android SharedPreferences. Each account write reads the
 * stored JSON map, changes one entry, serializes the whole map again and commits it. The current
 * account is stored as a separate email string, and getCurrentAccount joins the two by looking
 * that email up in the map. Shortcut installation and view options are plain booleans with fixed
 * defaults.
 */
package com.weltemex.android.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAccountMap;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * WelteMex specific app preferences
 */
public class WelteMexSharedPrefs {
	public static final String LOG_TAG = LogUtils.makeLogTag(WelteMexSharedPrefs.class);
	
	/**
	 * Orders accounts by email, ignoring case, so an email starting with "b" sorts before one
	 * starting with "C". Both emails must be non-null, or toLowerCase throws.
	 */
	public static class AccountComparator implements Comparator<GQAccount> {
		@Override
		public int compare(GQAccount a1, GQAccount a2) {
			return a1.email.toLowerCase().compareTo(a2.email.toLowerCase());
		}
	}
	
	/**
	 * All account records live as one JSON map in the "weltemex_prefs" file under "accountMap",
	 * keyed by email. Every read parses the whole map.
	 */
	public static GQAccount getAccount(Context context, String email) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		return accountMap.accounts.get(email);
	}

	/**
	 * Returns the map keys, which saveAccount sets to emails, in natural String order. That order
	 * is case-sensitive, unlike getAccounts: uppercase letters sort before lowercase, so "X…"
	 * comes before "a…" here but after it there.
	 */
	public static ArrayList<String> getAccountList(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		ArrayList<String> accountList = new ArrayList<String>(accountMap.accounts.keySet());
		Collections.sort(accountList);
		return accountList;
	}

	/**
	 * Returns the account objects sorted with AccountComparator, so case is ignored.
	 */
	public static ArrayList<GQAccount> getAccounts(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		ArrayList<GQAccount> accountList = new ArrayList<GQAccount>(accountMap.accounts.values());
		Collections.sort(accountList, new AccountComparator());
		return accountList;
	}

	/**
	 * Builds one object per account holding only accountKey and authKey, in the same
	 * case-insensitive email order as getAccounts. If put throws JSONException for an account,
	 * that account is left out of the array.
	 */
	public static JSONArray getAccountsAndAuth(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		ArrayList<GQAccount> accounts = new ArrayList<GQAccount>(accountMap.accounts.values());
		Collections.sort(accounts, new AccountComparator());
		JSONArray accountArray = new JSONArray();
		for (GQAccount account : accounts) {
			JSONObject accountObject = new JSONObject();
			try {
				accountObject.put("accountKey", account.key);
				accountObject.put("authKey", account.authKey);
				accountArray.put(accountObject);
			}
			catch (JSONException e) {					
			}
		}
		return accountArray;
	}
	
	public static GQAccount getCurrentAccount(Context context) {
		// Resolves the stored current email against the account map.
		return getAccount(context, getCurrentAccountEmail(context));
	}

	/**
	 * Falls back to an empty string when no current account has been set.
	 */
	public static String getCurrentAccountEmail(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		return prefs.getString("currentAccount", "");
	}

	public static boolean isShortcutInstalled(Context context) {
		// Shortcut and display settings use the default preferences file, not "weltemex_prefs".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("pref_key_shortcut_installed", false);		
	}
	
	/**
	 * Rewrites the whole map even when the email was not in it. The separate currentAccount entry
	 * is not changed, so removing the current account leaves it naming an email that is no longer
	 * in the map until setCurrentAccountEmail is called.
	 */
	public static void removeAccount(Context context, String email) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		accountMap.accounts.remove(email);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("accountMap", accountMap.toJsonString());
		// commit writes synchronously before returning; the success flag it returns is not
		// checked.
		editor.commit();
	}
	
	/**
	 * Stores the account under account.email. Saving with an existing email replaces that entry,
	 * while an account whose email has changed is added as a second entry and the old one stays.
	 */
	public static void saveAccount(Context context, GQAccount account) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		String accountsString = prefs.getString("accountMap", "");
		GQAccountMap accountMap = GQModel.fromJsonString(accountsString, GQAccountMap.class);
		accountMap.accounts.put(account.email, account);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("accountMap", accountMap.toJsonString());
		editor.commit();
	}
		
	public static void setCurrentAccountEmail(Context context, String currentAccountEmail) {
		SharedPreferences prefs = context.getSharedPreferences("weltemex_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("currentAccount", currentAccountEmail);
		// Uses the same synchronous commit as the account writes, so the next
		// getCurrentAccountEmail sees the new value.
		editor.commit();
		LogUtils.LOGV(LOG_TAG, "currentAccountEmail set to: " + currentAccountEmail);
	}
	
	public static void setShortcutInstalled(Context context, boolean installed) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("pref_key_shortcut_installed", installed);
		editor.commit();		
	}
	
	public static boolean useCalendarView(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_key_calendar_selector", false);

	}

	public static boolean useSmallTaskText(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_key_task_small_text", false);

	}

	public static boolean useTallTaskRow(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Tall rows default to on, while the other view options in this class default to off.
        return prefs.getBoolean("pref_key_task_row_tall", true);

	}

	public static boolean useVoiceInput(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("pref_key_voice_input", false);

	}

}
