/*
 * One join request: its id, the group name, and the applicant's name, phone and avatar URL.
 */
package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class GroupJoinRequest {
    public String userName;
    public String id;
    public String groupName;
    public String userHeadUrl;
    public String userTel;

}
