package app.chat.model;

import java.util.ArrayList;

public final class GroupSummary {
    public String title;
    public String subtitle;
    public String lastMessage;
    public final ArrayList members = new ArrayList();
    public int unreadCount;
    public int totalCount;
    public int pageNo;
    public int pageSize;

    /**
     * Trims before parsing, so " 12 " gives 12. Null, blank or non-numeric input gives 0.
     */
    public static int parseIntOrZero(String v) {
        if (v == null || v.trim().length() == 0) return 0;
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
