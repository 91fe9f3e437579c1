package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class ContactInfo2 {
    public String avatarUrl;
    public String id;
    public String name;
    public String remark;
    public String tel;

}
