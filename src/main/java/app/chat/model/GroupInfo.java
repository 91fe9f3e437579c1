/*
 * Holds one group's settings parsed from JSON and answers membership, permission and flag
 * questions from them. The member, operator and muted lists stay as delimited strings. splitIds
 * splits them again each time a list or check is requested, so changes to those string fields show
 * up at the next call. Flag fields are strings that are read loosely as on or off.
 */
package app.chat.model;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 群组信息
 */
public final class GroupInfo {
    public String groupId;
    public String groupName;
    public String ownerId;
    /**
     * 群成员 ID 列表，使用顿号或逗号分隔
     */
    public String members;
    /**
     * 群头像路径
     */
    public String imagePath;
    /**
     * 群操作员 ID 列表，使用顿号或逗号分隔
     */
    public String authority;
    /**
     * 是否允许接收群消息，1 允许，0 禁止
     */
    public String receive;
    /**
     * 全体禁言，1 开启，0 关闭
     */
    public String muteAll;
    /**
     * 被禁言成员 ID 列表，使用顿号或逗号分隔
     */
    public String muteMembers;

    public static GroupInfo fromJson(JSONObject json) {
        if (json == null) return null;
        GroupInfo group = new GroupInfo();
        json.optString("id");
        group.groupId = json.optString("group_id");
        group.groupName = json.optString("group_name");
        group.ownerId = json.optString("owner_id");
        group.members = json.optString("members");
        group.imagePath = json.optString("image_path");
        group.authority = json.optString("authority");
        group.receive = json.optString("receive");
        String muteAll = json.optString("mute_all");
        // A blank mute_all falls back to the muteAll key, and mute_members likewise falls back to
        // affiliations.
        if (muteAll == null || muteAll.length() == 0) muteAll = json.optString("muteAll");
        group.muteAll = muteAll;
        String muteMembers = json.optString("mute_members");
        if (muteMembers == null || muteMembers.length() == 0) muteMembers = json.optString("affiliations");
        group.muteMembers = muteMembers;
        return group;
    }

    public String getDisplayName() {
        // Prefers a non-blank name, then the id, then an empty string; the value returned is not
        // trimmed.
        if (groupName != null && groupName.trim().length() > 0) return groupName;
        if (groupId != null && groupId.trim().length() > 0) return groupId;
        return "";
    }

    public boolean isAuthorized(String userId) {
        if (userId == null || userId.trim().length() == 0) return false;
        // The owner passes even when absent from the operator list. List items are trimmed but
        // userId is not, so an id with extra spaces does not match.
        if (ownerId != null && ownerId.equals(userId)) return true;
        ArrayList operatorList = getAuthorityList();
        for (int i = 0; i < operatorList.size(); i++) {
            if (userId.equals(operatorList.get(i))) return true;
        }
        return false;
    }

    public boolean isMember(String userId) {
        if (userId == null || userId.trim().length() == 0) return false;
        // The owner counts as a member even if the members string leaves them out.
        if (ownerId != null && ownerId.equals(userId)) return true;
        ArrayList memberList = getMemberList();
        for (int i = 0; i < memberList.size(); i++) {
            if (userId.equals(memberList.get(i))) return true;
        }
        return false;
    }

    public boolean isReceiveEnabled() {
        if (receive == null) return false;
        // Accepts 1, true, yes or on after trimming and lowercasing; null, empty or any other text
        // reads as off.
        String value = receive.trim().toLowerCase();
        return "1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value);
    }

    public boolean isMuteAllEnabled() {
        if (muteAll == null) return false;
        String value = muteAll.trim().toLowerCase();
        return "1".equals(value) || "true".equals(value) || "yes".equals(value) || "on".equals(value);
    }

    public ArrayList getMemberList() {
        return splitIds(members);
    }

    public ArrayList getAuthorityList() {
        return splitIds(authority);
    }

    public ArrayList<String> getMuteMemberList() {
        return splitIds(muteMembers);
    }

    // Other names its callers use for the member list
    public ArrayList getMembers() { return getMemberList(); }
    public ArrayList getMemberIds() { return getMemberList(); }
    public boolean hasMember(String userId) { return isMember(userId); }

    private ArrayList splitIds(String value) {
        ArrayList result = new ArrayList();
        if (value == null || value.trim().length() == 0) return result;
        // Splits on the ideographic comma or an ASCII comma, trims each piece and drops blanks, so
        // "a、 b,,c" gives [a, b, c]; a null or blank value gives an empty list.
        String[] parts = value.split("[、,]");
        for (int i = 0; i < parts.length; i++) {
            String item = parts[i];
            if (item == null) continue;
            item = item.trim();
            if (item.length() > 0) result.add(item);
        }
        return result;
    }
}
