package com.weltemex.android.app.gcm;

import android.content.Context;

import androidx.core.util.Pair;

import com.weltemex.android.app.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import unnamed.RequestParams;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.LOGW;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

/**
 * Plain HTTP(S) requests to the WelteMex server through post or get. The sync service builds its
 * own connection but borrows getQueryParams and convertInputStreamToString.
 */
public final class ServerUtilities {
    public static final String logTag = makeLogTag(ServerUtilities.class);

    /**
     * Posts params form-encoded to url and returns the reply body. A reply whose status is not
     * 2xx gives null; a connection that fails throws IOException. params may be null, which posts
     * an empty body.
     */
    public static String post(String url, List<? extends Pair> params) throws IOException {
        byte[] body = getQueryParams(params).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            return readReply(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends a GET with params appended to url as an encoded query string and returns the reply
     * body, or null when the status is not 2xx.
     */
    public static String get(String url, List<Pair<String, String>> params) throws IOException {
        String query = getQueryParams(params);
        if (!query.isEmpty()) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            return readReply(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Joins the pairs as name=value&name=value, both sides URL-encoded as UTF-8. A null value is
     * sent as an empty one; a null list gives an empty string.
     */
    public static String getQueryParams(List<? extends Pair> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (Pair pair : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
            query.append('=');
            query.append(URLEncoder.encode(pair.second == null ? "" : pair.second.toString(), "UTF-8"));
        }
        return query.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text. The caller closes the stream.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Tells the server to stop sending push messages for this account to the device with regId.
     * Runs on the caller's thread; a failure is only logged.
     */
    public static void unregisterAccount(Context context, String regId, String authKey) {
        try {
            post(Config.GCM_SERVER_URL, RequestParams.listOf(new Pair<>("regId", regId),
                    new Pair<>("authKey", authKey), new Pair<>("action", "unregister")));
        } catch (IOException e) {
            LOGW(logTag, "Unregistering from push messages failed", e);
        }
    }

    private static String readReply(HttpURLConnection conn) throws IOException {
        int status = conn.getResponseCode();
        if (status < 200 || status > 299) {
            LOGV(logTag, "HTTP " + status + " from " + conn.getURL());
            return null;
        }
        InputStream in = conn.getInputStream();
        try {
            return convertInputStreamToString(in);
        } finally {
            in.close();
        }
    }
}
