/*
 * One claim on a red packet: the claimer's phone, name and avatar URL, the int amount and a long
 * claim time.
 */
package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class RedPacketClaim {
    public String userTel;
    public String headUrl;
    public String userName;
    public int amount;
    public long claimedAt;
}
