/*
 * Carries a friend request's id together with the requester's phone and profile.
 */
package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class FriendRequest {
    public String userTel;
    public UserProfile user;
    public String requestId;
}
