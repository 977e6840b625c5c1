// WelteMex replacement server (stubs/server): a small working stand-in for the app's own back end,
// run in-process by the tests or standalone (see ReplacementServer). This file is its data store:
// accounts, their rows, the revision counter sync-down works from, and every change sync-up applies.
package com.weltemex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Rows are Gson objects holding exactly the fields sync-down sends, plus internal fields whose
 * names start with "_" (never sent): "_rev", the revision of their last write, and "_acct", the
 * account a per-account row belongs to. Every write takes the next revision; a deleted row leaves
 * a tombstone for the accounts that could see it.
 */
public class Store {

    /** Sync-down tables in the order the client applies them, with their key prefixes. */
    public static final String[] TABLES = {"categories", "queues", "items", "assignments", "assignees", "tags",
            "friendships", "sharedQueues", "smartQueues", "comments", "teams", "accountTeams", "calendarSettings"};
    private static final String[] PREFIXES = {"cat", "que", "itm", "asg", "asn", "tag",
            "frd", "shq", "smq", "cmt", "tem", "act", "cal"};

    /** Item positions: fixed-width decimals, so text order is number order. */
    private static final long STEP = 1L << 20;

    public static class Account {
        public final String key;
        public final String email;
        public final String authKey;
        public String firstName = "";
        public String lastName = "";
        public String picUrl = "";
        /** Licence: only test code stores a paid product (addAccount). */
        public String product;
        /** Epoch seconds. */
        public long expiration;
        /** Set true to revoke the auth key: sync then answers 403. */
        public boolean revoked;
        public boolean deleteRequested;
        public String calendarAuthCode;
        public String driveAuthCode;
        /** Push tokens registered at /native/gcm. */
        public final List<String> pushTokens = new ArrayList<>();
        /** The user settings sync-down sends (besides names, product and expiration). */
        public final JsonObject settings = new JsonObject();

        Account(String key, String email, String authKey) {
            this.key = key;
            this.email = email;
            this.authKey = authKey;
            settings.addProperty("insertTop", false);
            settings.addProperty("oneStep", "none");
            // Unset defaults go as null: the app then uses its own (an empty text is no number).
            settings.add("defaultReminderType", JsonNull.INSTANCE);
            settings.add("defaultReminderAmount", JsonNull.INSTANCE);
            settings.add("defaultDateDuration", JsonNull.INSTANCE);
            settings.add("defaultTimeDuration", JsonNull.INSTANCE);
            settings.addProperty("weekStart", "0");
            settings.addProperty("dateFormat", "");
            settings.addProperty("calendarIntegration", false);
            settings.addProperty("driveParentId", "");
            settings.addProperty("smsAllowed", true);
            settings.addProperty("quickAddDisabled", false);
        }

        /** A product other than lite whose expiration lies ahead. */
        public boolean paid() {
            return product != null && !product.isEmpty() && !product.equals("lite")
                    && expiration > System.currentTimeMillis() / 1000;
        }
    }

    private static class Tombstone {
        final String table;
        final String key;
        final long rev;
        final Set<String> viewers;

        Tombstone(String table, String key, long rev, Set<String> viewers) {
            this.table = table;
            this.key = key;
            this.rev = rev;
            this.viewers = viewers;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByKey = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<String, JsonObject>> tables = new HashMap<>();
    private final List<Tombstone> tombstones = new ArrayList<>();
    /** Client temp key -> server key, so later changes naming a temp key reach the row. */
    private final Map<String, String> tempKeys = new HashMap<>();
    private long rev;
    private long keySeq;

    public Store() {
        for (String table : TABLES) {
            tables.put(table, new LinkedHashMap<>());
        }
    }

    // ---------------------------------------------------------------- accounts (store API for tests)

    /**
     * Stores an account with the product and expiration (epoch seconds) given, its Inbox and its
     * Assignments smart queue (the app opens both and creates neither). This is the only way an
     * account comes to exist: sign-in creates none.
     */
    public synchronized Account addAccount(String email, String product, long expiration) {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        StringBuilder authKey = new StringBuilder();
        for (byte b : secret) {
            authKey.append(String.format("%02x", b));
        }
        Account account = new Account("acc" + (++keySeq), email, authKey.toString());
        account.product = product;
        account.expiration = expiration;
        accountsByKey.put(account.key, account);

        JsonObject inbox = new JsonObject();
        inbox.addProperty("name", "Inbox");
        inbox.addProperty("order", 0);
        inbox.addProperty("className", "gq-queue-bkgnd-1");
        inbox.addProperty("notes", "");
        inbox.addProperty("ownerAcctKey", account.key);
        inbox.addProperty("ownerEmail", email);
        inbox.addProperty("inbox", true);
        insert("queues", inbox);

        JsonObject assignments = new JsonObject();
        assignments.addProperty("name", "Assignments");
        assignments.addProperty("order", 0);
        assignments.addProperty("className", "gq-queue-bkgnd-1");
        assignments.addProperty("type", "assignments");
        assignments.addProperty("_acct", account.key);
        insert("smartQueues", assignments);
        return account;
    }

    public synchronized Account accountByEmail(String email) {
        for (Account account : accountsByKey.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a known, unrevoked auth key, else null. */
    public synchronized Account accountByAuthKey(String authKey) {
        for (Account account : accountsByKey.values()) {
            if (account.authKey.equals(authKey) && !account.revoked) {
                return account;
            }
        }
        return null;
    }

    /**
     * Stores a row the app cannot create itself (smart queue, team, friendship, shared queue...).
     * owner, if given, is the account a per-account row belongs to. Returns the row with its key.
     */
    public synchronized JsonObject seed(String table, Account owner, JsonObject row) {
        JsonObject copy = row.deepCopy();
        if (owner != null) {
            copy.addProperty("_acct", owner.key);
        }
        return insert(table, copy).deepCopy();
    }

    /** A copy of the stored row, or null. */
    public synchronized JsonObject row(String table, String key) {
        JsonObject row = tables.get(table).get(key);
        return row == null ? null : row.deepCopy();
    }

    /** Copies of every stored row of the table. */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : tables.get(table).values()) {
            copies.add(row.deepCopy());
        }
        return copies;
    }

    // ---------------------------------------------------------------- row bookkeeping

    private JsonObject insert(String table, JsonObject row) {
        int t = java.util.Arrays.asList(TABLES).indexOf(table);
        row.addProperty("key", PREFIXES[t] + (++keySeq));
        touch(row);
        tables.get(table).put(row.get("key").getAsString(), row);
        return row;
    }

    private void touch(JsonObject row) {
        row.addProperty("_rev", ++rev);
    }

    private void delete(String table, String key) {
        JsonObject row = tables.get(table).get(key);
        if (row == null) {
            return;
        }
        Set<String> viewers = new HashSet<>();
        for (Account account : accountsByKey.values()) {
            if (visible(account, table, row)) {
                viewers.add(account.key);
            }
        }
        tables.get(table).remove(key);
        tombstones.add(new Tombstone(table, key, ++rev, viewers));
    }

    private JsonObject get(String table, String key) {
        return key == null ? null : tables.get(table).get(resolve(key));
    }

    private String resolve(String key) {
        if (key == null) {
            return null;
        }
        String known = tempKeys.get(key);
        return known != null ? known : key;
    }

    private static String str(JsonObject row, String name) {
        JsonElement e = row == null ? null : row.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject row, String name) {
        JsonElement e = row.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // ---------------------------------------------------------------- visibility

    private Set<String> teamsOf(Account account) {
        Set<String> teams = new HashSet<>();
        for (JsonObject at : tables.get("accountTeams").values()) {
            if (str(at, "_acct").equals(account.key)) {
                teams.add(str(at, "teamKey"));
            }
        }
        return teams;
    }

    private boolean ownFriendship(Account account, String friendshipKey) {
        JsonObject friendship = tables.get("friendships").get(friendshipKey);
        return friendship != null && str(friendship, "_acct").equals(account.key);
    }

    private boolean queueVisible(Account account, String queueKey) {
        JsonObject queue = tables.get("queues").get(queueKey);
        if (queue == null) {
            return false;
        }
        String teamKey = str(queue, "teamKey");
        if (!teamKey.isEmpty()) {
            return teamsOf(account).contains(teamKey);
        }
        if (str(queue, "ownerAcctKey").equals(account.key)) {
            return true;
        }
        for (JsonObject shared : tables.get("sharedQueues").values()) {
            if (str(shared, "queueKey").equals(queueKey) && ownFriendship(account, str(shared, "friendshipKey"))) {
                return true;
            }
        }
        return false;
    }

    private boolean itemVisible(Account account, JsonObject item) {
        if (item == null) {
            return false;
        }
        if (queueVisible(account, str(item, "queueKey")) || queueVisible(account, str(item, "restoreQueueKey"))) {
            return true;
        }
        for (JsonObject assignment : tables.get("assignments").values()) {
            if (str(assignment, "itemKey").equals(str(item, "key"))
                    && str(assignment, "assigneeAcctKey").equals(account.key)) {
                return true;
            }
        }
        return false;
    }

    private boolean visible(Account account, String table, JsonObject row) {
        switch (table) {
            case "queues":
                return queueVisible(account, str(row, "key"));
            case "items":
                return itemVisible(account, row);
            case "comments":
            case "assignments":
                return itemVisible(account, tables.get("items").get(str(row, "itemKey")));
            case "sharedQueues":
                return ownFriendship(account, str(row, "friendshipKey"));
            case "teams":
                return teamsOf(account).contains(str(row, "key"));
            case "calendarSettings":
                return teamsOf(account).contains(str(row, "ancestorKey"));
            case "tags":
                return str(row, "_acct").equals(account.key) || teamsOf(account).contains(str(row, "teamKey"));
            default: // categories, assignees, friendships, smartQueues, accountTeams
                return str(row, "_acct").equals(account.key);
        }
    }

    // ---------------------------------------------------------------- sync-down

    /**
     * One page of what changed for the account since ustamp: rows written after it that the
     * account can see, keys deleted after it, and the settings. A page holds at most batchSize
     * rows; a page that is not the last carries cursor and newUstamp, which the client echoes.
     */
    public synchronized JsonObject download(Account account, String ustamp, String cursor, String snapshotParam, int batchSize) {
        long since = parseRev(ustamp);
        long snapshot = snapshotParam == null || snapshotParam.isEmpty() ? rev : parseRev(snapshotParam);
        long after = Math.max(since, parseRev(cursor));

        List<Object[]> changed = new ArrayList<>(); // {rev, table, row or deleted key}
        for (String table : TABLES) {
            for (JsonObject row : tables.get(table).values()) {
                long r = row.get("_rev").getAsLong();
                if (r > after && r <= snapshot && visible(account, table, row)) {
                    changed.add(new Object[]{r, table, row});
                }
            }
        }
        if (since > 0) {
            for (Tombstone t : tombstones) {
                if (t.rev > after && t.rev <= snapshot && t.viewers.contains(account.key)) {
                    changed.add(new Object[]{t.rev, t.table, t.key});
                }
            }
        }
        changed.sort(Comparator.comparingLong(c -> (Long) c[0]));

        JsonObject page = new JsonObject();
        page.add("settings", settings(account));
        boolean more = changed.size() > batchSize;
        if (more) {
            changed = changed.subList(0, batchSize);
        }
        for (Object[] c : changed) {
            String table = (String) c[1];
            if (c[2] instanceof String) {
                String name = "deleted" + Character.toUpperCase(table.charAt(0)) + table.substring(1);
                array(page, name).add((String) c[2]);
            } else {
                array(page, table).add(out(account, table, (JsonObject) c[2]));
            }
        }
        page.addProperty("newUstamp", String.valueOf(snapshot));
        if (more) {
            page.addProperty("result", "more");
            page.addProperty("cursor", String.valueOf(changed.get(changed.size() - 1)[0]));
            page.addProperty("secondCursor", "");
            page.addProperty("queryType", "rev");
        } else {
            page.addProperty("result", "finished");
        }
        return page;
    }

    private static long parseRev(String s) {
        if (s == null || s.isEmpty() || s.equals("null")) {
            return 0;
        }
        return Long.parseLong(s);
    }

    private static JsonArray array(JsonObject page, String name) {
        if (!page.has(name)) {
            page.add(name, new JsonArray());
        }
        return page.getAsJsonArray(name);
    }

    private JsonObject out(Account account, String table, JsonObject row) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        if (table.equals("items")) {
            copy.addProperty("owner", str(row, "ownerAcctKey").equals(account.key));
            copy.addProperty("trashUnauthorized", false);
        }
        return copy;
    }

    private JsonObject settings(Account account) {
        JsonObject settings = account.settings.deepCopy();
        settings.addProperty("firstName", account.firstName);
        settings.addProperty("lastName", account.lastName);
        settings.addProperty("picUrl", account.picUrl);
        settings.addProperty("product", account.product == null ? "" : account.product);
        settings.addProperty("expiration", account.expiration);
        settings.addProperty("intercomAndroidHash", "");
        return settings;
    }

    // ---------------------------------------------------------------- sync-up

    /**
     * Applies the uploaded changes in order. A change naming a row that does not exist (or that
     * the account cannot see) is skipped; a creation whose temp key is already known is not made
     * twice.
     */
    public synchronized void upload(Account account, JsonArray changes) {
        for (JsonElement element : changes) {
            JsonObject change = element.getAsJsonObject();
            JsonObject value = new JsonObject();
            String changeValue = str(change, "changeValue");
            if (!changeValue.isEmpty()) {
                JsonElement parsed = JsonParser.parseString(changeValue);
                if (parsed.isJsonObject()) {
                    value = parsed.getAsJsonObject();
                }
            }
            apply(account, str(change, "changeType"), resolve(str(change, "entityKey")), value);
        }
    }

    private void apply(Account a, String type, String entityKey, JsonObject v) {
        String tempKey = str(v, "tempKey");
        if (!tempKey.isEmpty() && tempKeys.containsKey(tempKey)) {
            return;
        }
        JsonObject item = get("items", entityKey);
        if (item != null && !itemVisible(a, item)) {
            item = null;
        }
        switch (type) {
            case "newCategory": {
                JsonObject row = fields(v, "tempKey", "name");
                row.addProperty("order", maxOrder("categories", "_acct", a.key) + 1);
                row.addProperty("_acct", a.key);
                created(v, insert("categories", row));
                break;
            }
            case "newQueue":
            case "newTeamQueue": {
                boolean team = type.equals("newTeamQueue");
                JsonObject parent = get(team ? "teams" : "categories", entityKey);
                if (parent == null || !visible(a, team ? "teams" : "categories", parent)) {
                    break;
                }
                JsonObject row = fields(v, "tempKey", "name", "className", "notes");
                row.addProperty(team ? "teamKey" : "categoryKey", str(parent, "key"));
                row.addProperty("order", maxOrder("queues", team ? "teamKey" : "categoryKey", str(parent, "key")) + 1);
                Account owner = team ? accountsByKey.getOrDefault(str(parent, "ownerAcctKey"), a) : a;
                row.addProperty("ownerAcctKey", owner.key);
                row.addProperty("ownerEmail", owner.email);
                row.addProperty("inbox", false);
                created(v, insert("queues", row));
                break;
            }
            case "newItem":
                newItem(a, entityKey, v, tempKey);
                break;
            case "itemChange":
                if (item != null) {
                    itemChange(a, item, v);
                }
                break;
            case "itemReorder":
                if (item != null) {
                    String prev = resolve(str(v, "prevItemKey"));
                    place(item, prev.isEmpty() ? null : prev, false);
                }
                break;
            case "itemUpdateParent":
                if (item != null && v.has("parentItemKey") && !bool(item, "trashed")) {
                    updateParent(a, item, v.get("parentItemKey").isJsonNull() ? "" : resolve(str(v, "parentItemKey")));
                }
                break;
            case "itemComplete":
                if (item != null) {
                    complete(a, item, v);
                }
                break;
            case "itemDelete":
                if (item != null && !bool(item, "trashed")) {
                    if ("True".equals(str(v, "generateRepeating"))) {
                        repeat(item);
                    }
                    trash(item);
                }
                break;
            case "itemDeleteForever":
                if (item != null) {
                    deleteItem(str(item, "key"));
                }
                break;
            case "itemRestore":
                if (item != null && bool(item, "trashed")) {
                    restore(item);
                }
                break;
            case "itemAddAttachment":
                if (item != null) {
                    item.addProperty("attachments", str(v, "attachments"));
                    touch(item);
                }
                break;
            case "newComment":
                if (item != null) {
                    JsonObject row = fields(v, "tempKey", "content");
                    row.addProperty("itemKey", str(item, "key"));
                    copyIfSet(item, row, "teamKey");
                    row.addProperty("dateCreated", v.has("dateCreated") ? str(v, "dateCreated") : now());
                    row.addProperty("authorEmail", a.email);
                    row.addProperty("authorFirstName", a.firstName);
                    row.addProperty("authorLastName", a.lastName);
                    row.addProperty("authorPicUrl", a.picUrl);
                    created(v, insert("comments", row));
                    item.addProperty("numComments", item.get("numComments").getAsInt() + 1);
                    touch(item);
                }
                break;
            case "commentChange":
                patch(a, "comments", entityKey, v, "content");
                break;
            case "commentDelete": {
                JsonObject comment = get("comments", entityKey);
                if (comment != null && visible(a, "comments", comment)) {
                    JsonObject commented = tables.get("items").get(str(comment, "itemKey"));
                    delete("comments", str(comment, "key"));
                    commented.addProperty("numComments", Math.max(0, commented.get("numComments").getAsInt() - 1));
                    touch(commented);
                }
                break;
            }
            case "newAssignment":
                if (item != null) {
                    assign(a, item, v);
                }
                break;
            case "assignCommentChange":
                patch(a, "assignments", entityKey, v, "comment");
                break;
            case "assignComplete": {
                JsonObject assignment = get("assignments", entityKey);
                if (assignment != null && visible(a, "assignments", assignment)) {
                    boolean done = v.has("completed") && v.get("completed").getAsInt() == 1;
                    assignment.addProperty("completed", done);
                    assignment.addProperty("dateCompleted", done ? (v.has("dateCompleted") ? str(v, "dateCompleted") : now()) : "");
                    touch(assignment);
                }
                break;
            }
            case "assignRemove":
            case "assignDelete": {
                JsonObject assignment = get("assignments", entityKey);
                if (assignment != null && visible(a, "assignments", assignment)) {
                    delete("assignments", str(assignment, "key"));
                }
                break;
            }
            case "newTag": {
                JsonObject row = fields(v, "tempKey", "name", "className", "teamKey");
                if (!row.has("teamKey")) {
                    row.addProperty("_acct", a.key);
                } else if (!teamsOf(a).contains(str(row, "teamKey"))) {
                    break;
                }
                created(v, insert("tags", row));
                break;
            }
            case "tagChange":
                tagChange(a, entityKey, v);
                break;
            case "tagDelete": {
                JsonObject tag = get("tags", entityKey);
                if (tag != null && visible(a, "tags", tag)) {
                    rewriteTags(a, str(tag, "teamKey"), "all".equals(str(v, "scope")), str(tag, "name"), null);
                    delete("tags", str(tag, "key"));
                }
                break;
            }
            case "queueChange": {
                JsonObject queue = get("queues", entityKey);
                if (queue == null || !queueVisible(a, str(queue, "key"))) {
                    break;
                }
                String category = resolve(str(v, "categoryKey"));
                if (!category.isEmpty() && !category.equals(str(queue, "categoryKey")) && get("categories", category) != null) {
                    queue.addProperty("order", maxOrder("queues", "categoryKey", category) + 1);
                    queue.addProperty("categoryKey", category);
                }
                for (String name : new String[]{"name", "className", "notes"}) {
                    if (v.has(name)) {
                        queue.addProperty(name, str(v, name));
                    }
                }
                touch(queue);
                break;
            }
            case "queueDelete": {
                JsonObject queue = get("queues", entityKey);
                if (queue == null || bool(queue, "inbox") || !queueVisible(a, str(queue, "key"))) {
                    break;
                }
                String queueKey = str(queue, "key");
                for (JsonObject i : new ArrayList<>(tables.get("items").values())) {
                    if (queueKey.equals(str(i, "queueKey")) || queueKey.equals(str(i, "restoreQueueKey"))) {
                        deleteItem(str(i, "key"));
                    }
                }
                for (JsonObject shared : new ArrayList<>(tables.get("sharedQueues").values())) {
                    if (queueKey.equals(str(shared, "queueKey"))) {
                        delete("sharedQueues", str(shared, "key"));
                    }
                }
                delete("queues", queueKey);
                break;
            }
            case "categoryNameChange":
                patch(a, "categories", entityKey, v, "name");
                break;
            case "categoryDelete": {
                JsonObject category = get("categories", entityKey);
                if (category != null && visible(a, "categories", category)) {
                    delete("categories", str(category, "key"));
                }
                break;
            }
            case "categoryReorder":
                reorder(a, "categories", v.getAsJsonArray("catKeys"));
                break;
            case "queueReorder":
            case "teamQueueReorder":
                reorder(a, "queues", v.getAsJsonArray("queueKeys"));
                break;
            case "friendshipReorder":
                reorder(a, "friendships", v.getAsJsonArray("friendshipKeys"));
                break;
            case "sharedQueueReorder":
                reorder(a, "sharedQueues", v.getAsJsonArray("sharedQueueKeys"));
                break;
            case "smartQueueReorder":
                reorder(a, "smartQueues", v.getAsJsonArray("smartQueueKeys"));
                break;
            case "accountTeamReorder":
                reorder(a, "accountTeams", v.getAsJsonArray("accountTeamKeys"));
                break;
            case "teamNameChange":
                patch(a, "teams", entityKey, v, "name");
                break;
            case "friendshipChange":
                patch(a, "friendships", entityKey, v, "alias");
                break;
            case "smartQueueChange":
                patch(a, "smartQueues", entityKey, v, "name", "className", "sorting", "grouping");
                break;
            case "smartQueueDelete": {
                JsonObject smartQueue = get("smartQueues", entityKey);
                if (smartQueue != null && visible(a, "smartQueues", smartQueue)) {
                    delete("smartQueues", str(smartQueue, "key"));
                }
                break;
            }
            case "settings":
                for (Map.Entry<String, JsonElement> e : v.entrySet()) {
                    a.settings.add(e.getKey(), e.getValue());
                }
                break;
            default:
                break;
        }
    }

    private void created(JsonObject value, JsonObject row) {
        String tempKey = str(value, "tempKey");
        if (!tempKey.isEmpty()) {
            tempKeys.put(tempKey, str(row, "key"));
        }
    }

    private static JsonObject fields(JsonObject value, String... names) {
        JsonObject row = new JsonObject();
        for (String name : names) {
            if (value.has(name) && !value.get(name).isJsonNull()) {
                row.add(name, value.get(name));
            }
        }
        return row;
    }

    private static void copyIfSet(JsonObject from, JsonObject to, String name) {
        if (!str(from, name).isEmpty()) {
            to.addProperty(name, str(from, name));
        }
    }

    private void patch(Account a, String table, String key, JsonObject v, String... names) {
        JsonObject row = get(table, key);
        if (row == null || !visible(a, table, row)) {
            return;
        }
        for (String name : names) {
            if (v.has(name) && !v.get(name).isJsonNull()) {
                row.add(name, v.get(name));
            }
        }
        touch(row);
    }

    private int maxOrder(String table, String field, String value) {
        int max = 0;
        for (JsonObject row : tables.get(table).values()) {
            if (str(row, field).equals(value) && row.has("order")) {
                max = Math.max(max, row.get("order").getAsInt());
            }
        }
        return max;
    }

    private void reorder(Account a, String table, JsonArray keys) {
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.size(); i++) {
            JsonObject row = get(table, keys.get(i).getAsString());
            if (row != null && visible(a, table, row)) {
                row.addProperty("order", i + 1);
                touch(row);
            }
        }
    }

    // ---------------------------------------------------------------- items

    private void newItem(Account a, String entityKey, JsonObject v, String tempKey) {
        String queueKey = resolve(v.has("queueKey") ? str(v, "queueKey") : entityKey);
        JsonObject queue = get("queues", queueKey);
        if (queue == null || !queueVisible(a, str(queue, "key"))) {
            return;
        }
        JsonObject row = fields(v, "tempKey", "description", "notes", "dueDate", "dueTime", "reminderType",
                "reminderAmount", "duration", "tags", "recurRule", "attachments");
        row.addProperty("queueKey", str(queue, "key"));
        JsonObject parent = get("items", str(v, "parentItemKey"));
        if (parent != null && str(parent, "queueKey").equals(str(queue, "key"))) {
            row.addProperty("parentItemKey", str(parent, "key"));
        }
        copyIfSet(queue, row, "teamKey");
        Account owner = accountsByKey.getOrDefault(str(queue, "ownerAcctKey"), a);
        row.addProperty("ownerAcctKey", owner.key);
        row.addProperty("ownerEmail", owner.email);
        for (String name : new String[]{"description", "dueDate", "duration"}) {
            if (!row.has(name)) {
                row.addProperty(name, "");
            }
        }
        if (!row.has("dueTime")) {
            row.addProperty("dueTime", false);
        }
        if (!row.has("tags")) {
            row.addProperty("tags", "[]");
        }
        row.addProperty("dateCreated", now());
        row.addProperty("completed", false);
        row.addProperty("dateCompleted", "");
        row.addProperty("crossed", false);
        row.addProperty("numComments", 0);
        row.addProperty("restoreQueueKey", "");
        row.addProperty("restoreParentItemKey", "");
        row.addProperty("trashed", false);
        row.addProperty("dateTrashed", "");
        row.addProperty("position", "");
        JsonObject item = insert("items", row);
        created(v, item);
        place(item, null, !bool(a.settings, "insertTop"));
        addUnknownTags(a, item);
    }

    private void itemChange(Account a, JsonObject item, JsonObject v) {
        for (String name : new String[]{"description", "notes", "dueDate", "dueTime", "reminderType",
                "reminderAmount", "duration", "tags", "recurRule", "attachments"}) {
            if (v.has(name) && !v.get(name).isJsonNull()) {
                item.add(name, v.get(name));
            }
        }
        String queueKey = resolve(str(v, "queueKey"));
        JsonObject queue = get("queues", queueKey);
        if (queue != null && !queueKey.equals(str(item, "queueKey")) && queueVisible(a, queueKey) && !bool(item, "trashed")) {
            item.remove("parentItemKey");
            moveToQueue(item, queue);
            if (!bool(item, "completed")) {
                place(item, null, true);
            }
        }
        touch(item);
        addUnknownTags(a, item);
    }

    /**
     * Makes a tag for each name in the item's tags that has none: one of the item's team, else
     * one of the account's own, in the colour the app gives a new tag. It comes down with the
     * next sync.
     */
    private void addUnknownTags(Account a, JsonObject item) {
        String teamKey = str(item, "teamKey");
        for (JsonElement name : tags(item)) {
            boolean known = false;
            for (JsonObject tag : tables.get("tags").values()) {
                known |= str(tag, "name").equals(name.getAsString()) && str(tag, "teamKey").equals(teamKey)
                        && (!teamKey.isEmpty() || str(tag, "_acct").equals(a.key));
            }
            if (!known) {
                JsonObject row = new JsonObject();
                row.addProperty("name", name.getAsString());
                row.addProperty("className", "gq-queue-bkgnd-31");
                if (teamKey.isEmpty()) {
                    row.addProperty("_acct", a.key);
                } else {
                    row.addProperty("teamKey", teamKey);
                }
                insert("tags", row);
            }
        }
    }

    /** The names in an item's tags (a JSON array in text; empty text is none). */
    private static JsonArray tags(JsonObject item) {
        return JsonParser.parseString(str(item, "tags").isEmpty() ? "[]" : str(item, "tags")).getAsJsonArray();
    }

    private void moveToQueue(JsonObject item, JsonObject queue) {
        item.addProperty("queueKey", str(queue, "key"));
        item.remove("teamKey");
        copyIfSet(queue, item, "teamKey");
        touch(item);
        for (JsonObject child : children(str(item, "key"), "parentItemKey")) {
            moveToQueue(child, queue);
        }
    }

    private List<JsonObject> children(String key, String parentField) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject i : tables.get("items").values()) {
            if (str(i, parentField).equals(key)) {
                children.add(i);
            }
        }
        return children;
    }

    /**
     * Gives an open item a position among its open siblings: after prevKey, or first when prevKey
     * is null and atBottom is false, or last when atBottom is true. Siblings are renumbered only
     * when no gap is left.
     */
    private void place(JsonObject item, String prevKey, boolean atBottom) {
        List<JsonObject> siblings = new ArrayList<>();
        for (JsonObject i : tables.get("items").values()) {
            if (i != item && !bool(i, "completed") && !bool(i, "trashed")
                    && str(i, "queueKey").equals(str(item, "queueKey"))
                    && str(i, "parentItemKey").equals(str(item, "parentItemKey"))) {
                siblings.add(i);
            }
        }
        siblings.sort(Comparator.comparing(i -> str(i, "position")));
        int index = 0;
        if (atBottom) {
            index = siblings.size();
        } else if (prevKey != null) {
            for (int i = 0; i < siblings.size(); i++) {
                if (str(siblings.get(i), "key").equals(prevKey)) {
                    index = i + 1;
                }
            }
        }
        long lo = index > 0 ? position(siblings.get(index - 1)) : 0;
        long hi = index < siblings.size() ? position(siblings.get(index)) : lo + 2 * STEP;
        if (hi - lo < 2) {
            siblings.add(index, item);
            for (int i = 0; i < siblings.size(); i++) {
                setPosition(siblings.get(i), (i + 1) * STEP);
            }
        } else {
            setPosition(item, (lo + hi) / 2);
        }
    }

    private static long position(JsonObject item) {
        String p = str(item, "position");
        return p.isEmpty() ? 0 : Long.parseLong(p);
    }

    private void setPosition(JsonObject item, long position) {
        item.addProperty("position", String.format("%015d", position));
        touch(item);
    }

    /**
     * Makes the item a subtask of parentKey (an open item of the same queue, not the item or one of
     * its subtasks), placed as a new item would be; or, with parentKey "", moves it up to its
     * parent's level, right after the parent.
     */
    private void updateParent(Account a, JsonObject item, String parentKey) {
        String oldParent = str(item, "parentItemKey");
        if (parentKey.isEmpty() || parentKey.equals(str(tables.get("items").get(oldParent), "parentItemKey"))) {
            JsonObject formerParent = tables.get("items").get(oldParent);
            if (formerParent == null) {
                return;
            }
            copyIfSet(formerParent, item, "parentItemKey");
            if (str(formerParent, "parentItemKey").isEmpty()) {
                item.remove("parentItemKey");
            }
            place(item, oldParent, false);
            return;
        }
        JsonObject parent = get("items", parentKey);
        for (JsonObject p = parent; p != null; p = tables.get("items").get(str(p, "parentItemKey"))) {
            if (p == item) {
                return;
            }
        }
        if (parent == null || bool(parent, "trashed") || !str(parent, "queueKey").equals(str(item, "queueKey"))) {
            return;
        }
        item.addProperty("parentItemKey", str(parent, "key"));
        place(item, null, !bool(a.settings, "insertTop"));
    }

    private void complete(Account a, JsonObject item, JsonObject v) {
        boolean completed = "True".equals(str(v, "completed"));
        // crossed true is the two-step way (oneStep "none"/"top"): "True" crosses the item and its
        // open subtasks out, "False" crosses it, its ancestors and subtasks back in; it stays open
        // until archived (UpdateItemCompleteTask.markItemCrossed / uncrossItem)
        if (bool(v, "crossed")) {
            if (completed && "True".equals(str(v, "generateRepeating"))) {
                repeat(item);
            }
            if (completed) {
                item.remove("recurRule");
            }
            setCrossed(item, completed, completed ? now() : "");
            for (JsonObject p = get("items", str(item, "parentItemKey")); !completed && p != null;
                    p = get("items", str(p, "parentItemKey"))) {
                p.addProperty("crossed", false);
                p.addProperty("dateCompleted", "");
                touch(p);
            }
            return;
        }
        if (v.has("crossed")) {
            item.addProperty("crossed", bool(v, "crossed"));
        }
        if (completed && !bool(item, "completed")) {
            if ("True".equals(str(v, "generateRepeating"))) {
                repeat(item);
            }
            setCompleted(item, true, now());
            item.remove("recurRule");
        } else if (!completed && bool(item, "completed")) {
            setCompleted(item, false, "");
            JsonObject parent = get("items", str(item, "parentItemKey"));
            while (parent != null && bool(parent, "completed")) {
                parent.addProperty("completed", false);
                parent.addProperty("dateCompleted", "");
                place(parent, null, true);
                parent = get("items", str(parent, "parentItemKey"));
            }
        }
        touch(item);
    }

    private void setCrossed(JsonObject item, boolean crossed, String date) {
        item.addProperty("crossed", crossed);
        item.addProperty("dateCompleted", date);
        touch(item);
        for (JsonObject child : children(str(item, "key"), "parentItemKey")) {
            if (!bool(child, "completed") && !bool(child, "trashed")) {
                setCrossed(child, crossed, date);
            }
        }
    }

    private void setCompleted(JsonObject item, boolean completed, String date) {
        item.addProperty("completed", completed);
        item.addProperty("dateCompleted", date);
        if (completed) {
            item.addProperty("position", "");
            touch(item);
        } else {
            place(item, null, true);
        }
        for (JsonObject child : children(str(item, "key"), "parentItemKey")) {
            if (bool(child, "completed") != completed) {
                setCompleted(child, completed, date);
            }
        }
    }

    /**
     * Makes the next occurrence of a repeating item: a copy whose due date is moved on by the
     * rule's frequency (freqNum x Daily/Weekly/Monthly/Annually), counted from today when the rule
     * repeats from completion, ending at the rule's endDate.
     */
    private void repeat(JsonObject item) {
        String ruleText = str(item, "recurRule");
        String dueDate = str(item, "dueDate");
        if (ruleText.isEmpty() || dueDate.length() < 10) {
            return;
        }
        JsonObject rule = JsonParser.parseString(ruleText).getAsJsonObject();
        int n = rule.has("freqNum") ? Math.max(1, rule.get("freqNum").getAsInt()) : 1;
        LocalDate from = "completed".equals(str(rule, "repeatFrom"))
                ? LocalDate.now(java.time.ZoneOffset.UTC) : LocalDate.parse(dueDate.substring(0, 10));
        LocalDate next;
        switch (str(rule, "freqPattern")) {
            case "Weekly":
                next = from.plusWeeks(n);
                break;
            case "Monthly":
                next = from.plusMonths(n);
                break;
            case "Annually":
                next = from.plusYears(n);
                break;
            default:
                next = from.plusDays(n);
        }
        String end = str(rule, "endDate");
        if (end.length() >= 10 && next.toString().compareTo(end.substring(0, 10)) > 0) {
            return;
        }
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            if (!e.getKey().startsWith("_") && !e.getKey().equals("key") && !e.getKey().equals("tempKey")) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        copy.addProperty("dueDate", next + dueDate.substring(10));
        copy.addProperty("completed", false);
        copy.addProperty("dateCompleted", "");
        copy.addProperty("crossed", false);
        copy.addProperty("numComments", 0);
        copy.addProperty("dateCreated", now());
        place(insert("items", copy), null, true);
    }

    private void trash(JsonObject item) {
        String date = now();
        item.addProperty("restoreQueueKey", str(item, "queueKey"));
        item.addProperty("restoreParentItemKey", str(item, "parentItemKey"));
        item.addProperty("queueKey", "");
        item.remove("parentItemKey");
        item.addProperty("trashed", true);
        item.addProperty("dateTrashed", date);
        item.remove("recurRule");
        touch(item);
        for (JsonObject child : children(str(item, "key"), "parentItemKey")) {
            trash(child);
        }
    }

    private void restore(JsonObject item) {
        item.addProperty("queueKey", str(item, "restoreQueueKey"));
        JsonObject parent = get("items", str(item, "restoreParentItemKey"));
        boolean sameLevel = str(item, "restoreParentItemKey").isEmpty();
        if (parent != null && !bool(parent, "trashed") && !bool(parent, "completed")) {
            item.addProperty("parentItemKey", str(parent, "key"));
            sameLevel = true;
        }
        item.addProperty("restoreQueueKey", "");
        item.addProperty("restoreParentItemKey", "");
        item.addProperty("trashed", false);
        item.addProperty("dateTrashed", "");
        // back among its former siblings an open item keeps its place, as RestoreItemTask keeps it
        if (!bool(item, "completed") && (!sameLevel || str(item, "position").isEmpty())) {
            place(item, null, true);
        }
        touch(item);
        for (JsonObject child : children(str(item, "key"), "restoreParentItemKey")) {
            if (bool(child, "trashed")) {
                restore(child);
            }
        }
    }

    private void deleteItem(String key) {
        for (JsonObject child : children(key, "parentItemKey")) {
            deleteItem(str(child, "key"));
        }
        for (JsonObject child : children(key, "restoreParentItemKey")) {
            if (bool(child, "trashed")) {
                deleteItem(str(child, "key"));
            }
        }
        for (String table : new String[]{"comments", "assignments"}) {
            for (JsonObject row : new ArrayList<>(tables.get(table).values())) {
                if (str(row, "itemKey").equals(key)) {
                    delete(table, str(row, "key"));
                }
            }
        }
        delete("items", key);
    }

    private void assign(Account a, JsonObject item, JsonObject v) {
        String email = str(v, "email");
        Account assignee = accountByEmail(email);
        JsonObject row = fields(v, "tempKey", "email");
        row.addProperty("itemKey", str(item, "key"));
        row.addProperty("assigneeAcctKey", assignee == null ? "" : assignee.key);
        row.addProperty("ownerAcctKey", str(item, "ownerAcctKey"));
        row.addProperty("ownerEmail", str(item, "ownerEmail"));
        row.addProperty("comment", "");
        row.addProperty("completed", false);
        row.addProperty("dateCompleted", "");
        created(v, insert("assignments", row));
        // The item (and its comments) become visible to the assignee from now on.
        touch(item);
        for (JsonObject comment : tables.get("comments").values()) {
            if (str(comment, "itemKey").equals(str(item, "key"))) {
                touch(comment);
            }
        }
        for (JsonObject known : tables.get("assignees").values()) {
            if (str(known, "_acct").equals(a.key) && str(known, "email").equalsIgnoreCase(email)) {
                return;
            }
        }
        JsonObject assigneeRow = new JsonObject();
        assigneeRow.addProperty("email", email);
        assigneeRow.addProperty("assigneeAcctKey", assignee == null ? "" : assignee.key);
        String name = assignee == null ? "" : (assignee.firstName + " " + assignee.lastName).trim();
        assigneeRow.addProperty("filterName", name.isEmpty() ? email : name);
        assigneeRow.addProperty("_acct", a.key);
        insert("assignees", assigneeRow);
    }

    private void tagChange(Account a, String key, JsonObject v) {
        JsonObject tag = get("tags", key);
        if (tag == null || !visible(a, "tags", tag)) {
            return;
        }
        String oldName = str(tag, "name");
        String newName = str(v, "name");
        if (!newName.isEmpty() && !newName.equals(oldName)) {
            rewriteTags(a, str(tag, "teamKey"), "all".equals(str(v, "scope")), oldName, newName);
        }
        patch(a, "tags", key, v, "name", "className", "sorting", "grouping");
    }

    /**
     * Renames (or, with newName null, removes) a tag in the tags of the items it labels: the
     * team's items for a team tag, else the account's own items, or with scope "all" every item
     * the account can see.
     */
    private void rewriteTags(Account a, String teamKey, boolean all, String oldName, String newName) {
        for (JsonObject item : tables.get("items").values()) {
            boolean affected = !teamKey.isEmpty() ? teamKey.equals(str(item, "teamKey"))
                    : str(item, "teamKey").isEmpty() && (all ? itemVisible(a, item) : str(item, "ownerAcctKey").equals(a.key));
            if (!affected) {
                continue;
            }
            JsonArray tags = tags(item);
            List<String> names = new ArrayList<>();
            boolean found = false;
            for (JsonElement t : tags) {
                if (t.getAsString().equals(oldName)) {
                    found = true;
                    if (newName != null && !names.contains(newName)) {
                        names.add(newName);
                    }
                } else if (!names.contains(t.getAsString())) {
                    names.add(t.getAsString());
                }
            }
            if (found) {
                Collections.sort(names);
                JsonArray rewritten = new JsonArray();
                names.forEach(rewritten::add);
                item.addProperty("tags", rewritten.toString());
                touch(item);
            }
        }
    }

    // ---------------------------------------------------------------- other requests

    /**
     * Keys of the items matching a saved search (a smart queue of type "search"), as SQL string
     * literals joined by commas: every word of its searchQuery must occur in the item's
     * description, notes or tags (case ignored). Only items the account can see, not trashed, and
     * completed or open as asked. Null when the account has no such saved search.
     */
    public synchronized String savedSearch(Account a, String smartQueueKey, boolean completed) {
        JsonObject smartQueue = get("smartQueues", smartQueueKey);
        if (smartQueue == null || !visible(a, "smartQueues", smartQueue) || !"search".equals(str(smartQueue, "type"))) {
            return null;
        }
        String[] words = str(smartQueue, "searchQuery").toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder keys = new StringBuilder();
        for (JsonObject item : tables.get("items").values()) {
            if (bool(item, "trashed") || bool(item, "completed") != completed || !itemVisible(a, item)) {
                continue;
            }
            String text = (str(item, "description") + " " + str(item, "notes") + " " + str(item, "tags")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                keys.append(keys.length() > 0 ? "," : "").append('\'').append(str(item, "key").replace("'", "''")).append('\'');
            }
        }
        return keys.toString();
    }

    /**
     * The other accounts that can see the item, by e-mail, with name and picture. Null when the
     * asking account cannot see it.
     */
    public synchronized JsonObject accountsWithAccess(Account a, String itemKey) {
        JsonObject item = get("items", itemKey);
        if (!itemVisible(a, item)) {
            return null;
        }
        JsonObject accounts = new JsonObject();
        for (Account other : accountsByKey.values()) {
            if (other != a && itemVisible(other, item)) {
                JsonObject info = new JsonObject();
                String name = (other.firstName + " " + other.lastName).trim();
                info.addProperty("name", name.isEmpty() ? other.email : name);
                info.addProperty("picUrl", other.picUrl);
                accounts.add(other.email, info);
            }
        }
        return accounts;
    }

    /**
     * Whether the item is one the account can see and its attachments name the Drive file: the
     * server reads a file for an account only then.
     */
    public synchronized boolean itemHasAttachment(Account a, String itemKey, String fileId) {
        JsonObject item = get("items", itemKey);
        if (!itemVisible(a, item) || str(item, "attachments").isEmpty()) {
            return false;
        }
        for (JsonElement e : JsonParser.parseString(str(item, "attachments")).getAsJsonArray()) {
            JsonObject attachment = e.getAsJsonObject();
            if (fileId.equals(str(attachment, "id")) || fileId.equals(str(attachment, "driveId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calendar integration on (with the Google auth code the server would use) or off.
     */
    public synchronized void setCalendar(Account a, String authCode) {
        a.calendarAuthCode = authCode;
        a.settings.addProperty("calendarIntegration", authCode != null);
    }

    public synchronized void setDriveAuthCode(Account a, String authCode) {
        a.driveAuthCode = authCode;
    }

    public synchronized void registerPush(Account a, String regId, boolean register) {
        a.pushTokens.remove(regId);
        if (register) {
            a.pushTokens.add(regId);
        }
    }

    public synchronized void requestDelete(Account a) {
        a.deleteRequested = true;
    }

    /**
     * The migrations of old app databases (syncTrashedItems, syncComments, syncAttachments): the
     * rows named are sent again by the next sync-down.
     */
    public synchronized void resend(Account a, String what) {
        for (JsonObject item : tables.get("items").values()) {
            if (!itemVisible(a, item)) {
                continue;
            }
            if (what.equals("syncTrashedItems") && bool(item, "trashed")
                    || what.equals("syncAttachments") && !str(item, "attachments").isEmpty()) {
                touch(item);
            }
        }
        if (what.equals("syncComments")) {
            for (JsonObject comment : tables.get("comments").values()) {
                if (visible(a, "comments", comment)) {
                    touch(comment);
                }
            }
        }
    }
}
