package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class Participant {
    public String nickname;
    public UserProfile user;
    public String userId;
}
