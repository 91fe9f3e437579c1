// Stand-in for the app's chat server, which is not part of the project (spec/network.md §2).
package com.lanvonia.oldchat.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat server replacement's in-memory state and one method per endpoint of spec/network.md
 * §2.2. Every answer is computed from the requests before it. All methods run under this object's
 * lock.
 */
final class ChatState {
    /** Coins a new account starts with; red packets are paid from them. */
    static final int START_COINS = 1000;
    static final String SEP = "\u3001";

    /** An error whose text goes to the client as "info". */
    static final class Fail extends RuntimeException {
        Fail(String info) {
            super(info);
        }
    }

    static final class Upload {
        final String name;
        final byte[] bytes;

        Upload(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    static final class User {
        String tel, password, name = "", chatId = "", head = "", cover = "", signature = "", device = "";
        int coins = START_COINS;
        final Set<String> friends = new LinkedHashSet<>();
    }

    static final class Request {
        String id, from, to, group, status = "pending", reason = "";
        long at;
    }

    static final class Group {
        String id, name, owner, image = "";
        boolean approval, muteAll;
        final Set<String> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>(), muted = new LinkedHashSet<>();
        String noticeId, notice, noticeBy;
        long noticeAt, noticeUpdated;
        final Set<String> noticeRead = new HashSet<>();
    }

    static final class Message {
        long id, time;
        String conv, sender, senderName, senderHead, receiver, type, media, content;
        boolean group;
    }

    static final class Moment {
        String id, user, content;
        long at;
        final List<String> images = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        final List<String[]> comments = new ArrayList<>(); // id, user, content, at
    }

    static final class Packet {
        String id, sender, conv, receiver, title, image;
        boolean group;
        int amount, count;
        long at;
        final List<Object[]> claims = new ArrayList<>(); // user, amount, at
    }

    static final class Call {
        String id, caller, callee, state = "ringing";
        ChatServer.Ws callerAudio, calleeAudio;
    }

    final ChatServer server;
    final Random random = new Random();
    final Map<String, String> captchas = new HashMap<>();
    String lastCaptcha;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Request> friendRequests = new LinkedHashMap<>();
    final Map<String, Request> joinRequests = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>(); // id = index + 1
    final List<Moment> moments = new ArrayList<>();
    final Map<String, Packet> packets = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Set<ChatServer.Ws>> online = new HashMap<>();
    /** "message" frames for users with no open chat socket, sent in order when one opens. */
    final Map<String, List<String>> kept = new HashMap<>();
    final List<Map<String, String>> bugs = new ArrayList<>(), reports = new ArrayList<>();
    JSONObject release;
    long seq;
    /** Users whose login the server has ended (ChatServer.expireLogin); their next login restores it. */
    final Set<String> expired = new HashSet<>();

    ChatState(ChatServer server) {
        this.server = server;
    }

    /** Runs the endpoint at path; base is the server URL the client used, ending in "/". */
    synchronized Object handle(String path, Map<String, String> p, Upload file, String base) throws JSONException {
        switch (path) {
            case "captcha/register": return captcha(base);
            case "user/regigter": return register(p);
            case "user/login": return login(p);
            case "user/get_user_info": return profile(user(need(p, "user_tel")));
            case "user/get_users": return usersOf(split(p.get("tels")));
            case "user/get_friend_list": return usersOf(user(need(p, "user_tel")).friends);
            case "user/update_profile": return updateProfile(p);
            case "user/change_password": return changePassword(p);
            case "user/change_phone": return changePhone(p);
            case "user/add_friend": return addFriend(p);
            case "user/friend_requests": return friendRequests(p);
            case "user/handle_friend_request": return handleFriendRequest(p);
            case "user/delete_friend": return deleteFriend(p);
            case "user/upload_avatar":
            case "message/upload_media": return upload(file, base);
            case "bugs": need(p, "user_tel"); need(p, "content"); bugs.add(p); return "";
            case "report": need(p, "reporter_tel"); need(p, "target_tel"); reports.add(p); return "";
            case "group/add_group": return addGroup(p);
            case "group/add_member": return addMembers(p);
            case "group/join": return join(p);
            case "group/exit_group": return exitGroup(p);
            case "group/dissolve": return dissolve(p);
            case "group/remove_member": return removeMember(p);
            case "group/get_group_list": return groupList(p);
            case "group/get_group_info": return group(group(need(p, "group_id")));
            case "group/update_group": return updateGroup(p);
            case "group/mute_member": return muteMember(p);
            case "group/set_mute_all": return setSwitch(p, true);
            case "group/set_join_approval": return setSwitch(p, false);
            case "group/set_admins": return setAdmins(p);
            case "group/announcement/get": return announcement(p, 0);
            case "group/announcement/set": return announcement(p, 1);
            case "group/announcement/read": return announcement(p, 2);
            case "group/announcement/delete": return announcement(p, 3);
            case "group/request_list": return joinRequestList(p);
            case "group/handle_request": return handleJoinRequest(p);
            case "message/send": return sendMessage(p);
            case "message/pull": return pull(p.get("user_tel"), need(p, "conversation_id"), flag(p.get("is_group")), number(p.get("since_id")), (int) number(p.get("limit")));
            case "message/pull_batch": return pullBatch(p);
            case "message/revoke": return revoke(p);
            case "moment/list": return momentList(p);
            case "moment/add": return addMoment(p);
            case "moment/like": return likeMoment(p);
            case "moment/comment": return commentMoment(p);
            case "moment/delete": return deleteMoment(p);
            case "red_packet/send": return sendPacket(p);
            case "red_packet/open": return openPacket(p);
            case "red_packet/detail": return packetDetail(packet(need(p, "packet_id")));
            case "call/start": return startCall(p);
            case "call/accept": return answerCall(p, need(p, "callee_tel"), "accept");
            case "call/reject": return answerCall(p, need(p, "user_tel"), "reject");
            case "call/end": return answerCall(p, need(p, "user_tel"), "end");
            case "app/version": return release != null ? release : new JSONObject().put("version_code", 0);
            default: throw new Fail("unknown path " + path);
        }
    }

    // ---- helpers

    static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new Fail("missing " + key);
        }
        return value.trim();
    }

    static String opt(Map<String, String> p, String key) {
        String value = p.get(key);
        return value == null ? "" : value;
    }

    static boolean flag(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    static long number(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** A list given as JSON array text or joined with "、" or ",", without blanks and repeats. */
    static List<String> split(String value) throws JSONException {
        Set<String> out = new LinkedHashSet<>();
        if (value != null && value.trim().startsWith("[")) {
            JSONArray array = new JSONArray(value.trim());
            for (int i = 0; i < array.length(); i++) {
                out.add(array.optString(i).trim());
            }
        } else if (value != null) {
            for (String item : value.split("[\u3001,]")) {
                out.add(item.trim());
            }
        }
        out.remove("");
        return new ArrayList<>(out);
    }

    static String pair(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "_" + b : b + "_" + a;
    }

    String nextId() {
        return String.valueOf(++seq);
    }

    long now() {
        return System.currentTimeMillis();
    }

    User user(String tel) {
        User user = tel == null ? null : users.get(tel.trim());
        if (user == null) {
            throw new Fail("user not found");
        }
        return user;
    }

    Group group(String id) {
        Group group = groups.get(id);
        if (group == null) {
            throw new Fail("group not found");
        }
        return group;
    }

    static boolean isAdmin(Group group, String tel) {
        return group.owner.equals(tel) || group.admins.contains(tel);
    }

    Group adminGroup(Map<String, String> p, String userKey) {
        Group group = group(need(p, "group_id"));
        String tel = need(p, userKey);
        if (!group.members.contains(tel)) {
            throw new Fail("not in group");
        }
        if (!isAdmin(group, tel)) {
            throw new Fail("no permission");
        }
        return group;
    }

    /**
     * Sends {"type","data","enc"} to every open ws?user_tel= socket of tel; a "message" for a user
     * with none is kept until one opens.
     */
    void push(String tel, String type, JSONObject data) throws JSONException {
        Set<ChatServer.Ws> sockets = online.get(tel);
        String frame = new JSONObject().put("type", type).put("data", data).put("enc", "0").toString();
        if (sockets != null) {
            for (ChatServer.Ws socket : new ArrayList<>(sockets)) {
                socket.sendText(frame);
            }
        } else if ("message".equals(type)) {
            kept.computeIfAbsent(tel, k -> new ArrayList<>()).add(frame);
        }
    }

    // ---- JSON of the models (spec/network.md §2.4)

    JSONObject profile(User u) throws JSONException {
        return new JSONObject().put("id", u.tel).put("telephone", u.tel).put("userName", u.name)
                .put("oldChatId", u.chatId).put("headUrl", u.head).put("coverUrl", u.cover)
                .put("signature", u.signature).put("oldCoins", u.coins);
    }

    JSONArray usersOf(Iterable<String> tels) throws JSONException {
        JSONArray out = new JSONArray();
        for (String tel : tels) {
            User u = users.get(tel);
            if (u != null) {
                out.put(profile(u));
            }
        }
        return out;
    }

    static JSONObject group(Group g) throws JSONException {
        Set<String> admins = new LinkedHashSet<>(g.admins);
        admins.remove(g.owner);
        return new JSONObject().put("id", g.id).put("group_id", g.id).put("group_name", g.name)
                .put("owner_id", g.owner).put("members", String.join(SEP, g.members)).put("image_path", g.image)
                .put("authority", String.join(SEP, admins)).put("receive", g.approval ? "1" : "0")
                .put("mute_all", g.muteAll ? "1" : "0").put("mute_members", String.join(SEP, g.muted));
    }

    static JSONObject message(Message m) throws JSONException {
        return new JSONObject().put("id", m.id).put("conversation_id", m.conv).put("sender_tel", m.sender)
                .put("sender_name", m.senderName).put("sender_head_url", m.senderHead).put("receiver_id", m.receiver)
                .put("message_type", m.type).put("media_url", m.media).put("content", m.content)
                .put("timestamp", m.time).put("is_group", m.group ? "1" : "0");
    }

    JSONObject moment(Moment m) throws JSONException {
        JSONArray comments = new JSONArray();
        for (String[] c : m.comments) {
            User u = users.get(c[1]);
            comments.put(new JSONObject().put("id", c[0]).put("user_tel", c[1]).put("content", c[2])
                    .put("created_at", Long.parseLong(c[3])).put("user", u == null ? null : profile(u)));
        }
        User author = users.get(m.user);
        return new JSONObject().put("id", m.id).put("user_tel", m.user).put("content", m.content)
                .put("image_url", m.images.isEmpty() ? "" : m.images.get(0)).put("image_urls", new JSONArray(m.images))
                .put("created_at", m.at).put("likes", new JSONArray(m.likes)).put("comments", comments)
                .put("user", author == null ? null : profile(author));
    }

    // ---- accounts

    Object captcha(String base) throws JSONException {
        String id = "c" + nextId();
        String code = String.format("%04d", random.nextInt(10000));
        captchas.put(id, code);
        lastCaptcha = id;
        return new JSONObject().put("captcha_id", id).put("image_url", base + "captcha/image?id=" + id);
    }

    Object register(Map<String, String> p) throws JSONException {
        String tel = opt(p, "username").trim();
        if (!tel.matches("\\d{5,20}")) {
            throw new Fail("invalid username");
        }
        if (opt(p, "password").isEmpty()) {
            throw new Fail("invalid password");
        }
        if (users.containsKey(tel)) {
            throw new Fail("user already exists");
        }
        String code = captchas.get(opt(p, "captcha_id"));
        if (code == null || !code.equals(opt(p, "captcha_code").trim())) {
            throw new Fail("invalid captcha");
        }
        captchas.remove(opt(p, "captcha_id"));
        User u = new User();
        u.tel = tel;
        u.password = p.get("password");
        u.device = opt(p, "device_id");
        users.put(tel, u);
        return profile(u);
    }

    Object login(Map<String, String> p) throws JSONException {
        String tel = opt(p, "username").trim();
        if (tel.isEmpty()) {
            throw new Fail("invalid username");
        }
        User u = user(tel);
        if (!u.password.equals(opt(p, "password"))) {
            throw new Fail("invalid password");
        }
        expired.remove(tel);
        String device = opt(p, "device_id");
        // A login from another device drops the sessions still open on the old one.
        if (!device.isEmpty() && !u.device.isEmpty() && !device.equals(u.device)) {
            push(tel, "kick", new JSONObject().put("message", "logged in on another device"));
        }
        if (!device.isEmpty()) {
            u.device = device;
        }
        return profile(u);
    }

    Object updateProfile(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        if (p.containsKey("userName")) u.name = p.get("userName");
        if (p.containsKey("signature")) u.signature = p.get("signature");
        if (p.containsKey("oldChatId")) u.chatId = p.get("oldChatId");
        if (p.containsKey("headUrl")) u.head = p.get("headUrl");
        if (p.containsKey("coverUrl")) u.cover = p.get("coverUrl");
        return profile(u);
    }

    Object changePassword(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_id"));
        if (!u.password.equals(opt(p, "old_password"))) {
            throw new Fail("invalid password");
        }
        if (opt(p, "new_password").isEmpty()) {
            throw new Fail("invalid new password");
        }
        u.password = p.get("new_password");
        return profile(u);
    }

    Object changePhone(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_id"));
        if (!u.password.equals(opt(p, "password"))) {
            throw new Fail("invalid password");
        }
        String old = u.tel, tel = need(p, "new_tel");
        if (!tel.matches("\\d{5,20}")) {
            throw new Fail("invalid phone");
        }
        if (users.containsKey(tel)) {
            throw new Fail("phone already registered");
        }
        users.remove(old);
        u.tel = tel;
        users.put(tel, u);
        for (User other : users.values()) {
            if (other.friends.remove(old)) other.friends.add(tel);
        }
        for (Request r : friendRequests.values()) {
            if (old.equals(r.from)) r.from = tel;
            if (old.equals(r.to)) r.to = tel;
        }
        for (Request r : joinRequests.values()) {
            if (old.equals(r.from)) r.from = tel;
        }
        for (Group g : groups.values()) {
            if (old.equals(g.owner)) g.owner = tel;
            for (Set<String> set : List.of(g.members, g.admins, g.muted, g.noticeRead)) {
                if (set.remove(old)) set.add(tel);
            }
        }
        for (Moment m : moments) {
            if (old.equals(m.user)) m.user = tel;
            if (m.likes.remove(old)) m.likes.add(tel);
            for (String[] c : m.comments) {
                if (old.equals(c[1])) c[1] = tel;
            }
        }
        for (Message m : messages) {
            if (old.equals(m.sender)) m.sender = tel;
            if (old.equals(m.receiver)) m.receiver = tel;
            if (!m.group) m.conv = pair(m.sender, m.receiver);
        }
        for (Packet k : packets.values()) {
            if (old.equals(k.sender)) k.sender = tel;
            if (old.equals(k.receiver)) k.receiver = tel;
            if (!k.group) k.conv = pair(k.sender, k.receiver);
            for (Object[] c : k.claims) {
                if (old.equals(c[0])) c[0] = tel;
            }
        }
        return profile(u);
    }

    // ---- friends

    Object addFriend(Map<String, String> p) {
        User u = user(need(p, "user_tel")), f = user(need(p, "friend_tel"));
        if (u == f) {
            throw new Fail("cannot add yourself");
        }
        if (u.friends.contains(f.tel)) {
            throw new Fail("already friends");
        }
        for (Request r : friendRequests.values()) {
            if ("pending".equals(r.status) && r.from.equals(f.tel) && r.to.equals(u.tel)) {
                // Both asked: they become friends at once.
                r.status = "accepted";
                u.friends.add(f.tel);
                f.friends.add(u.tel);
                return "";
            }
            if ("pending".equals(r.status) && r.from.equals(u.tel) && r.to.equals(f.tel)) {
                r.at = now();
                return "";
            }
        }
        Request r = new Request();
        r.id = nextId();
        r.from = u.tel;
        r.to = f.tel;
        r.at = now();
        friendRequests.put(r.id, r);
        return "";
    }

    Object friendRequests(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        JSONArray out = new JSONArray();
        List<Request> list = new ArrayList<>(friendRequests.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Request r = list.get(i);
            if ("pending".equals(r.status) && r.to.equals(u.tel)) {
                out.put(new JSONObject().put("request_id", r.id).put("user_tel", r.from).put("friend_tel", r.to)
                        .put("status", r.status).put("created_at", r.at).put("user", profile(user(r.from))));
            }
        }
        return out;
    }

    Object handleFriendRequest(Map<String, String> p) {
        Request r = friendRequests.get(need(p, "request_id"));
        if (r == null) {
            throw new Fail("request not found");
        }
        if (!"pending".equals(r.status)) {
            throw new Fail("request already handled");
        }
        if (flag(p.get("accept"))) {
            r.status = "accepted";
            user(r.from).friends.add(r.to);
            user(r.to).friends.add(r.from);
        } else {
            r.status = "rejected";
        }
        return "";
    }

    Object deleteFriend(Map<String, String> p) {
        User u = user(need(p, "user_tel")), f = user(need(p, "friend_tel"));
        u.friends.remove(f.tel);
        f.friends.remove(u.tel);
        return "";
    }

    Object upload(Upload file, String base) throws JSONException {
        if (file == null) {
            throw new Fail("missing file");
        }
        String name = file.name == null ? "" : file.name;
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : ".bin";
        String stored = nextId() + "_" + Long.toHexString(random.nextLong() & 0xffffffffL) + ext.toLowerCase();
        files.put(stored, file.bytes);
        return new JSONObject().put("url", base + "files/" + stored);
    }

    // ---- groups

    Object addGroup(Map<String, String> p) throws JSONException {
        String id = need(p, "group_id");
        User owner = user(need(p, "owner_id"));
        if (groups.containsKey(id) || "system_notice".equals(id)) {
            throw new Fail("group already exists");
        }
        Group g = new Group();
        g.id = id;
        g.name = opt(p, "group_name").trim().isEmpty() ? id : p.get("group_name").trim();
        g.owner = owner.tel;
        g.members.add(owner.tel);
        for (String tel : split(p.get("members"))) {
            if (users.containsKey(tel)) g.members.add(tel);
        }
        groups.put(id, g);
        return group(g);
    }

    Object addMembers(Map<String, String> p) throws JSONException {
        Group g = adminGroup(p, "owner_id");
        for (String tel : split(need(p, "members"))) {
            if (users.containsKey(tel)) g.members.add(tel);
        }
        return group(g);
    }

    Object join(Map<String, String> p) throws JSONException {
        Group g = group(need(p, "group_id"));
        User u = user(need(p, "user_id"));
        if (!g.members.contains(u.tel)) {
            if (g.approval) {
                for (Request r : joinRequests.values()) {
                    if ("pending".equals(r.status) && r.group.equals(g.id) && r.from.equals(u.tel)) {
                        throw new Fail("pending");
                    }
                }
                Request r = new Request();
                r.id = nextId();
                r.group = g.id;
                r.from = u.tel;
                r.at = now();
                joinRequests.put(r.id, r);
                throw new Fail("pending");
            }
            g.members.add(u.tel);
        }
        return group(g);
    }

    Object exitGroup(Map<String, String> p) throws JSONException {
        Group g = group(need(p, "group_id"));
        String tel = need(p, "user_id");
        if (!g.members.contains(tel)) {
            throw new Fail("not in group");
        }
        if (g.owner.equals(tel)) {
            throw new Fail("owner cannot exit, dissolve the group");
        }
        g.members.remove(tel);
        g.admins.remove(tel);
        g.muted.remove(tel);
        return group(g);
    }

    Object dissolve(Map<String, String> p) {
        Group g = group(need(p, "group_id"));
        if (!g.owner.equals(need(p, "owner_id"))) {
            throw new Fail("no permission");
        }
        groups.remove(g.id);
        joinRequests.values().removeIf(r -> r.group.equals(g.id));
        return "";
    }

    Object removeMember(Map<String, String> p) throws JSONException {
        Group g = adminGroup(p, "owner_id");
        String tel = need(p, "member_tel");
        if (!g.members.contains(tel)) {
            throw new Fail("not in group");
        }
        if (g.owner.equals(tel) || (g.admins.contains(tel) && !g.owner.equals(p.get("owner_id").trim()))) {
            throw new Fail("no permission");
        }
        g.members.remove(tel);
        g.admins.remove(tel);
        g.muted.remove(tel);
        return group(g);
    }

    Object groupList(Map<String, String> p) throws JSONException {
        String tel = p.get("user_id");
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            if (tel == null || g.members.contains(tel.trim())) out.put(group(g));
        }
        return out;
    }

    Object updateGroup(Map<String, String> p) throws JSONException {
        Group g = adminGroup(p, "user_id");
        if (!opt(p, "group_name").trim().isEmpty()) g.name = p.get("group_name").trim();
        if (p.containsKey("image_path")) g.image = p.get("image_path");
        return group(g);
    }

    Object muteMember(Map<String, String> p) throws JSONException {
        Group g = adminGroup(p, "user_id");
        String tel = need(p, "member_tel");
        if (!g.members.contains(tel)) {
            throw new Fail("not in group");
        }
        if (g.owner.equals(tel)) {
            throw new Fail("no permission");
        }
        if (flag(p.get("enabled"))) g.muted.add(tel);
        else g.muted.remove(tel);
        return group(g);
    }

    Object setSwitch(Map<String, String> p, boolean muteAll) throws JSONException {
        Group g = adminGroup(p, "user_id");
        if (muteAll) g.muteAll = flag(p.get("enabled"));
        else g.approval = flag(p.get("enabled"));
        return group(g);
    }

    Object setAdmins(Map<String, String> p) throws JSONException {
        Group g = group(need(p, "group_id"));
        if (!g.owner.equals(need(p, "owner_id"))) {
            throw new Fail("no permission");
        }
        g.admins.clear();
        for (String tel : split(p.get("admins"))) {
            if (g.members.contains(tel) && !tel.equals(g.owner)) g.admins.add(tel);
        }
        return group(g);
    }

    /** Action 0 get, 1 set, 2 read, 3 delete. */
    Object announcement(Map<String, String> p, int action) throws JSONException {
        Group g = group(need(p, "group_id"));
        String tel = need(p, "user_id");
        if (!g.members.contains(tel)) {
            throw new Fail("not in group");
        }
        if (action == 1 || action == 3) {
            if (!isAdmin(g, tel)) {
                throw new Fail("no permission");
            }
            if (action == 3) {
                g.noticeId = null;
                return "";
            }
            String content = need(p, "content");
            long now = now();
            if (g.noticeId == null) {
                g.noticeId = nextId();
                g.noticeAt = now;
            }
            g.notice = content;
            g.noticeBy = tel;
            g.noticeUpdated = now;
            g.noticeRead.clear();
            g.noticeRead.add(tel);
        } else if (action == 2) {
            if (g.noticeId != null) g.noticeRead.add(tel);
            return "";
        }
        if (g.noticeId == null) {
            return new JSONObject().put("exists", "0").put("group_id", g.id);
        }
        return new JSONObject().put("exists", "1").put("id", g.noticeId).put("group_id", g.id).put("content", g.notice)
                .put("creator", g.noticeBy).put("created_at", g.noticeAt).put("updated_at", g.noticeUpdated)
                .put("is_read", g.noticeRead.contains(tel) ? "1" : "0");
    }

    Object joinRequestList(Map<String, String> p) throws JSONException {
        String tel = need(p, "user_id");
        JSONArray out = new JSONArray();
        for (Request r : joinRequests.values()) {
            Group g = groups.get(r.group);
            User u = users.get(r.from);
            if ("pending".equals(r.status) && g != null && u != null && isAdmin(g, tel)) {
                out.put(new JSONObject().put("id", r.id).put("group_id", g.id).put("group_name", g.name)
                        .put("user_tel", u.tel).put("user_name", u.name.isEmpty() ? u.tel : u.name)
                        .put("user_head_url", u.head).put("status", r.status).put("reject_reason", r.reason)
                        .put("created_at", r.at));
            }
        }
        return out;
    }

    Object handleJoinRequest(Map<String, String> p) {
        Request r = joinRequests.get(need(p, "request_id"));
        if (r == null) {
            throw new Fail("request not found");
        }
        if (!"pending".equals(r.status)) {
            throw new Fail("request already handled");
        }
        Group g = group(r.group);
        if (p.containsKey("user_id") && !isAdmin(g, p.get("user_id").trim())) {
            throw new Fail("no permission");
        }
        if (flag(p.get("accept"))) {
            r.status = "accepted";
            g.members.add(r.from);
        } else {
            r.status = "rejected";
            r.reason = opt(p, "reason");
        }
        return "";
    }

    // ---- messages

    /** The peer's phone of a private chat: receiver_id, or the other half of conversation_id. */
    static String target(Map<String, String> p, String sender, boolean group) {
        String target = opt(p, "receiver_id").trim();
        String conv = opt(p, "conversation_id").trim();
        if (target.isEmpty() && !group) {
            for (String part : conv.split("_")) {
                if (!part.isEmpty() && (!part.equals(sender) || conv.equals(sender + "_" + sender))) target = part;
            }
        }
        return target.isEmpty() ? conv : target;
    }

    /** Checks that sender may post to target and returns the canonical conversation id. */
    String checkSend(User sender, String target, boolean group) {
        if (group) {
            Group g = groups.get(target);
            if (g == null || !g.members.contains(sender.tel)) {
                throw new Fail("not in group");
            }
            if (g.muted.contains(sender.tel) || (g.muteAll && !isAdmin(g, sender.tel))) {
                throw new Fail("group muted");
            }
            return g.id;
        }
        User peer = user(target);
        if (peer != sender && !sender.friends.contains(peer.tel)) {
            throw new Fail("not friends");
        }
        return pair(sender.tel, peer.tel);
    }

    /** Stores a message and pushes it to every member of its conversation but the sender. */
    Message store(User sender, String senderName, String conv, String target, boolean group, String type, String content, String media) throws JSONException {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.time = now();
        m.conv = conv;
        m.sender = sender.tel;
        m.senderName = senderName.trim().isEmpty() ? (sender.name.isEmpty() ? sender.tel : sender.name) : senderName;
        m.senderHead = sender.head;
        m.receiver = target;
        m.group = group;
        m.type = type.trim().isEmpty() ? "text" : type.trim();
        m.content = content;
        m.media = media;
        messages.add(m);
        pushMessage(m);
        return m;
    }

    void pushMessage(Message m) throws JSONException {
        Iterable<String> to;
        if ("system_notice".equals(m.conv)) {
            to = m.receiver.isEmpty() ? new ArrayList<>(online.keySet()) : List.of(m.receiver);
        } else if (m.group) {
            Group g = groups.get(m.conv);
            to = g == null ? List.of() : g.members;
        } else {
            to = List.of(m.receiver);
        }
        JSONObject data = message(m);
        for (String tel : to) {
            if (!tel.equals(m.sender)) push(tel, "message", data);
        }
    }

    Object sendMessage(Map<String, String> p) throws JSONException {
        User sender = user(need(p, "sender_tel"));
        boolean group = flag(p.get("is_group"));
        String target = target(p, sender.tel, group);
        String conv = checkSend(sender, target, group);
        return message(store(sender, opt(p, "sender_name"), conv, target, group, opt(p, "message_type"), opt(p, "content"), opt(p, "media_url")));
    }

    /** Whether tel may read conversation conv. */
    boolean canRead(String tel, String conv, boolean group) {
        if (tel == null || tel.trim().isEmpty() || "system_notice".equals(conv)) {
            return true;
        }
        if (group) {
            Group g = groups.get(conv);
            return g == null || g.members.contains(tel.trim());
        }
        return List.of(conv.split("_")).contains(tel.trim());
    }

    JSONArray pull(String tel, String conv, boolean group, long since, int limit) throws JSONException {
        if (!canRead(tel, conv, group)) {
            throw new Fail(group ? "not in group" : "no permission");
        }
        if (!group && conv.contains("_")) {
            String[] parts = conv.split("_", 2);
            conv = pair(parts[0], parts[1]);
        }
        JSONArray out = new JSONArray();
        for (int i = (int) Math.max(0, since); i < messages.size() && (limit <= 0 || out.length() < limit); i++) {
            Message m = messages.get(i);
            boolean notice = "system_notice".equals(conv);
            if (m.conv.equals(conv) && (!notice || m.receiver.isEmpty() || m.receiver.equals(tel))) {
                out.put(message(m));
            }
        }
        return out;
    }

    Object pullBatch(Map<String, String> p) throws JSONException {
        JSONArray items = new JSONArray(need(p, "items"));
        String tel = p.get("user_tel");
        if (tel != null && expired.contains(tel.trim())) {
            throw new Fail("not logged in, please login");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optString("conversation_id").isEmpty()) continue;
            String conv = item.optString("conversation_id");
            boolean group = flag(item.optString("is_group"));
            if (!canRead(tel, conv, group)) continue;
            int limit = (int) number(item.optString("limit"));
            out.put(new JSONObject().put("conversation_id", conv).put("is_group", group ? "1" : "0")
                    .put("messages", pull(tel, conv, group, number(item.optString("since_id")), limit <= 0 ? 50 : limit)));
        }
        return out;
    }

    Object revoke(Map<String, String> p) throws JSONException {
        long id = number(need(p, "message_id"));
        if (id < 1 || id > messages.size()) {
            throw new Fail("message not found");
        }
        Message m = messages.get((int) id - 1);
        String tel = need(p, "user_tel");
        // The sender within two minutes; in a group also its owner or an admin, at any time.
        boolean admin = m.group && groups.containsKey(m.conv) && isAdmin(groups.get(m.conv), tel);
        if (!m.sender.equals(tel) && !admin) {
            throw new Fail("no permission");
        }
        if (!"revoke".equals(m.type)) {
            if (m.sender.equals(tel) && now() - m.time > 120000L) {
                throw new Fail("revoke timeout");
            }
            m.type = "revoke";
            m.content = "";
            m.media = "";
            pushMessage(m);
            if (!m.sender.equals(tel)) push(m.sender, "message", message(m));
        }
        return message(m);
    }

    /** A notice from the server to one user (tel) or to everyone (tel null), conversation "system_notice". */
    synchronized void notice(String tel, String content) throws JSONException {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.time = now();
        m.conv = "system_notice";
        m.sender = "admin";
        m.senderName = "admin";
        m.senderHead = "";
        m.receiver = tel == null ? "" : tel;
        m.group = true;
        m.type = "text";
        m.content = content;
        m.media = "";
        messages.add(m);
        pushMessage(m);
    }

    // ---- moments

    Moment moment(String id) {
        for (Moment m : moments) {
            if (m.id.equals(id)) return m;
        }
        throw new Fail("moment not found");
    }

    Object momentList(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        String target = opt(p, "target_tel").trim();
        int offset = (int) Math.max(0, number(p.get("offset")));
        int limit = (int) number(p.get("limit"));
        JSONArray out = new JSONArray();
        int skipped = 0;
        for (int i = moments.size() - 1; i >= 0 && (limit <= 0 || out.length() < limit); i--) {
            Moment m = moments.get(i);
            boolean shown = target.isEmpty() ? m.user.equals(u.tel) || u.friends.contains(m.user) : m.user.equals(target);
            if (shown && skipped++ >= offset) out.put(moment(m));
        }
        return out;
    }

    Object addMoment(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        List<String> images = split(p.get("image_urls"));
        if (opt(p, "content").trim().isEmpty() && images.isEmpty()) {
            throw new Fail("empty moment");
        }
        Moment m = new Moment();
        m.id = nextId();
        m.user = u.tel;
        m.content = opt(p, "content");
        m.at = now();
        m.images.addAll(images);
        moments.add(m);
        return moment(m);
    }

    Object likeMoment(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        Moment m = moment(need(p, "moment_id"));
        if (flag(p.get("like"))) m.likes.add(u.tel);
        else m.likes.remove(u.tel);
        return moment(m);
    }

    Object commentMoment(Map<String, String> p) throws JSONException {
        User u = user(need(p, "user_tel"));
        Moment m = moment(need(p, "moment_id"));
        m.comments.add(new String[] {nextId(), u.tel, need(p, "content"), String.valueOf(now())});
        return moment(m);
    }

    Object deleteMoment(Map<String, String> p) {
        Moment m = moment(need(p, "moment_id"));
        if (!m.user.equals(need(p, "user_tel"))) {
            throw new Fail("no permission");
        }
        moments.remove(m);
        return "";
    }

    // ---- red packets

    Packet packet(String id) {
        Packet k = packets.get(id);
        if (k == null) {
            throw new Fail("red packet not found");
        }
        return k;
    }

    Object sendPacket(Map<String, String> p) throws JSONException {
        User sender = user(need(p, "sender_tel"));
        boolean group = flag(p.get("is_group"));
        String target = target(p, sender.tel, group);
        String conv = checkSend(sender, target, group);
        int amount = (int) number(need(p, "amount"));
        int count = group ? (int) number(opt(p, "count").isEmpty() ? "1" : p.get("count")) : 1;
        if (amount <= 0 || count <= 0 || amount < count) {
            throw new Fail("invalid amount");
        }
        if (sender.coins < amount) {
            throw new Fail("insufficient balance");
        }
        sender.coins -= amount;
        Packet k = new Packet();
        k.id = nextId();
        k.sender = sender.tel;
        k.conv = conv;
        k.receiver = target;
        k.group = group;
        k.title = opt(p, "title");
        k.image = opt(p, "image_url");
        k.amount = amount;
        k.count = count;
        k.at = now();
        packets.put(k.id, k);
        JSONObject content = new JSONObject().put("packet_id", k.id).put("title", k.title)
                .put("total_amount", amount).put("total_count", count);
        if (!k.image.isEmpty()) content.put("image_url", k.image);
        return message(store(sender, opt(p, "sender_name"), conv, target, group, "red_packet", content.toString(), k.image));
    }

    Object openPacket(Map<String, String> p) throws JSONException {
        Packet k = packet(need(p, "packet_id"));
        User u = user(need(p, "user_tel"));
        boolean allowed = k.group ? groups.containsKey(k.conv) && groups.get(k.conv).members.contains(u.tel) : k.receiver.equals(u.tel);
        if (!allowed) {
            throw new Fail("no permission");
        }
        int claimed = 0;
        for (Object[] c : k.claims) {
            if (c[0].equals(u.tel)) throw new Fail("already claimed");
            claimed += (Integer) c[1];
        }
        int left = k.count - k.claims.size();
        if (left <= 0) {
            throw new Fail("red packet empty");
        }
        // Even shares; the last claim takes what is left.
        int share = (k.amount - claimed) / left;
        if (left == 1) share = k.amount - claimed;
        k.claims.add(new Object[] {u.tel, share, now()});
        u.coins += share;
        return new JSONObject().put("amount", share).put("balance", u.coins);
    }

    Object packetDetail(Packet k) throws JSONException {
        JSONArray claims = new JSONArray();
        int claimed = 0;
        for (Object[] c : k.claims) {
            User u = users.get((String) c[0]);
            claimed += (Integer) c[1];
            claims.put(new JSONObject().put("user_tel", c[0]).put("user_name", u == null || u.name.isEmpty() ? c[0] : u.name)
                    .put("head_url", u == null ? "" : u.head).put("amount", c[1]).put("claimed_at", c[2]));
        }
        return new JSONObject().put("packet_id", k.id).put("title", k.title).put("image_url", k.image)
                .put("sender_tel", k.sender).put("conversation_id", k.conv).put("receiver_id", k.receiver)
                .put("is_group", k.group ? "1" : "0").put("total_amount", k.amount).put("total_count", k.count)
                .put("claimed_amount", claimed).put("claimed_count", k.claims.size())
                .put("status", k.claims.size() >= k.count ? "done" : "open").put("created_at", k.at).put("claims", claims);
    }

    // ---- calls

    JSONObject callFrame(Call c, String action) throws JSONException {
        User caller = users.get(c.caller);
        return new JSONObject().put("call_id", c.id).put("caller_tel", c.caller)
                .put("caller_name", caller == null || caller.name.isEmpty() ? c.caller : caller.name)
                .put("callee_tel", c.callee).put("action", action);
    }

    Object startCall(Map<String, String> p) throws JSONException {
        User caller = user(need(p, "caller_tel")), callee = user(need(p, "callee_tel"));
        if (caller == callee) {
            throw new Fail("cannot call yourself");
        }
        Call c = new Call();
        c.id = nextId();
        c.caller = caller.tel;
        c.callee = callee.tel;
        calls.put(c.id, c);
        push(c.callee, "call", callFrame(c, "invite"));
        return new JSONObject().put("call_id", c.id);
    }

    /** accept (by the callee), reject or end (by either party); the other party gets a call frame. */
    Object answerCall(Map<String, String> p, String tel, String action) throws JSONException {
        Call c = calls.get(need(p, "call_id"));
        if (c == null) {
            throw new Fail("call not found");
        }
        if (!tel.equals(c.caller) && !tel.equals(c.callee) || "accept".equals(action) && !tel.equals(c.callee)) {
            throw new Fail("no permission");
        }
        if ("ended".equals(c.state) || "accept".equals(action) && !"ringing".equals(c.state)) {
            throw new Fail("call ended");
        }
        if ("accept".equals(action)) {
            c.state = "accepted";
        } else {
            endCall(c);
        }
        push(tel.equals(c.caller) ? c.callee : c.caller, "call", callFrame(c, action));
        return "";
    }

    void endCall(Call c) {
        c.state = "ended";
        for (ChatServer.Ws socket : new ChatServer.Ws[] {c.callerAudio, c.calleeAudio}) {
            if (socket != null) socket.drop();
        }
        c.callerAudio = null;
        c.calleeAudio = null;
    }

    // ---- sockets (ChatServer.Ws)

    synchronized void opened(ChatServer.Ws socket) {
        if (socket.callId == null) {
            online.computeIfAbsent(socket.tel, k -> new LinkedHashSet<>()).add(socket);
            for (String frame : kept.getOrDefault(socket.tel, List.of())) socket.sendText(frame);
            kept.remove(socket.tel);
            return;
        }
        Call c = calls.get(socket.callId);
        if (c == null || "ended".equals(c.state) || !socket.tel.equals(c.caller) && !socket.tel.equals(c.callee)) {
            socket.drop();
            return;
        }
        ChatServer.Ws old = socket.tel.equals(c.caller) ? c.callerAudio : c.calleeAudio;
        if (old != null) old.drop();
        if (socket.tel.equals(c.caller)) c.callerAudio = socket;
        else c.calleeAudio = socket;
    }

    /** The other party's audio socket of the call this audio socket belongs to. */
    synchronized ChatServer.Ws audioPeer(ChatServer.Ws socket) {
        Call c = socket.callId == null ? null : calls.get(socket.callId);
        if (c == null) return null;
        return socket == c.callerAudio ? c.calleeAudio : socket == c.calleeAudio ? c.callerAudio : null;
    }

    /** A socket went away: a chat socket leaves the online map, an audio socket ends its call. */
    synchronized void closed(ChatServer.Ws socket) {
        if (socket.callId == null) {
            Set<ChatServer.Ws> sockets = online.get(socket.tel);
            if (sockets != null && sockets.remove(socket) && sockets.isEmpty()) online.remove(socket.tel);
            return;
        }
        Call c = calls.get(socket.callId);
        if (c != null && (socket == c.callerAudio || socket == c.calleeAudio)) {
            endCall(c);
            try {
                push(socket.tel.equals(c.caller) ? c.callee : c.caller, "call", callFrame(c, "end"));
            } catch (JSONException ignored) {
                // not reached: only strings are put
            }
        }
    }
}
