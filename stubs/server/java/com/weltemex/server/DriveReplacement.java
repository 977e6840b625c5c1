// WelteMex replacement server (stubs/server): the small Google Drive v3 replacement it serves at host
// www.googleapis.com. Only what the app's Drive calls use: create a folder, upload a file into it
// (resumable, as files().create with media content sends it), list a folder with q, and get a
// file's metadata or bytes. Everything uploaded is kept in memory.
package com.weltemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unlike Drive, no request here needs authorization, and each one sees every stored file; file IDs
 * are short numbered ones such as file1, and no route updates, trashes or deletes a file.
 */
public class DriveReplacement {
    public static final String FOLDER = "application/vnd.google-apps.folder";

    public static class DriveFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final List<String> parents;
        public final String createdTime;
        public byte[] content = new byte[0];
        public boolean trashed;

        DriveFile(String id, String name, String mimeType, List<String> parents, String createdTime) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.parents = parents;
            this.createdTime = createdTime;
        }
    }

    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    /** Resumable upload sessions: metadata sent, bytes received so far. */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> sessionBytes = new HashMap<>();
    private long seq;

    /** The stored file, or null (for tests and the own server's /drive/tools). */
    public synchronized DriveFile file(String id) {
        return files.get(id);
    }

    public synchronized List<DriveFile> files() {
        return new ArrayList<>(files.values());
    }

    synchronized void handle(HttpExchange ex, String path, Map<String, String> query, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        if (path.equals("/drive/v3/files") && method.equals("POST")) {
            reply(ex, 200, json(create(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), null)));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(ex, query.getOrDefault("q", ""));
        } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
            DriveFile file = files.get(path.substring("/drive/v3/files/".length()));
            if (file == null) {
                error(ex, 404, "File not found: " + path.substring("/drive/v3/files/".length()));
            } else if ("media".equals(query.get("alt"))) {
                ex.getResponseHeaders().set("Content-Type", file.mimeType);
                ReplacementServer.send(ex, 200, file.content);
            } else {
                reply(ex, 200, json(file));
            }
        } else if (path.equals("/upload/drive/v3/files")) {
            upload(ex, method, query, body);
        } else {
            error(ex, 404, "Not found: " + method + " " + path);
        }
    }

    private DriveFile create(JsonObject meta, byte[] content) {
        List<String> parents = new ArrayList<>();
        if (meta.has("parents")) {
            for (var p : meta.getAsJsonArray("parents")) {
                // A missing or null parent is stored as the literal "root"; Drive takes root as an
                // alias but reports the root folder's real ID in parents.
                parents.add(p.isJsonNull() ? "root" : p.getAsString());
            }
        }
        if (parents.isEmpty()) {
            parents.add("root");
        }
        String mimeType = meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        DriveFile file = new DriveFile("file" + (++seq), meta.has("name") ? meta.get("name").getAsString() : "Untitled",
                mimeType, parents, format.format(new Date()));
        if (content != null) {
            file.content = content;
        }
        files.put(file.id, file);
        return file;
    }

    private void upload(HttpExchange ex, String method, Map<String, String> query, byte[] body) throws IOException {
        String type = query.getOrDefault("uploadType", "");
        if (method.equals("POST") && type.equals("resumable")) {
            JsonObject meta = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String uploadContentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!meta.has("mimeType") && uploadContentType != null) {
                meta.addProperty("mimeType", uploadContentType);
            }
            String id = "upload" + (++seq);
            sessions.put(id, meta);
            sessionBytes.put(id, new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location",
                    "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            reply(ex, 200, "");
        } else if ((method.equals("PUT") || method.equals("POST")) && type.equals("resumable")) {
            String id = query.get("upload_id");
            ByteArrayOutputStream received = sessionBytes.get(id);
            if (received == null) {
                error(ex, 404, "No upload session " + id);
                return;
            }
            received.write(body);
            // Content-Range: bytes first-last/total, or bytes */total for the last (or only) empty chunk.
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            // A chunk whose total is * completes the upload here, whereas Drive keeps the session
            // open, answering 308, until a chunk states the total.
            if (range != null && range.contains("/") && !range.endsWith("/*")) {
                total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            }
            if (total >= 0 && received.size() < total) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                ReplacementServer.send(ex, 308, new byte[0]);
                return;
            }
            DriveFile file = create(sessions.remove(id), sessionBytes.remove(id).toByteArray());
            reply(ex, 200, json(file));
        } else {
            error(ex, 400, "Unsupported upload: " + method + " uploadType=" + type);
        }
    }

    /**
     * q: clauses joined by "and": 'ID' in parents, name = / contains 'x', mimeType = / != /
     * contains 'x', trashed = true/false.
     */
    private void list(HttpExchange ex, String q) throws IOException {
        // All matches come back in one reply: pageSize and pageToken are ignored and no
        // nextPageToken is sent, whereas Drive pages its results.
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) {
            found.add(file);
        }
        if (!q.trim().isEmpty()) {
            // Only these clause forms, joined by and, are accepted; or, not, parentheses and other
            // fields, which Drive accepts, give 400 here.
            Pattern clause = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents"
                    + "|(name|mimeType|trashed)\\s*(=|!=|contains)\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false)))\\s*",
                    Pattern.CASE_INSENSITIVE);
            for (String part : q.split("(?i)\\s+and\\s+")) {
                Matcher m = clause.matcher(part);
                if (!m.matches()) {
                    error(ex, 400, "Invalid Value: " + q);
                    return;
                }
                found.removeIf(file -> !matches(file, m));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "drive#fileList");
        reply.addProperty("incompleteSearch", false);
        JsonArray array = new JsonArray();
        for (DriveFile file : found) {
            array.add(JsonParser.parseString(json(file)));
        }
        reply.add("files", array);
        reply(ex, 200, reply.toString());
    }

    private static boolean matches(DriveFile file, Matcher m) {
        if (m.group(1) != null) {
            return file.parents.contains(unquote(m.group(1)));
        }
        String field = m.group(2);
        String op = m.group(3).toLowerCase(Locale.ROOT);
        if (field.equals("trashed")) {
            return file.trashed == Boolean.parseBoolean(m.group(5) != null ? m.group(5) : m.group(4));
        }
        String actual = field.equals("name") ? file.name : file.mimeType;
        String wanted = unquote(m.group(4) == null ? "" : m.group(4));
        switch (op) {
            case "=":
                return actual.equals(wanted);
            case "!=":
                return !actual.equals(wanted);
            default:
                return actual.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
        }
    }

    private static String unquote(String s) {
        return s.replace("\\'", "'").replace("\\\\", "\\");
    }

    /**
     * Every field is sent, for get and list alike; Drive v3 sends only a few basic ones unless the
     * fields parameter names more, and that parameter is ignored here.
     */
    static String json(DriveFile file) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", file.id);
        o.addProperty("name", file.name);
        o.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        file.parents.forEach(parents::add);
        o.add("parents", parents);
        o.addProperty("trashed", file.trashed);
        o.addProperty("createdTime", file.createdTime);
        o.addProperty("iconLink", "https://www.googleapis.com/drive/icons/" + icon(file.mimeType));
        // Here webViewLink serves the file's bytes; on Drive it opens the file in the Drive web
        // page.
        o.addProperty("webViewLink", "https://www.googleapis.com/drive/v3/files/" + file.id + "?alt=media");
        if (!file.mimeType.equals(FOLDER)) {
            o.addProperty("size", String.valueOf(file.content.length));
            o.addProperty("webContentLink", "https://www.googleapis.com/drive/v3/files/" + file.id + "?alt=media");
        }
        return o.toString();
    }

    /** Drive's icon file names by kind of file (the app maps them to its own drawables). */
    private static String icon(String mimeType) {
        if (mimeType.equals(FOLDER)) {
            return "icon_11_collection_list.png";
        } else if (mimeType.startsWith("image/")) {
            return "icon_11_image_list.png";
        } else if (mimeType.startsWith("audio/")) {
            return "icon_10_audio_list.png";
        } else if (mimeType.startsWith("video/")) {
            return "icon_11_video_list.png";
        } else if (mimeType.equals("application/pdf")) {
            return "icon_10_pdf_list.png";
        } else if (mimeType.equals("application/zip")) {
            return "icon_9_archive_list.png";
        }
        return "icon_10_generic_list.png";
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ReplacementServer.send(ex, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        reply(ex, status, reply.toString());
    }
}
