/*
 * Static helpers for one signed-in account. Lists of friends, known users and groups are cached as
 * JSON arrays in a private SharedPreferences file, under keys suffixed with an account key; every
 * write is stamped so that isCacheStale can decide when to fetch again, and fresh server lists are
 * merged over cached ones by phone or group id. Text helpers parse the reply header and thumbnail
 * markers inside message content, and URL helpers resolve server paths against SERVER_URL.
 * Requests form-POST through one shared OkHttpClient: the asynchronous ones wrap a RequestFetcher
 * and a parser in a type 8 AsyncTaskHandler and start it, and uploads stream the picked content
 * with progress.
 */
package api;

import android.arch.lifecycle.AsyncTaskHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.TypefaceCompatUtil;
import android.text.TextUtils;

import com.lanvonia.oldchat.re.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.model.ConversationSummary;
import app.chat.model.GroupInfo;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.emoji.images.LogHelper;
import app.message.MessageStore;
import app.ui.ActionDispatcher;
import util.ReplyInfo;

import android.app.Activity;
import android.content.Intent;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvonia.oldchat.ui.CallActivity;

import java.io.FileNotFoundException;

import app.compat.CompositeHelper;
import app.net.ApiResponse;
import app.net.Callback;
import app.net.ConversationListParser;
import app.net.ForwardingCallback;
import app.net.JsonParser;
import app.net.ListParser;
import app.net.ModelParser;
import app.net.NameValuePair;
import app.net.RequestFetcher;
import app.net.UploadMediaTask;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

/**
 * The app's one static helper: local caches and settings, conversation and text helpers, media
 * URLs, and the requests to the chat server.
 */
public final class ApiClient {

    // ---- local members (caches, flags, helpers) ----

    /**
     * Base address of the chat server, ending with '/'. It points at this machine by default;
     * tests and the start command set it to the server replacement they start.
     */
    public static String SERVER_URL = "http://127.0.0.1:8080/";
    /** Id of the call in progress; empty or null when there is none. */
    public static String currentCallId;
    /** Set once the server's version has been asked for in this process. */
    public static boolean versionProbed;

    /**
     * Preferences file that holds the cached lists, their time stamps, the friend add times, the
     * conversation flag sets and the fallback device id.
     */
    private static final String CACHE = "oldchat_cache";
    /**
     * Ten minutes in milliseconds (600000); isCacheStale treats older stamps as stale.
     */
    private static final long CACHE_TTL = 10 * 60 * 1000L;
    private static final String NOTICE_ID = "system_notice";
    private static final String REPLY_START = "[reply]";
    private static final String REPLY_END = "[/reply]";
    private static final String THUMB_START = "[thumb]";
    private static final String THUMB_END = "[/thumb]";
    /**
     * Built lazily by transportCipher() and kept for the rest of the process once it has been
     * made.
     */
    private static AsyncTaskHandler transportCipher;

    // -- storage: per-account keys in the cache file --

    /** Letters and digits of the signed-in phone, "guest" without a session. */
    private static String accountKey(Context context) {
        // The profile comes from ActionDispatcher, and its phone is reduced to ASCII letters and
        // digits, so "(100) 200" becomes "100200". Every cache key ends in this value, which keeps
        // accounts on one device apart.
        UserProfile profile = context == null ? null : new ActionDispatcher(context).loadProfile();
        String key = profile == null ? "" : toStorageKey(profile.phone);
        return TextUtils.isEmpty(key) ? "guest" : key;
    }

    private static SharedPreferences cache(Context context) {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    private static JSONArray readArray(Context context, String key) {
        try {
            // Example key: "friends_100200". A missing or unparsable value reads as an empty
            // array.
            return new JSONArray(cache(context).getString(key + "_" + accountKey(context), "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Stores the list under key and stamps key_updated_at with the current time. */
    private static void writeArray(Context context, String key, JSONArray array) {
        String account = accountKey(context);
        // The stamp key is key + "_updated_at_" + account, so a caller passing timeKey
        // "friends_updated_at" to isCacheStale reads the stamp set here for "friends".
        cache(context).edit().putString(key + "_" + account, array.toString())
                .putLong(key + "_updated_at_" + account, System.currentTimeMillis()).apply();
    }

    private static ArrayList<UserProfile> readUsers(Context context, String key) {
        ArrayList<UserProfile> users = new ArrayList<>();
        // With no context there is nothing to read, so the result is an empty list.
        if (context == null) {
            return users;
        }
        JSONArray array = readArray(context, key);
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects, or that fromJson rejects, are skipped rather than
            // failing the whole read.
            UserProfile user = UserProfile.fromJson(array.optJSONObject(i));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /** Writes the keys UserProfile.fromJson reads. */
    private static void writeUsers(Context context, String key, List users) {
        if (context == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            // A null list writes an empty array, and items that are not UserProfile are skipped.
            for (Object item : users == null ? new ArrayList() : users) {
                if (item instanceof UserProfile) {
                    UserProfile user = (UserProfile) item;
                    array.put(new JSONObject().put("telephone", user.phone).put("userName", user.userName)
                            .put("oldChatId", user.oldChatId).put("headUrl", user.headUrl).put("coverUrl", user.coverUrl)
                            .put("signature", user.signature).put("oldCoins", user.coins));
                }
            }
        } catch (JSONException ignored) {
        }
        writeArray(context, key, array);
    }

    // -- friends --

    public static ArrayList<UserProfile> loadFriends(Context context) {
        return readUsers(context, "friends");
    }

    public static void saveFriends(Context context, List friends) {
        writeUsers(context, "friends", friends);
    }

    /**
     * These loaders all read the same "friends" key, so any of them sees what saveList, cacheUsers
     * or cacheList wrote.
     */
    public static ArrayList<UserProfile> loadContacts(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> loadCachedFriends(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> getFriends(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> loadLocalUsers(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> getFriendProfiles(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> loadCachedContacts(Context context) { return loadFriends(context); }
    public static ArrayList<UserProfile> getCachedFriends(Context context) { return loadFriends(context); }
    public static void saveList(Context context, List friends) { saveFriends(context, friends); }
    public static void cacheUsers(Context context, List friends) { saveFriends(context, friends); }
    public static void cacheList(Context context, List friends) { saveFriends(context, friends); }

    // -- known users who are not friends (group members, viewed profiles) --

    public static ArrayList<UserProfile> loadUsers(Context context) {
        return readUsers(context, "users");
    }

    public static void saveUsers(Context context, List users) {
        writeUsers(context, "users", users);
    }

    public static ArrayList<UserProfile> getContacts(Context context) { return loadUsers(context); }
    public static ArrayList<UserProfile> getContactProfiles(Context context) { return loadUsers(context); }
    /**
     * loadMembers and saveMembers use the "users" key, separate from the friends list.
     */
    public static ArrayList<UserProfile> loadMembers(Context context) { return loadUsers(context); }
    public static ArrayList<UserProfile> readCachedList(Context context) { return loadUsers(context); }
    public static ArrayList<UserProfile> loadKnownUsers(Context context) { return loadUsers(context); }
    public static ArrayList<UserProfile> getCachedContacts(Context context) { return loadUsers(context); }
    public static void saveMembers(Context context, List users) { saveUsers(context, users); }
    public static void saveCachedList(Context context, List users) { saveUsers(context, users); }

    // -- groups --

    public static ArrayList<GroupInfo> loadGroups(Context context) {
        ArrayList<GroupInfo> groups = new ArrayList<>();
        if (context == null) {
            return groups;
        }
        // Groups use their own key with the same account suffix and stamp as the user lists.
        JSONArray array = readArray(context, "groups");
        for (int i = 0; i < array.length(); i++) {
            GroupInfo group = GroupInfo.fromJson(array.optJSONObject(i));
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    /** Writes the keys GroupInfo.fromJson reads. */
    public static void saveGroups(Context context, List groups) {
        if (context == null) {
            return;
        }
        JSONArray array = new JSONArray();
        try {
            for (Object item : groups == null ? new ArrayList() : groups) {
                if (item instanceof GroupInfo) {
                    GroupInfo group = (GroupInfo) item;
                    array.put(new JSONObject().put("group_id", group.groupId).put("group_name", group.groupName)
                            .put("owner_id", group.ownerId).put("members", group.members).put("image_path", group.imagePath)
                            .put("authority", group.authority).put("receive", group.receive).put("mute_all", group.muteAll)
                            .put("mute_members", group.muteMembers));
                }
            }
        } catch (JSONException ignored) {
        }
        writeArray(context, "groups", array);
    }

    public static ArrayList<GroupInfo> getGroups(Context context) { return loadGroups(context); }
    public static ArrayList<GroupInfo> getLocalGroups(Context context) { return loadGroups(context); }
    public static ArrayList<GroupInfo> loadCachedGroups(Context context) { return loadGroups(context); }
    public static void saveLocalGroups(Context context, List groups) { saveGroups(context, groups); }
    public static void cacheGroups(Context context, List groups) { saveGroups(context, groups); }

    // -- staleness --

    /**
     * True when nothing is stored under listKey, or the time stored under timeKey is unset, in
     * the future or older than the cache lifetime. Keys carry the account suffix.
     */
    public static boolean isCacheStale(Context context, String listKey, String timeKey) {
        if (context == null) {
            return true;
        }
        String account = accountKey(context);
        SharedPreferences prefs = cache(context);
        // A missing stamp reads as 0 and therefore counts as stale.
        long time = prefs.getLong(timeKey + "_" + account, 0);
        long now = System.currentTimeMillis();
        // Example: a stamp 11 minutes old gives now - time = 660000 > 600000, so the list is
        // stale; a stamp in the future, such as after the clock was set back, is stale too.
        return !prefs.contains(listKey + "_" + account) || time <= 0 || time > now || now - time > CACHE_TTL;
    }

    /** Makes isCacheStale true for the list stamped under timeKey, so that its next load fetches it. */
    public static void markStale(Context context, String timeKey) {
        // Only the stamp is removed; the list itself stays, so readers still get cached data until
        // the next fetch replaces it.
        cache(context).edit().remove(timeKey + "_" + accountKey(context)).apply();
    }

    /**
     * hasUpdate and isCacheExpired are the same check; hasUpdate is true when the cache is stale.
     */
    public static boolean hasUpdate(Context context, String listKey, String timeKey) { return isCacheStale(context, listKey, timeKey); }
    public static boolean isCacheExpired(Context context, String listKey, String timeKey) { return isCacheStale(context, listKey, timeKey); }

    // -- merging --

    /**
     * A copy of cached in which every entry of fresh replaces the entry with the same key in
     * place, or is appended. Entries without a key are dropped.
     */
    private static ArrayList merge(List cached, List fresh, boolean groups) {
        // positions maps each key to its index in result, so a later entry with the same key takes
        // over that slot. Example: cached [A1, B1] and fresh [B2, C2] give [A1, B2, C2]. Items of
        // the wrong type are dropped like keyless ones.
        ArrayList result = new ArrayList();
        HashMap<String, Integer> positions = new HashMap<>();
        for (List list : new List[]{cached, fresh}) {
            if (list == null) {
                continue;
            }
            for (Object item : list) {
                String key = null;
                if (groups && item instanceof GroupInfo) {
                    key = ((GroupInfo) item).groupId;
                } else if (!groups && item instanceof UserProfile) {
                    key = ((UserProfile) item).phone;
                }
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Integer position = positions.get(key);
                if (position != null) {
                    result.set(position, item);
                } else {
                    positions.put(key, result.size());
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** Merges user lists by phone. */
    public static ArrayList mergeUsers(List cached, List fresh) {
        // Both mergeLists and mergeMembers lead here.
        return merge(cached, fresh, false);
    }

    /** Merges group lists by group id. */
    public static ArrayList mergeGroups(List cached, List fresh) {
        return merge(cached, fresh, true);
    }

    public static ArrayList mergeLists(List cached, List fresh) { return mergeUsers(cached, fresh); }
    public static ArrayList mergeMembers(List cached, List fresh) { return mergeUsers(cached, fresh); }

    // -- when each friend was added (phone -> ms) --

    public static HashMap loadAddTimes(Context context) {
        // The stored JSON object maps phone to milliseconds; a value that is not a number reads as
        // 0, and unparsable JSON gives an empty map.
        HashMap<String, Long> times = new HashMap<>();
        if (context == null) {
            return times;
        }
        try {
            JSONObject object = new JSONObject(cache(context).getString("friend_add_times_" + accountKey(context), "{}"));
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String phone = keys.next();
                times.put(phone, object.optLong(phone));
            }
        } catch (JSONException ignored) {
        }
        return times;
    }

    public static void saveAddTimes(Context context, HashMap times) {
        if (context == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            for (Object entry : times.entrySet()) {
                Map.Entry time = (Map.Entry) entry;
                // Entries with a null key or a value that is not a Long are left out, so an
                // Integer value is dropped.
                if (time.getKey() != null && time.getValue() instanceof Long) {
                    object.put(String.valueOf(time.getKey()), ((Long) time.getValue()).longValue());
                }
            }
        } catch (JSONException ignored) {
        }
        // The whole object is replaced, so phones missing from times lose their stored value.
        cache(context).edit().putString("friend_add_times_" + accountKey(context), object.toString()).apply();
    }

    public static HashMap loadFriendAddedTimes(Context context) { return loadAddTimes(context); }
    public static HashMap loadContactMap(Context context) { return loadAddTimes(context); }
    public static void saveContactMap(Context context, HashMap times) { saveAddTimes(context, times); }

    // -- remarks (oldchat_remarks) --

    public static String remarkKey(Context context, String tel) {
        // Remarks are per account, e.g. the account key, "_" and the contact's phone.
        return accountKey(context) + "_" + tel;
    }

    /** The remark the user gave this contact, "" when there is none. */
    public static String getRemark(Context context, String tel) {
        if (context == null || TextUtils.isEmpty(tel)) {
            return "";
        }
        // Remarks live in their own preferences file, and a stored value is trimmed.
        String remark = context.getSharedPreferences("oldchat_remarks", Context.MODE_PRIVATE).getString(remarkKey(context, tel), "");
        return remark == null ? "" : remark.trim();
    }

    public static String resolveNickname(Context context, String tel) { return getRemark(context, tel); }
    public static String findContactName(Context context, String tel) { return getRemark(context, tel); }

    // -- pinned, folded and muted conversations --

    public static String buildKey(String conversationId, boolean isGroup) {
        // The prefix keeps a group and a user with the same id apart, e.g. "g_42" and "u_42".
        return (isGroup ? "g_" : "u_") + conversationId;
    }

    /** A copy of the set stored under prefix plus the account key. */
    public static Set<String> getStringSet(Context context, String prefix) {
        // A fresh HashSet is returned, so callers can change it without touching the stored set
        // until they write it back.
        HashSet<String> set = new HashSet<>();
        if (context != null) {
            Set<String> stored = cache(context).getStringSet(prefix + accountKey(context), null);
            if (stored != null) {
                set.addAll(stored);
            }
        }
        return set;
    }

    /**
     * Adds or removes "u_" or "g_" plus the id in the set stored under prefix plus the account
     * key, then writes the whole set back. A null context or empty id does nothing.
     */
    private static void setFlag(Context context, String prefix, String id, boolean isGroup, boolean on) {
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        Set<String> set = getStringSet(context, prefix);
        if (on) {
            set.add(buildKey(id, isGroup));
        } else {
            set.remove(buildKey(id, isGroup));
        }
        cache(context).edit().putStringSet(prefix + accountKey(context), set).apply();
    }

    public static void setPinned(Context context, String id, boolean isGroup, boolean pinned) {
        setFlag(context, "pinned_", id, isGroup, pinned);
    }

    public static void setArchived(Context context, String id, boolean isGroup, boolean folded) {
        setFlag(context, "folded_", id, isGroup, folded);
    }

    public static void setMuted(Context context, String id, boolean isGroup, boolean muted) {
        setFlag(context, "muted_", id, isGroup, muted);
    }

    public static boolean isMuted(Context context, String id, boolean isGroup) {
        // getStringSet yields an empty set for a null context, so an unknown conversation is
        // simply not muted.
        return !TextUtils.isEmpty(id) && getStringSet(context, "muted_").contains(buildKey(id, isGroup));
    }

    public static void setChatMuted(Context context, String id, boolean isGroup, boolean muted) { setMuted(context, id, isGroup, muted); }
    public static boolean isGroupMuted(Context context, String id, boolean isGroup) { return isMuted(context, id, isGroup); }
    public static boolean isConversationMuted(Context context, String id, boolean isGroup) { return isMuted(context, id, isGroup); }

    // -- chat backgrounds (oldchat_chat_backgrounds holds the path of a copy in app storage) --

    public static String backgroundKey(Context context, String id, boolean isGroup) {
        // Account key, "_" and the prefixed conversation id, so each account keeps its own
        // backgrounds.
        return accountKey(context) + "_" + buildKey(id, isGroup);
    }

    private static SharedPreferences backgrounds(Context context) {
        return context.getSharedPreferences("oldchat_chat_backgrounds", Context.MODE_PRIVATE);
    }

    /**
     * A stored path whose file has since disappeared counts as having no background.
     */
    public static boolean hasChatBackground(Context context, String id, boolean isGroup) {
        if (context == null || TextUtils.isEmpty(id)) {
            return false;
        }
        String path = backgrounds(context).getString(backgroundKey(context, id, isGroup), "");
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Copies the picked image into app storage and remembers the copy; false when that fails. */
    public static boolean setChatBackground(Context context, String id, boolean isGroup, Uri uri) {
        if (context == null || TextUtils.isEmpty(id) || uri == null) {
            return false;
        }
        String key = backgroundKey(context, id, isGroup);
        // Characters other than letters, digits, '_' and '-' in the key become '_', and a time
        // stamp makes every copy a new file, so the copy being replaced is never overwritten while
        // it is written.
        File file = new File(new File(context.getFilesDir(), "chat_backgrounds"),
                key.replaceAll("[^A-Za-z0-9_-]", "_") + "_" + System.currentTimeMillis() + ".jpg");
        // At most 1280 pixels on the longer side, JPEG quality 85, and no size limit, so
        // compression makes one pass.
        if (!compressToFile(context, uri, file, 1280, 85, false, Long.MAX_VALUE)) {
            return false;
        }
        // The old copy is deleted only after the new one was written; a failure above keeps the
        // old background.
        String previous = backgrounds(context).getString(key, "");
        if (!TextUtils.isEmpty(previous)) {
            new File(previous).delete();
        }
        backgrounds(context).edit().putString(key, file.getAbsolutePath()).apply();
        return true;
    }

    public static void clearChatBackground(Context context, String id, boolean isGroup) {
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        String key = backgroundKey(context, id, isGroup);
        String path = backgrounds(context).getString(key, "");
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
        // The key is removed even when no file was stored.
        backgrounds(context).edit().remove(key).apply();
    }

    public static boolean saveChatBackground(Context context, String id, boolean isGroup, Uri uri) { return setChatBackground(context, id, isGroup, uri); }
    public static void clearForChat(Context context, String id, boolean isGroup) { clearChatBackground(context, id, isGroup); }

    // -- conversation and id helpers --

    /** The notice service's conversation. */
    public static boolean isNoticeService(String conversationId) {
        return NOTICE_ID.equals(conversationId);
    }

    public static boolean isNoticeConversation(String conversationId) { return isNoticeService(conversationId); }
    public static boolean isServiceConversation(String conversationId) { return isNoticeService(conversationId); }

    /** Id of the conversation with oneself, e.g. "100_100". */
    public static String selfMemoKey(String phone) {
        // An empty phone gives "", which never equals a real conversation id in
        // isSelfConversation.
        return TextUtils.isEmpty(phone) ? "" : phone + "_" + phone;
    }

    public static boolean isSelfConversation(String conversationId, String phone) {
        return !TextUtils.isEmpty(phone) && selfMemoKey(phone).equals(conversationId);
    }

    public static boolean isEmptyId(String id) {
        // Null, empty and whitespace-only ids count as empty.
        return id == null || id.trim().length() == 0;
    }

    /** 5 to 20 digits other than "0" (the rule of the register screen), else null. */
    public static String normalizePhone(String phone) {
        String trimmed = phone == null ? "" : phone.trim();
        // Surrounding spaces are trimmed: " 12345 " gives "12345", while "1234" (four digits) and
        // "12a45" give null.
        return trimmed.matches("[0-9]{5,20}") && !"0".equals(trimmed) ? trimmed : null;
    }

    /** A group or user id: 1 to 32 letters, digits, '_' or '-', else null. */
    public static String normalizeId(String id) {
        String trimmed = id == null ? "" : id.trim();
        // Example: "group-1" passes; 33 characters, a space inside or a '.' give null.
        return trimmed.matches("[A-Za-z0-9_-]{1,32}") ? trimmed : null;
    }

    /** Joins ids with the separator GroupInfo splits on, skipping blank ones. */
    public static String joinList(ArrayList<String> ids) {
        // The separator goes before every id but the first, and blank ids are skipped, so ["a", "
        // ", "b "] gives a and b joined by one separator.
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (id != null && id.trim().length() > 0) {
                builder.append(builder.length() > 0 ? "、" : "").append(id.trim());
            }
        }
        return builder.toString();
    }

    // -- message text ([reply]{json}[/reply] header, [thumb]url[/thumb] marker) --

    /** The reply header and body of a message, null for a message that quotes nothing. */
    public static ReplyInfo parseReply(String content) {
        // Content must begin with the start marker exactly, with no leading space, to count as a
        // reply.
        if (content == null || !content.startsWith(REPLY_START)) {
            return null;
        }
        // Each end marker is tried in turn, and the text between the start marker and it must
        // parse as JSON. For example, when the quoted preview contains the end marker, the first
        // try fails and the real marker after the header succeeds.
        for (int end = content.indexOf(REPLY_END); end >= 0; end = content.indexOf(REPLY_END, end + 1)) {
            try {
                JSONObject header = new JSONObject(content.substring(REPLY_START.length(), end));
                ReplyInfo reply = new ReplyInfo();
                // Missing fields read as 0 or "".
                reply.messageId = header.optLong("id");
                reply.senderName = header.optString("sender");
                reply.quotedText = header.optString("preview");
                String body = content.substring(end + REPLY_END.length());
                // Only one newline after the header is removed, so further blank lines stay in the
                // body.
                reply.body = body.startsWith("\n") ? body.substring(1) : body;
                return reply;
            } catch (JSONException ignored) {
                // The end marker may stand inside the quoted text; the next one is tried.
            }
        }
        // When no marker closes a valid header the result is null, and extractText then treats the
        // whole content as plain text.
        return null;
    }

    /** The text a user wrote: a reply's body, without any thumbnail marker. */
    public static String extractText(String content) {
        if (content == null) {
            return "";
        }
        ReplyInfo reply = parseReply(content);
        String text = reply != null ? reply.body : content;
        // Only the first thumbnail marker is removed; a start marker without an end leaves the
        // text unchanged.
        int start = text.indexOf(THUMB_START);
        int end = start < 0 ? -1 : text.indexOf(THUMB_END, start);
        return end < 0 ? text : text.substring(0, start) + text.substring(end + THUMB_END.length());
    }

    public static String extractDisplayText(String content) { return extractText(content); }

    /** extractText on one line; "" for media messages. */
    public static String getTextPreview(String content) {
        // Line breaks become spaces so the preview fits on one line.
        return extractText(content).replace('\n', ' ').replace('\r', ' ').trim();
    }

    public static String toPreview(String content) { return getTextPreview(content); }

    /** One line of at most 40 characters, cut to 37 plus "...". */
    public static String trimPreview(String text) {
        String line = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        // Example: a 41-character line becomes its first 37 characters plus "...", 40 in all.
        return line.length() <= 40 ? line : line.substring(0, 37) + "...";
    }

    public static String formatReplyPreview(String text) { return trimPreview(text); }

    // -- file messages (content is the file name) --

    public static String extractFileName(String content, String tag) {
        if (content == null) {
            return "";
        }
        String name = content.trim();
        // The tag is removed only at the very start of the trimmed text.
        if (!TextUtils.isEmpty(tag) && name.startsWith(tag)) {
            name = name.substring(tag.length());
        }
        return name.trim();
    }

    public static String getFileDisplayName(Context context, String content) {
        return extractFileName(content, context.getString(R.string.message_file_tag));
    }

    /** The tag followed by the file name, e.g. for the conversation list. */
    public static String getFileTag(Context context, String content) {
        String tag = context.getString(R.string.message_file_tag);
        return tag + extractFileName(content, tag);
    }

    public static String fileSummary(Context context, String content) { return getFileTag(context, content); }

    // -- server address and media urls --

    /** The base address trimmed, with exactly one trailing '/'. */
    public static String getServerAddress(String base) {
        String address = base == null ? "" : base.trim();
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address + "/";
    }

    public static String resolve(String base) { return getServerAddress(base); }

    /** An absolute url as it is; a server path joined to SERVER_URL. */
    public static String buildFullUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return url;
        }
        // Example: "/media/a.jpg" becomes the server address followed by "media/a.jpg", never with
        // a double slash.
        return getServerAddress(SERVER_URL) + (url.startsWith("/") ? url.substring(1) : url);
    }

    public static String resolveMediaUrl(String url) { return buildFullUrl(url); }

    /** The server has no thumbnail service: "" lets images fall back to the full url. */
    public static String buildThumbnailUrl(String mediaUrl) {
        return "";
    }

    public static String extractThumbnailUrl(String content) {
        if (content == null) {
            return "";
        }
        int start = content.indexOf(THUMB_START);
        int end = start < 0 ? -1 : content.indexOf(THUMB_END, start);
        // The url between the first pair of markers is trimmed; with no complete pair the result
        // is "".
        return end < 0 ? "" : content.substring(start + THUMB_START.length(), end).trim();
    }

    /** Content of an uploaded image message: its thumbnail's url in a marker. */
    public static String describeMedia(String thumbUrl) {
        // An empty thumbnail url gives empty content rather than an empty marker pair.
        return TextUtils.isEmpty(thumbUrl) ? "" : THUMB_START + thumbUrl + THUMB_END;
    }

    /** Media url of an uploaded image message: the image, else its thumbnail. */
    public static String buildMediaPayload(String url, String thumbUrl) {
        // A null url falls back to the thumbnail, and a null thumbnail to "".
        return !TextUtils.isEmpty(url) ? url : (thumbUrl == null ? "" : thumbUrl);
    }

    // -- image compression --

    /**
     * Decodes the image, scales its longer side down to maxSide and writes it as PNG, or as JPEG
     * whose quality drops by 10 (not below 30) while it is larger than maxBytes.
     */
    public static boolean compressToFile(Context context, Uri uri, File target, int maxSide, int quality, boolean png, long maxBytes) {
        // Two passes over the uri: the first reads only the bounds, and the second decodes the
        // pixels subsampled by ImageUtils.calculateInSampleSize. The stream is opened again
        // because the first pass consumed it.
        if (context == null || uri == null || target == null) {
            return false;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream input = context.getContentResolver().openInputStream(uri);
            try {
                BitmapFactory.decodeStream(input, null, bounds);
            } finally {
                closeQuietly(input);
            }
            // Bounds of zero mean the content did not decode as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageUtils.calculateInSampleSize(bounds, maxSide, maxSide);
            input = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } finally {
                closeQuietly(input);
            }
            if (bitmap == null) {
                return false;
            }
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > maxSide) {
                // Example: a 2000x1500 bitmap with maxSide 1280 gives scale 0.64 and a 1280x960
                // result; each side is at least 1 pixel.
                float scale = (float) maxSide / longer;
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                // createScaledBitmap can return the same bitmap, which must not be recycled.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int level = quality;
            while (true) {
                output.reset();
                bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, level, output);
                // JPEG quality then steps 85, 75, 65, 55, 45, 35, 30 and stops at 30 even when
                // still over maxBytes; PNG takes one pass and ignores quality.
                if (png || output.size() <= maxBytes || level <= 30) {
                    break;
                }
                level = Math.max(30, level - 10);
            }
            bitmap.recycle();
            // The bytes are written only after compression ends, and missing parent folders are
            // created first.
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream file = new FileOutputStream(target);
            try {
                output.writeTo(file);
            } finally {
                file.close();
            }
            return true;
        } catch (Exception | OutOfMemoryError e) {
            // Any failure, including running out of memory, removes a partly written target before
            // returning false.
            target.delete();
            return false;
        }
    }

    /** compressToFile into a new cache file; null when the image cannot be read. */
    public static File compressImage(Context context, Uri uri, int maxSide, int quality, boolean png, long maxBytes) {
        if (context == null) {
            return null;
        }
        // nanoTime in the name gives each call its own cache file.
        File file = new File(context.getCacheDir(), "img_" + System.nanoTime() + (png ? ".png" : ".jpg"));
        return compressToFile(context, uri, file, maxSide, quality, png, maxBytes) ? file : null;
    }

    // -- colours --

    /** The theme colour chosen in the settings, the primary colour by default. */
    public static int getThemeColor(Context context) {
        // The default applies until the settings hold a theme_color.
        return context.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE)
                .getInt("theme_color", ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public static int getCoverColor(Context context) { return getThemeColor(context); }

    /** color blended toward overlay by ratio. */
    public static int blendColor(float ratio, int color, int overlay) {
        // The argument order differs from ColorUtils: ratio 0 returns color and 1 returns overlay.
        return ColorUtils.blendARGB(color, overlay, ratio);
    }

    // -- message database import, export and migration --

    /** ASCII letters and digits of the phone, the key of the account's message files. */
    public static String toStorageKey(String phone) {
        StringBuilder builder = new StringBuilder();
        // Only ASCII letters and digits are kept, so null gives "" and "(100) 200" gives "100200".
        for (int i = 0; phone != null && i < phone.length(); i++) {
            char ch = phone.charAt(i);
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /** "oldchat_messages_" + 16 hex digits of the key's SHA-256 + ".db", as MessageStore names it. */
    public static String messageDatabaseName(String storageKey) {
        String hash = "";
        try {
            StringBuilder builder = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits; the first 16 digits (8 bytes)
            // name the file.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(storageKey.getBytes("UTF-8"))) {
                builder.append(String.format("%02x", value & 0xFF));
            }
            hash = builder.toString();
        } catch (Exception ignored) {
        }
        // If hashing fails, the key itself names the database, cut to 16 characters.
        if (TextUtils.isEmpty(hash)) {
            hash = storageKey;
        }
        return "oldchat_messages_" + (hash.length() > 16 ? hash.substring(0, 16) : hash) + ".db";
    }

    /**
     * Renames the one-to-one conversations of oldPhone after a phone number change: each id gets
     * newPhone in place of oldPhone, in the order both sides build it.
     */
    public static void migrateAccountData(MessageStore store, String oldPhone, String newPhone) {
        // Nothing happens when either phone is empty or the two are equal.
        if (TextUtils.isEmpty(oldPhone) || TextUtils.isEmpty(newPhone) || oldPhone.equals(newPhone)) {
            return;
        }
        for (Object item : store.getConversations()) {
            ConversationSummary conversation = (ConversationSummary) item;
            String id = conversation.conversationId;
            String[] sides = id == null ? new String[0] : id.split("_");
            // Group conversations and ids that do not split into exactly two parts around '_' are
            // skipped.
            if (conversation.group || sides.length != 2 || !(oldPhone.equals(sides[0]) || oldPhone.equals(sides[1]))) {
                continue;
            }
            String other = oldPhone.equals(sides[0]) ? sides[1] : sides[0];
            String newId;
            if (other.equals(oldPhone)) {
                newId = selfMemoKey(newPhone);
            } else {
                // The smaller side comes first by string order, not by number. Example: old "100",
                // new "300", id "100_200" gives "200_300"; "1000" sorts before "999". The id
                // "100_100" becomes "300_300".
                newId = newPhone.compareTo(other) <= 0 ? newPhone + "_" + other : other + "_" + newPhone;
            }
            store.moveConversation(id, newId);
        }
    }

    /** Puts an imported database in place of the live one (and its journal files). */
    public static boolean copyDatabaseFile(Context context, File source, File target) {
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            // The live file and its SQLite journal, WAL and shared-memory files are deleted first,
            // so leftover journal data of the replaced database cannot be applied to the copy.
            // They are deleted even if the copy below then fails.
            new File(target.getPath() + suffix).delete();
        }
        return copyFile(context, source, target);
    }

    public static boolean copyFile(Context context, File source, File target) {
        try {
            InputStream input = new FileInputStream(source);
            try {
                FileOutputStream output = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    // The copy goes through an 8 KB buffer until read returns -1.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, read);
                    }
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            return true;
        } catch (IOException e) {
            // An IOException is logged and reported as false.
            LogHelper.log(context, "ChatHistoryBackup", "copy " + source + " failed", e);
            return false;
        }
    }

    public static boolean existsServerId(SQLiteDatabase database, long serverId) {
        // LIMIT 1 is enough, since only presence matters.
        Cursor cursor = database.query("messages", new String[]{"id"}, "server_id = ?", new String[]{String.valueOf(serverId)}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Whether the database holds a message like the imported row (for rows without a server id). */
    public static boolean existsByContent(SQLiteDatabase database, Cursor row, AsyncTaskHandler cipher) {
        // Text columns are encrypted with the same cipher before comparing, because stored fields
        // are kept encrypted and equal plaintexts encrypt equally. Missing text columns become "",
        // and encrypt leaves "" unchanged, which matches the IFNULL(..., '') on the stored side.
        String[] args = {
                encryptField(cipher, getStringColumn(row, "conversation_id", "")),
                String.valueOf(getIntColumn(0, row, "is_group")),
                encryptField(cipher, getStringColumn(row, "sender_tel", "")),
                String.valueOf(getLongColumn(row, "timestamp")),
                encryptField(cipher, getStringColumn(row, "message_type", "text")),
                encryptField(cipher, getStringColumn(row, "content", ""))};
        Cursor cursor = database.query("messages", new String[]{"id"}, "IFNULL(conversation_id, '') = ? AND is_group = ?"
                + " AND IFNULL(sender_tel, '') = ? AND timestamp = ? AND IFNULL(message_type, '') = ? AND IFNULL(content, '') = ?",
                args, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static String encryptField(AsyncTaskHandler cipher, String value) {
        // A null cipher compares plain values, and a null result becomes "".
        String result = cipher == null ? value : cipher.encrypt(value);
        return result == null ? "" : result;
    }

    public static String getStringColumn(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        // A missing column and a SQL NULL both give the default.
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    public static long getLongColumn(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    public static int getIntColumn(int defaultValue, Cursor cursor, String column) {
        // The default comes first in the argument list, unlike getStringColumn.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    // -- device id and the reversible encoding of stored and transported secrets --

    /** ANDROID_ID, or a random id made once; it keys the message cipher, so it must not change. */
    public static synchronized String getDeviceId(Context context) {
        // ANDROID_ID is preferred whenever the platform returns one.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = cache(context);
        id = prefs.getString("device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // commit writes the new id to disk at once, and the method is synchronized, so two
            // threads cannot each create and keep a different id.
            prefs.edit().putString("device_id", id).commit();
        }
        return id;
    }

    /** The app's own key: "enc:" + Base64 of AES, like the message fields, with a fixed key. */
    private static synchronized AsyncTaskHandler transportCipher() {
        // The key and IV are derived like createCipher's, from the digest of a fixed string, so
        // every install gets the same cipher.
        if (transportCipher == null) {
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest("oldchat:transport".getBytes("UTF-8"));
                System.arraycopy(digest, 0, key, 0, 16);
                System.arraycopy(digest, 16, iv, 0, 16);
                transportCipher = new AsyncTaskHandler(key, iv, 5, 0);
            } catch (Exception e) {
                // On failure a keyless pass-through handler is returned and not cached, so the
                // next call tries again.
                return new AsyncTaskHandler(null, null, 5, 0);
            }
        }
        return transportCipher;
    }

    /** Decodes what encryptPassword (or a server sending enc=1) encoded; other text is returned as it is. */
    public static String decrypt(String value) {
        // Text without the "enc:" prefix, or text that fails to decrypt, comes back unchanged.
        return transportCipher().decrypt(value);
    }

    /** The stored form of the login password; reversible by decrypt, "" when it cannot be made. */
    public static String encryptPassword(String password) {
        String encoded = transportCipher().encrypt(password);
        // "" is returned whenever encrypt left the input as it was. Example: an empty password, or
        // one that already looks encrypted, gives "".
        return AsyncTaskHandler.isEncrypted(encoded) && !encoded.equals(password) ? encoded : "";
    }

    // -- support-library helpers --

    public static File getTempFile(Context context) { return TypefaceCompatUtil.getTempFile(context); }
    /**
     * copyToFile and closeQuietly delegate to TypefaceCompatUtil.
     */
    public static boolean copyToFile(File file, InputStream input) { return TypefaceCompatUtil.copyToFile(file, input); }
    public static void closeQuietly(Closeable closeable) { TypefaceCompatUtil.closeQuietly(closeable); }


    // ---- network members (requests to the chat server) ----

    private static OkHttpClient httpClient;

    /**
     * One client is created lazily and shared, so all requests use its connection pool.
     */
    private static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /** Request parameters from key/value pairs; a null value is left out of the request. */
    private static HashMap params(String... pairs) {
        // Pairs are read two at a time; an odd trailing key is ignored, so params("a", "1", "b")
        // gives {a=1}. Null values stay in the map, and request drops them.
        HashMap map = new HashMap();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * POSTs params form-encoded (UTF-8, null values left out) to the server path and returns the
     * body text unchecked; ApiResponse.parse judges it.
     */
    public static String request(String path, Map params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Keys and values go through String.valueOf, so non-String values are sent as
                    // text.
                    form.add(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return execute(new Request.Builder().url(buildFullUrl(path)).post(form.build()).build());
    }

    private static String execute(Request request) throws IOException {
        // try-with-resources closes the response and frees its connection; a missing body reads as
        // "".
        try (Response response = httpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            return body == null ? "" : body.string();
        }
    }

    /** Async POST; the callback gets the raw data text (callers pass a ForwardingCallback). */
    public static void post(String path, HashMap params, Callback callback) {
        // Builds a type 8 handler with the fetcher in payload and the parser in target, and starts
        // it.
        new AsyncTaskHandler(new RequestFetcher(path, params, 0), new ConversationListParser(callback, 2), 8, 0).start();
    }

    /** Async POST; the callback gets data parsed as one object (null when data is no object). */
    public static void post(String path, HashMap params, JsonParser parser, Callback callback) {
        new AsyncTaskHandler(new RequestFetcher(path, params, 0), new ListParser(callback, parser, 0), 8, 0).start();
    }

    /** Async POST; the callback gets the data array parsed into a list. */
    public static void get(String path, HashMap params, JsonParser parser, Callback callback) {
        // Despite its name, get also POSTs; only the fetcher and parser flags differ from post.
        new AsyncTaskHandler(new RequestFetcher(path, params, 1), new ListParser(callback, parser, 1), 8, 0).start();
    }

    /** Success reaches the callback as null. */
    public static Callback asCallback(Callback callback) {
        // Wraps the callback in ForwardingCallback mode 0.
        return new ForwardingCallback(callback, 0);
    }

    /**
     * Uploads the content at uri as the multipart file part "file" to the server path, reporting
     * bytes sent and the total to progress (may be null). The reply is parsed but not checked.
     */
    public static ApiResponse uploadFile(Context context, Uri uri, String path, ActionDispatcher progress) throws IOException, JSONException {
        // The name defaults to the uri's last path segment, and the size to -1 when unknown.
        String name = uri.getLastPathSegment();
        long size = -1L;
        if ("file".equals(uri.getScheme())) {
            // For file uris the size comes straight from the file on disk.
            size = new File(uri.getPath()).length();
        } else {
            // For content uris the provider is asked for the display name and size; columns that
            // are absent or null keep the defaults.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                            name = cursor.getString(nameIndex);
                        }
                        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                            size = cursor.getLong(sizeIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return ApiResponse.parse(upload(context, uri, path, name, size, progress));
    }

    /**
     * Uploads a picked file for a file message. A status other than "1" is thrown, since
     * SendMediaTask counts any result as success; the pair is (fileName, uploaded url).
     */
    public static NameValuePair sendMedia(Context context, Uri uri, String fileName, long size, ActionDispatcher progress) throws IOException, JSONException {
        ApiResponse response = ApiResponse.parse(upload(context, uri, "message/upload_media", fileName, size, progress));
        // A failed status becomes an IOException carrying the server's info text.
        if (!"1".equals(response.status)) {
            throw new IOException(response.info);
        }
        JSONObject data = response.getDataObject();
        // A reply without a data object gives an empty url.
        return new NameValuePair(fileName, data == null ? "" : data.optString("url"));
    }

    private static String upload(final Context context, final Uri uri, String path, String fileName, final long size, final ActionDispatcher progress) throws IOException {
        String type = context.getContentResolver().getType(uri);
        final MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
        RequestBody file = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // An unknown or zero size reports -1, which leaves the total length of the
                // multipart body unknown.
                return size > 0L ? size : -1L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The stream is opened inside writeTo, so each write of the body reads the content
                // from the start.
                InputStream input = context.getContentResolver().openInputStream(uri);
                if (input == null) {
                    throw new FileNotFoundException(String.valueOf(uri));
                }
                try {
                    byte[] buffer = new byte[8192];
                    long sent = 0L;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        sink.write(buffer, 0, read);
                        sent += read;
                        if (progress != null) {
                            // Progress gets the running byte count and the declared size, which
                            // can be -1.
                            progress.onProgress(sent, size);
                        }
                    }
                } finally {
                    input.close();
                }
            }
        };
        // OkHttp 3.12 refuses non-ASCII header text, so only the name's ASCII (and its extension,
        // which the server keeps) goes into the part header.
        String partName = TextUtils.isEmpty(fileName) ? "file" : fileName.replaceAll("[^\\x20-\\x7e]", "_");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", partName, file).build();
        return execute(new Request.Builder().url(buildFullUrl(path)).post(body).build());
    }

    /** Uploads an image (or any file) in the background; the callback gets the uploaded url. */
    public static void uploadImage(Context context, Uri uri, Callback callback) {
        // Uses ForwardingCallback mode 7 around the caller's callback.
        new UploadMediaTask(context, uri, new ForwardingCallback(callback, 7)).execute(new Void[0]);
    }

    /** Result: UserProfile. */
    public static void login(Context context, String tel, String password, Callback callback) {
        // The device id goes along with every login.
        post("user/login", params("username", tel, "password", password, "device_id", getDeviceId(context)),
                new CompositeHelper(4), callback);
    }

    /** Result: the stored ChatMessage with its server id. */
    public static void sendMessage(String conversationId, String senderTel, String senderName, String targetId,
            boolean isGroup, String type, String content, String mediaUrl, Callback callback) {
        // is_group is sent as "1" or "0"; a null content or media url is left out of the form.
        post("message/send", params("conversation_id", conversationId, "sender_tel", senderTel,
                "sender_name", senderName, "receiver_id", targetId, "is_group", isGroup ? "1" : "0",
                "message_type", type, "content", content, "media_url", mediaUrl), new CompositeHelper(22), callback);
    }

    /** Result: list of the user's friends (UserProfile). */
    public static void fetchFriends(String tel, Callback callback) {
        get("user/get_friend_list", params("user_tel", tel), new CompositeHelper(13), callback);
    }

    /** Result: list of UserProfile for the given phones. */
    public static void fetchUsers(List tels, Callback callback) {
        get("user/get_users", params("tels", TextUtils.join("\u3001", tels)), new ModelParser(5), callback);
    }

    /** Result: UserProfile (with the coin balance). */
    public static void fetchUserProfile(String tel, Callback callback) {
        // The phone is the only parameter.
        post("user/get_user_info", params("user_tel", tel), new CompositeHelper(5), callback);
    }

    /** Sends only the fields that are not null. Result: UserProfile. */
    public static void updateProfile(String tel, String name, String signature, String oldchatId, String head,
            String cover, Callback callback) {
        // Null fields are dropped from the form by request.
        post("user/update_profile", params("user_tel", tel, "userName", name, "signature", signature,
                "oldChatId", oldchatId, "headUrl", head, "coverUrl", cover), new CompositeHelper(6), callback);
    }

    /** Result: list of friend requests (FriendRequest). */
    public static void fetchFriendRequests(String tel, Callback callback) {
        get("user/friend_requests", params("user_tel", tel), new ModelParser(), callback);
    }

    /** Success reaches the callback as null. */
    public static void respondFriendRequest(String requestId, boolean accept, Callback callback) {
        // Uses the three-argument post, so the ForwardingCallback gets the raw data text.
        post("user/handle_friend_request", params("request_id", requestId, "accept", accept ? "1" : "0"),
                new ForwardingCallback(callback, 3));
    }

    /** Result: GroupInfo. */
    public static void fetchGroupInfo(String groupId, Callback callback) {
        // The group id is the only parameter.
        post("group/get_group_info", params("group_id", groupId), new CompositeHelper(14), callback);
    }

    /** Sends only the fields that are not null. Result: GroupInfo. */
    public static void updateGroup(String groupId, String userId, String name, String imagePath, Callback callback) {
        // A null name or image path is left out of the form.
        post("group/update_group", params("group_id", groupId, "user_id", userId, "group_name", name,
                "image_path", imagePath), new ModelParser(10), callback);
    }

    /** Result: list of pending join requests for the groups the user administers. */
    public static void fetchGroupRequests(String tel, Callback callback) {
        get("group/request_list", params("user_id", tel), new CompositeHelper(19), callback);
    }

    /** Result: the updated Moment. */
    public static void likeMoment(String tel, String momentId, boolean liked, Callback callback) {
        // like is sent as "1" or "0".
        post("moment/like", params("user_tel", tel, "moment_id", momentId, "like", liked ? "1" : "0"),
                new ModelParser(2), callback);
    }

    /** Result: the updated Moment. */
    public static void addMomentComment(String tel, String momentId, String content, Callback callback) {
        // The comment text is sent as given.
        post("moment/comment", params("user_tel", tel, "moment_id", momentId, "content", content),
                new ModelParser(3), callback);
    }

    /** Asks once per process for the newest version; ActionDispatcher shows the update dialog. */
    public static void probeServerVersion(Activity activity) {
        // The flag is set before the request, so within one process a failed probe is not
        // repeated.
        if (versionProbed) {
            return;
        }
        versionProbed = true;
        post("app/version", new HashMap(), new CompositeHelper(12), new ActionDispatcher(20, activity));
    }

    /**
     * A socket "call" frame. An invite while no call runs opens CallActivity for the incoming
     * call; accept, reject and end reach the open CallActivity as the local broadcast
     * "com.lanvonia.oldchat.CALL" with the extras call_id and action.
     */
    public static void handleCall(Context context, JSONObject call) {
        String callId = call.optString("call_id");
        // A frame without an action counts as an invite.
        String action = call.optString("action", "invite");
        if (context == null || TextUtils.isEmpty(callId)) {
            return;
        }
        // Accept, reject and end are broadcast even when no call is running here.
        if (!"invite".equals(action)) {
            Intent signal = new Intent("com.lanvonia.oldchat.CALL");
            signal.putExtra("call_id", callId);
            signal.putExtra("action", action);
            LocalBroadcastManager.getInstance(context).sendBroadcast(signal);
            return;
        }
        // An invite is ignored while another call id is held.
        if (!TextUtils.isEmpty(currentCallId)) {
            return;
        }
        // The id is recorded before the activity starts, so a second invite that arrives during
        // the launch is ignored.
        currentCallId = callId;
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("call_id", callId);
        intent.putExtra("peer_tel", call.optString("caller_tel"));
        intent.putExtra("peer_name", call.optString("caller_name"));
        intent.putExtra("is_outgoing", false);
        // NEW_TASK is needed because context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
