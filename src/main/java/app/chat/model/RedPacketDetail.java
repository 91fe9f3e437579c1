/*
 * Red packet summary with its title, image, status, totals and claimed counts. The claims list is
 * created empty with the object and is final, so it can be filled but never replaced. parseNumber
 * turns server text into the int fields.
 */
package app.chat.model;

import java.util.ArrayList;

public final class RedPacketDetail {
    public String title;
    public String image;
    public String status;
    public final ArrayList claims = new ArrayList();
    public int totalAmount;
    public int totalCount;
    public int claimedAmount;
    public int claimedCount;

    /**
     * Trims before parsing, so " 12 " gives 12. Null, blank or non-numeric input gives 0.
     */
    public static int parseNumber(String text) {
        if (text == null || text.trim().length() == 0) return 0;
        try {
            // A value past int range, such as "2147483648", throws NumberFormatException and so
            // also gives 0.
            return Integer.parseInt(text.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
