/*
 * Runs one account sync for each enqueued intent on a background worker; the intent names the
 * account email and whether to upload, download, or both. The upload phase repeatedly reads a
 * batch of pending rows from ChangeTable, posts them as JSON and deletes the rows that were sent.
 * It stops when a batch is empty or nothing was accepted. The download phase follows a chain of
 * URLs: each JSON response goes to SyncUtils.processResponse, which returns the next URL, until
 * that URL is empty or a body cannot be parsed. Skipped, unauthorized and failed runs are
 * broadcast to the app package with a result value, and the consecutive failure count is stored on
 * the saved account.
 */
package com.weltemex.android.app.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;
import androidx.core.util.Pair;

import com.weltemex.android.app.appwidget.WidgetListener;
import com.weltemex.android.app.data.ChangeTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.gcm.ServerUtilities;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.WelteMexSyncException;
import com.weltemex.android.app.util.WelteMexUnauthorizedException;
import com.weltemex.android.app.util.SyncUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.weltemex.android.app.util.LogUtils.LOGE;
import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.LOGW;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

public class SyncJobIntentService extends JobIntentService {
    public static final String logTag = makeLogTag(SyncJobIntentService.class);

    /**
     * Extra keys shared by the work intent and the result broadcast; UNAUTHORIZED, SUCCESS and
     * FAILURE are the values placed under PARAM_RESULT.
     */
    public static final String PARAM_EMAIL = "accountEmail";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_RESULT_MSG = "resultMessage";
    public static final String PARAM_DOWNLOAD = "download";
    public static final String PARAM_UPLOAD = "upload";
    public static final String UNAUTHORIZED = "unauthorized";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";

    /**
     * Set to the application context in onCreate; onHandleWork relies on it being set before work
     * arrives.
     */
    public Context context;

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService expects every enqueue for one service class to use the same job id,
        // here 1000.
        enqueueWork(context, SyncJobIntentService.class, 1000, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Runs once each time the service is created, before any queued work is handled.
        WidgetListener.getInstance().registerReceiver(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleWork(Intent intent) {
        LOGV(logTag, "onHandleWork");
        String accountEmail = intent.getStringExtra(PARAM_EMAIL);

        // Both flags default to false. An online run with neither flag set therefore only resets
        // the failure count and resaves the account.
        boolean upload = intent.getBooleanExtra(PARAM_UPLOAD, false);
        boolean download = intent.getBooleanExtra(PARAM_DOWNLOAD, false);

        GQAccount account = WelteMexSharedPrefs.getAccount(context, accountEmail);
        // When no saved account matches the email, the work ends here without sending a broadcast.
        if (account == null) {
            return;
        }


        Intent broadcast = new Intent();
        // Limiting the broadcast to the app's own package keeps other apps from receiving the sync
        // result.
        broadcast.setPackage("com.weltemex.android.app");
        broadcast.setAction("com.weltemex.android.app.intent.action.MESSAGE_PROCESSED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_EMAIL, accountEmail);

        // Declared outside the try so both catch blocks can close a cursor that an exception left
        // open.
        Cursor changes = null;
        try {
            if (SyncUtils.isOnline(context)) {
                long startTime = System.currentTimeMillis();

                if (upload) {
                    LOGV(logTag, "\r\nUPLOADING\r\n");
                    String url = SyncUtils.getSyncUploadURL(account);
                    changes = ChangeTable.getChangeBatch(context, accountEmail);
                    // An empty batch makes moveToFirst false and ends the loop. For example, if a
                    // batch of 3 rows is accepted, those 3 ids are deleted and a fresh batch is
                    // queried.
                    while (changes.moveToFirst()) {
                        ArrayList<Integer> changeIds = uploadChanges(changes, url);
                        if (!changeIds.isEmpty()) {
                            ChangeTable.deleteChanges(context, accountEmail, changeIds);
                            changes.close();
                            changes = ChangeTable.getChangeBatch(context, accountEmail);
                        } else {
                            // An empty id list means nothing was accepted, and the same rows would
                            // come back in the next query. Breaking here keeps the loop from
                            // repeating that batch forever.
                            break;
                        }
                    }
                    // Closes whichever batch ended the loop, whether it was empty or was left
                    // after the break.
                    changes.close();
                }

                if (download) {
                    LOGV(logTag, "\r\nDOWNLOADING\r\n");
                    JSONObject json;
                    int numDownloads = 0;
                    long totalDownloadTime = 0;
                    String url = SyncUtils.getSyncDownloadURL(account);
                    // Each pass fetches one page. processResponse supplies the next URL, and an
                    // empty string ends the chain.
                    while (!TextUtils.isEmpty(url)) {
                        long startDownload = System.currentTimeMillis();
                        json = downloadJson(url);
                        long downloadTime = System.currentTimeMillis() - startDownload;
                        totalDownloadTime = totalDownloadTime + downloadTime;
                        LOGV(logTag, "\r\n\r\nDOWNLOAD TIME: " + downloadTime + " milliseconds");
                        numDownloads++;
                        if (json != null) {
                            startDownload = System.currentTimeMillis();
                            url = SyncUtils.processResponse(context, account, json);
                            downloadTime = System.currentTimeMillis() - startDownload;
                            LOGV(logTag, "\r\n\r\nPROCESSING TIME: " + downloadTime + " milliseconds");

                        } else {
                            // A 200 body that was not valid JSON ends the chain quietly; it does
                            // not count as a failure.
                            url = "";
                        }
                    }
                    // Integer division: 3 downloads totalling 1000 ms log an average of 333.
                    long avgDownloadTime = totalDownloadTime / numDownloads;
                    LOGV(logTag, "\r\n\r\n NumDownloads: " + numDownloads + "\r\nTotal Time downloading: " + totalDownloadTime + "\r\n  Avg Download time: " + avgDownloadTime);
                }
                long totalTime = System.currentTimeMillis() - startTime;
                // This point is reached only if neither phase threw, so the failure streak is
                // cleared and the account is saved with teamsActivated set.
                account.consecutiveSyncFailures = 0;
                account.teamsActivated = true;
                WelteMexSharedPrefs.saveAccount(context, account);
            } else {
                // Being offline is reported as success with a message, so the failure counter is
                // not touched.
                broadcast.putExtra(PARAM_RESULT, SUCCESS);
                broadcast.putExtra(PARAM_RESULT_MSG, "No network connection.  Sync skipped.");
                sendBroadcast(broadcast);
            }
        } catch (WelteMexUnauthorizedException ex) {
            if (changes != null && !changes.isClosed())
                changes.close();
            broadcast.putExtra(PARAM_RESULT, UNAUTHORIZED);
            sendBroadcast(broadcast);
        } catch (WelteMexSyncException ex) {
            if (changes != null && !changes.isClosed())
                changes.close();
            // Only sync errors add to the failure streak; an unauthorized result leaves the count
            // unchanged.
            account.consecutiveSyncFailures = account.consecutiveSyncFailures + 1;
            WelteMexSharedPrefs.saveAccount(context, account);
            broadcast.putExtra(PARAM_RESULT, FAILURE);
            sendBroadcast(broadcast);
        }
    }

    /**
     * Reads rows from the cursor's current position to its end; the caller positions it with
     * moveToFirst. Returns the _id of every row sent. A 403 throws WelteMexUnauthorizedException
     * and other non-200 codes throw WelteMexSyncException, always with the list cleared first.
     */
    public final ArrayList<Integer> uploadChanges(Cursor cursor, String requestURL) throws WelteMexSyncException, WelteMexUnauthorizedException {

        ArrayList<Integer> changeIds = new ArrayList<>();
        InputStream inputStream = null;
        HttpsURLConnection conn = null;
        List<Pair> params = new ArrayList<>();

        // getColumnIndex returns -1 for a column the cursor lacks.
        int colId = cursor.getColumnIndex("_id");
        int colEntityType = cursor.getColumnIndex("entityType");
        int colEntityKey = cursor.getColumnIndex("entityKey");
        int colAncestorKey = cursor.getColumnIndex("ancestorKey");
        int colChangeType = cursor.getColumnIndex("changeType");
        int colChangeValue = cursor.getColumnIndex("changeValue");
        int colCreatedStamp = cursor.getColumnIndex("createdStamp");

        JSONObject jsonChanges = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject;
        while (!cursor.isAfterLast()) {

            jsonObject = new JSONObject();

            try {
                jsonObject.put("entityType", cursor.getString(colEntityType));
                jsonObject.put("entityKey", cursor.getString(colEntityKey));
                jsonObject.put("ancestorKey", cursor.getString(colAncestorKey));
                jsonObject.put("changeType", cursor.getString(colChangeType));
                jsonObject.put("changeValue", cursor.getString(colChangeValue));
                // createdStamp is read with getInt and sent as a JSON number.
                jsonObject.put("createdStamp", cursor.getInt(colCreatedStamp));

                jsonArray.put(jsonObject);

                // The id is added only after its row is in the array, so the sent rows and the
                // returned ids stay in step. A row whose put failed is not returned, and the
                // caller therefore does not delete it.
                changeIds.add(cursor.getInt(colId));

            } catch (JSONException e) {
                // Swallow JSON exception and continue without adding to change ids.
            }

            cursor.moveToNext();
        }

        try {
            jsonChanges.put("changes", jsonArray);
        } catch (JSONException e) {
            LOGE(logTag, "json Excpetion" + e.toString());
            // An empty list makes the caller stop its upload loop.
            return new ArrayList<>();
        }

        // The whole batch travels as one form parameter named jsonChanges, encoded by
        // ServerUtilities.getQueryParams.
        params.add(new Pair("jsonChanges", jsonChanges.toString()));

        try {
            String encodedParams = ServerUtilities.getQueryParams(params);

            URL url = new URL(requestURL);
            conn = (HttpsURLConnection) url.openConnection();
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments make SSLContext use the platform's default key managers, trust
            // managers and random source.
            sc.init(null, null, null);
            conn.setSSLSocketFactory(sc.getSocketFactory());

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            // Write string
            wr.write(encodedParams.toString());
            // The body has to be flushed before getResponseCode sends the request and waits for
            // the reply.
            wr.flush();

            // Get response code.
            int responseCode = conn.getResponseCode();
            // If HTTP OK, convert InputStream to string.
            String response;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                response = ServerUtilities.convertInputStreamToString(inputStream);
            } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                LOGV(logTag, "NOT ALLOWED");
                throw new WelteMexUnauthorizedException();
            } else {
                LOGW("HTTP1:", conn.getResponseMessage());
                throw new WelteMexSyncException();
            }
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException ex) {
            // I/O and TLS errors return an empty list instead of throwing. The rows stay queued,
            // and the upload loop stops without an exception reaching onHandleWork.
            changeIds.clear();
        } catch (WelteMexUnauthorizedException ex) {
            changeIds.clear();
            throw ex;
        } catch (WelteMexSyncException ex) {
            changeIds.clear();
            throw ex;
        } catch (Exception ex) {
            // Any other unexpected error is handled the same way: an empty list and no exception.
            changeIds.clear();
        } finally {
            // The finally block runs on every path, including rethrows, so the stream is closed
            // and the connection released.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // Swallow exception.
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return changeIds;
    }

    /**
     * Unlike uploadChanges, every I/O, TLS and unexpected error here becomes WelteMexSyncException,
     * so a download failure is counted. Returns null when a 200 body is not valid JSON.
     */
    public final JSONObject downloadJson(String requestURL) throws WelteMexSyncException, WelteMexUnauthorizedException {
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        JSONObject json = null;

        try {
            URL url = new URL(requestURL);
            connection = (HttpsURLConnection) url.openConnection();
            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            connection.setSSLSocketFactory(sc.getSocketFactory());

            connection.setRequestMethod("GET");
            // A GET with input enabled; no request body is written.
            connection.setDoInput(true);

            // Get response code.
            int responseCode = connection.getResponseCode();
            // If HTTP OK, convert InputStream to string.
            String response = null;
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                response = ServerUtilities.convertInputStreamToString(inputStream);
            } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN) {
                LOGV(logTag, "NOT ALLOWED");
                throw new WelteMexUnauthorizedException();
            } else {
                LOGW("HTTP1:", connection.getResponseMessage());
                throw new WelteMexSyncException();
            }
            // The stream is closed and the connection released before parsing. The finally block
            // repeats both steps, which also covers the paths that throw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // Swallow exception.
                }
            }
            connection.disconnect();

            // response is set only on the 200 path, since every other status has already thrown.
            if (response != null) {
                try {
                    // A parse failure leaves json null, and onHandleWork treats that as the end of
                    // the URL chain.
                    json = new JSONObject(response);
                } catch (JSONException ex) {
                    // Swallow JSON exception and leave json object null.
                }
            }
            return json;
        } catch (IOException | KeyManagementException | NoSuchAlgorithmException ex) {
            // I/O and TLS errors are turned into a sync failure, so onHandleWork counts them.
            throw new WelteMexSyncException();
        } catch (WelteMexUnauthorizedException ex) {
            throw ex;
        } catch (WelteMexSyncException ex) {
            throw ex;
        } catch (Exception ex) {
            // Unexpected errors are also turned into a sync failure instead of being passed on as
            // they are.
            throw new WelteMexSyncException();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // Swallow exception.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
