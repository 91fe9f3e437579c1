/*
 * Parses a social feed post from JSON together with its images, likes, comments and author
 * profile. Each comment's author and the post author are parsed through UserProfile.fromJson. The
 * author's display name and avatar are then copied onto the post so they can be used directly.
 */
package app.chat.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Moment {
    public String id;
    public String userTel;
    public String content;
    public String imageUrl;
    public final ArrayList imageUrls = new ArrayList();
    public UserProfile user;
    public String displayName;
    public String avatarUrl;
    public long createdAt;
    public final ArrayList<String> likes = new ArrayList<>();
    public final ArrayList comments = new ArrayList();

    public static Moment fromJson(JSONObject json){

        if (json == null) return null;
        Moment moment = new Moment();
        moment.id = json.optString("id");
        moment.userTel = json.optString("user_tel");
        moment.content = json.optString("content");
        moment.imageUrl = json.optString("image_url");
        moment.createdAt = json.optLong("created_at");

        // An image_urls array takes precedence, and the single image_url is used only when that
        // array is absent. An empty array therefore leaves imageUrls empty even if image_url is
        // set.
        JSONArray imageUrlArray = json.optJSONArray("image_urls");
        if (imageUrlArray != null) {
            for (int i = 0; i < imageUrlArray.length(); ++i) {
                String url = imageUrlArray.optString(i);
                if (url != null && url.trim().length() > 0) moment.imageUrls.add(url);
            }
        } else if (moment.imageUrl != null && moment.imageUrl.trim().length() > 0) {
            moment.imageUrls.add(moment.imageUrl);
        }
        JSONArray likeArray = json.optJSONArray("likes");
        if (likeArray != null) {
            for (int i = 0; i < likeArray.length(); ++i) {
                String tel = likeArray.optString(i);
                // Blank entries are skipped, but kept entries are not trimmed.
                if (tel != null && tel.trim().length() > 0) moment.likes.add(tel);
            }
        }
        JSONArray commentArray = json.optJSONArray("comments");
        if (commentArray != null) {
            for (int i = 0; i < commentArray.length(); ++i) {
                JSONObject commentJson = commentArray.optJSONObject(i);
                Comment comment;
                // Entries that are not JSON objects are skipped rather than added as null.
                if (commentJson == null) {
                    comment = null;
                } else {
                    comment = new Comment();
                    commentJson.optString("id");
                    comment.userTel = commentJson.optString("user_tel");
                    comment.content = commentJson.optString("content");
                    commentJson.optLong("created_at");
                    comment.user = UserProfile.fromJson(commentJson.optJSONObject("user"));
                }
                if (comment != null) moment.comments.add(comment);
            }
        }

        moment.user = UserProfile.fromJson(json.optJSONObject("user"));
        // Without a user object, user, displayName and avatarUrl all stay null.
        if (moment.user != null) {
            moment.displayName = moment.user.getDisplayName();
            moment.avatarUrl = moment.user.headUrl;
        }
        return moment;
    }
    
}
