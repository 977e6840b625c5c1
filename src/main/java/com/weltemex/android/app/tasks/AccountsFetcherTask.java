/*
 * Looks up which accounts can access one item and hands the result to the fragment that asked.
 * doInBackground checks the shared AccountsCache under the item key. On a miss it queries the
 * server, turns the JSON into a map with parseAccountsWithAccess, caches that map and returns it.
 * onPostExecute runs on the UI thread and passes the map, with the caller's callback key, to the
 * fragment through AccountsWithAccessLoadedInterface.
 */
package com.weltemex.android.app.tasks;

import android.os.AsyncTask;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import com.weltemex.android.app.ItemCommentFragment;

import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestParams;

/**
 * Fetches the accounts with access to an item, using the cached result when there is one.
 */
public class AccountsFetcherTask extends AsyncTask<Void, Void, HashMap<String, HashMap<String,String>>> {
    public final String itemKey;
    /**
     * Returned unchanged with the result, so the fragment can match a delivered map to the request
     * that produced it.
     */
    public final String callbackKey;
    /**
     * Held weakly so that a pending task does not keep the fragment reachable; a cleared reference
     * means no callback.
     */
    public final WeakReference fragmentRef;
    public final GQAccount account;

    public AccountsFetcherTask(Fragment fragment, GQAccount account, String itemKey, String callbackKey) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.account = account;
        this.itemKey = itemKey;
        this.callbackKey = callbackKey;
    }

    @Override
    public HashMap<String, HashMap<String,String>> doInBackground(Void... args) {
        AccountsCache cache = AccountsCache.getInstance();
        // A cache hit skips the network. Only parsed maps are ever put in the cache, so a cached
        // map already has the "all" entry.
        if (cache.contains(itemKey)) {
            LogUtils.LOGV("AccountsFetcherTask", "Using cached data for itemKey: " + itemKey);
            return cache.get(itemKey);
        }
        LogUtils.LOGV("AccountsFetcherTask", "Fetching data from server for itemKey: " + itemKey);
        // The item key goes into the URL path, and the auth key and action go in the request
        // parameters.
        String url = "https://app.example/native/items/access/" + itemKey;
        List<Pair<String, String>> params = RequestParams.listOf(
                new Pair<String, String>("authKey", account.authKey),
                new Pair<String, String>("action", "getAccountsWithAccess")
        );

        try {
            String result = ServerUtilities.get(url, params);
            // A null response, an IOException and a JSONException all end in a null result, so the
            // listener is not called (only a comments refresh is ended) and nothing is cached.
            if (result != null) {
                JSONObject jsonObject = new JSONObject(result);
                HashMap<String, HashMap<String, String>> accounts = parseAccountsWithAccess(jsonObject);
                // Only a successfully parsed result is cached, so a failed fetch is tried again on
                // the next run.
                cache.put(itemKey, accounts);
                return accounts;
            }

        } catch (IOException ie) {
            ie.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(HashMap<String, HashMap<String, String>> result) {
        Fragment fragment = (Fragment) fragmentRef.get();

        // Nothing is delivered if the fragment was collected, is detached from its activity, or
        // that activity is finishing.
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }

        if (result != null) {
            // A non-null result for a fragment without the interface throws on the UI thread
            // instead of being dropped.
            if (!(fragment instanceof AccountsWithAccessLoadedInterface)) {
                throw new ClassCastException(fragment.toString()
                        + " must implement AccountsWithAccessLoadedInterface");
            }

            AccountsWithAccessLoadedInterface listener = (AccountsWithAccessLoadedInterface) fragment;
            listener.onAccountsWithAccessLoaded(result, callbackKey);
        } else if (fragment instanceof ItemCommentFragment) {
            // a failed fetch still ends the comments' pull-to-refresh
            ((ItemCommentFragment) fragment).refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Builds one entry per key of the "accountsWithAccess" object, holding that account's name and
     * picUrl. optString gives "" for a missing field, while getJSONObject throws if the wrapper or
     * an entry is not an object. Example: {"accountsWithAccess":{"k1":{"name":"A"}}} gives
     * {k1:{name:A, picUrl:""}, all:{name:all, picUrl:""}}.
     */
    public final HashMap<String, HashMap<String,String>> parseAccountsWithAccess(JSONObject json) throws JSONException {
        HashMap<String, HashMap<String, String>> accounts = new HashMap<>();

        JSONObject accountsJson = json.getJSONObject("accountsWithAccess");
        Iterator<?> keys = accountsJson.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            JSONObject jaccount = accountsJson.getJSONObject(key);
            HashMap<String, String> accountMap = new HashMap<>();
            accountMap.put("name", jaccount.optString("name"));
            accountMap.put("picUrl", jaccount.optString("picUrl"));
            accounts.put(key, accountMap);
        }

        HashMap<String, String> allMap = new HashMap<>();
        allMap.put("name", "all");
        allMap.put("picUrl", "");
        // "all" is put last, so it replaces any server entry that also uses the key "all".
        accounts.put("all", allMap);
        return accounts;
    }

    public interface AccountsWithAccessLoadedInterface {
        void onAccountsWithAccessLoaded(HashMap<String, HashMap<String, String>> accountsMap, String callbackKey);
    }
}
