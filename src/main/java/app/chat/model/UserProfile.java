/*
 * Parses a user profile from JSON and picks the best available name for display.
 */
package app.chat.model;

import org.json.JSONObject;

public final class UserProfile {
    public String phone;
    public String userName;
    public String oldChatId;
    public String headUrl;
    public String coverUrl;
    public String signature;
    public int coins;

    public static UserProfile fromJson(JSONObject json) {
        if (json == null) return null;
        UserProfile profile = new UserProfile();
        json.optString("id");
        profile.phone = json.optString("telephone");
        profile.userName = json.optString("userName");
        profile.oldChatId = json.optString("oldChatId");
        // An empty oldChatId key falls back to oldchat_id.
        if (profile.oldChatId == null || profile.oldChatId.length() == 0) {
            profile.oldChatId = json.optString("oldchat_id");
        }
        profile.headUrl = json.optString("headUrl");
        profile.coverUrl = json.optString("coverUrl");
        profile.signature = json.optString("signature");
        // oldCoins wins when present, and old_coins is used only when it is missing. The text is
        // trimmed and parsed, so " 42 " gives 42, while blank or non-numeric text gives 0.
        String coins = json.optString("oldCoins", json.optString("old_coins"));
        int coinValue = 0;
        if (coins != null && coins.trim().length() != 0) {
            try {
                coinValue = Integer.parseInt(coins.trim());
            } catch (Exception ignored) {
            }
        }
        profile.coins = coinValue;
        return profile;

    }

    public String getDisplayName() {
        // Checks userName, then oldChatId, then phone, skipping blank ones; if all are blank the
        // result is an empty string.
        if (userName != null && userName.trim().length() > 0) return userName;
        if (oldChatId != null && oldChatId.trim().length() > 0) return oldChatId;
        if (phone != null && phone.trim().length() > 0) return phone;
        return "";
    }

    public String displayName() { return getDisplayName(); }
    
}
