/*
 * Holds one comment's author phone, its text and an optional author profile.
 */
package app.chat.model;

public final class Comment {
    public String userTel;
    public String content;
    public UserProfile user;
}
