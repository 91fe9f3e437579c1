/*
 * Turns JSON objects into chat, group, update, red-packet and captcha models, and also offers view
 * and font helpers. The `mode` set at construction picks the branch `parse` takes, and several
 * modes share one model factory. The typeface loaders copy bytes into a temporary file, build the
 * font from that path and then delete the file. The alpha helpers share state through the
 * `save_non_transition_alpha` view tag: `saveAlpha` stores the base alpha, `setTransitionAlpha`
 * and `getSavedAlphaRatio` scale against it, and `resetSavedAlpha` clears it. The matrix helpers
 * recurse up the parent chain to map between a view's local coordinates and the root's
 * coordinates.
 */
package app.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import app.chat.model.ChatMessage;
import app.chat.model.GroupInfo;
import app.chat.model.GroupJoinRequest;
import app.chat.model.GroupNotice;
import app.chat.model.RedPacketClaim;
import app.chat.model.RedPacketDetail;
import app.chat.model.UpdateInfo;
import app.chat.model.UserProfile;
import app.net.CaptchaResult;
import app.net.IntPair;
import app.net.JsonParser;
import app.net.StringWrapper;
import api.ApiClient;

import com.lanvonia.oldchat.re.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompositeHelper
    implements
    JsonParser {

    /**
     * Selects the branch in `parse`; any value without its own case, including 0 to 3, falls
     * through to the captcha branch.
     */
    public final int mode;

    /**
     * Mode 0 has no case in `parse`, so a helper built this way always yields a `CaptchaResult`.
     */
    public CompositeHelper() {
        this.mode = 0;
    }

    @Override
    public Object parse(JSONObject json) {
        // Each case hands the object to one model factory or builds the model inline; the inline
        // branches are 12, 19, 24 and 25.
        switch (mode) {
            case 4:
                return UserProfile.fromJson(json);
            case 5:
                return UserProfile.fromJson(json);
            case 6:
                return UserProfile.fromJson(json);
            case 7:
                return GroupInfo.fromJson(json);
            case 8:
                return GroupInfo.fromJson(json);
            case 9:
                return GroupInfo.fromJson(json);
            case 10:
                return GroupInfo.fromJson(json);
            case 11:
                return GroupInfo.fromJson(json);
            case 12: {
                // Yields null when the JSON is null, and otherwise an `UpdateInfo` with every
                // field filled from the JSON.
                UpdateInfo updateInfo = null;
                if (json != null) {
                    updateInfo = new UpdateInfo();
                    // `version_code` may arrive as a string or a number. The text is parsed first,
                    // and if that fails the `optInt` result stands, which is 0 when the key is
                    // missing; "42" gives 42.
                    String versionCodeText = json.optString("version_code");
                    int versionCode = json.optInt("version_code", 0);
                    if (!TextUtils.isEmpty(versionCodeText)) {
                        try {
                            versionCode = Integer.parseInt(versionCodeText);
                        } catch (NumberFormatException e) {
                            // keep the value from optInt
                        }
                    }
                    updateInfo.versionCode = versionCode;
                    updateInfo.versionName = json.optString("version_name");
                    updateInfo.apkUrl = json.optString("apk_url");
                    // Falls back to the camelCase key when `apk_url` is absent or empty.
                    if (TextUtils.isEmpty(updateInfo.apkUrl)) {
                        updateInfo.apkUrl = json.optString("apkUrl");
                    }
                    updateInfo.message = json.optString("message");
                    String forceText = json.optString("force");
                    // Only "1" or "true" in any letter case set the force flag, so "TRUE" gives
                    // true while "yes" or a missing key give false.
                    updateInfo.force = "1".equals(forceText) || "true".equalsIgnoreCase(forceText);
                }
                return updateInfo;
            }
            case 13:
                return UserProfile.fromJson(json);
            case 14:
                return GroupInfo.fromJson(json);
            case 15:
                return GroupNotice.fromJson(json);
            case 16:
                return GroupNotice.fromJson(json);
            case 17:
                return GroupInfo.fromJson(json);
            case 18:
                return GroupInfo.fromJson(json);
            case 19: {
                // Yields null for null JSON; otherwise only id, group name and the requesting
                // user's phone, name and head URL are kept.
                GroupJoinRequest request = null;
                if (json != null) {
                    request = new GroupJoinRequest();
                    request.id = json.optString("id");
                    json.optString("group_id");
                    request.groupName = json.optString("group_name");
                    request.userTel = json.optString("user_tel");
                    request.userName = json.optString("user_name");
                    request.userHeadUrl = json.optString("user_head_url");
                    json.optString("status");
                    json.optString("reject_reason");
                    String createdAt = json.optString("created_at");
                    try {
                        Long.parseLong(createdAt);
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return request;
            }
            case 20:
                return GroupInfo.fromJson(json);
            case 21:
                return UserProfile.fromJson(json);
            case 22:
                return ChatMessage.fromJson(json);
            case 23:
                return ChatMessage.fromJson(json);
            case 24: {
                // Blank or unparsable text becomes 0, and surrounding spaces are trimmed first, so
                // " 50 " gives 50 while "5.5" gives 0.
                String amountText = json.optString("amount");
                int amount;
                if (amountText != null && amountText.trim().length() != 0) {
                    try {
                        amount = Integer.parseInt(amountText.trim());
                    } catch (Exception e) {
                        amount = 0;
                    }
                } else {
                    amount = 0;
                }
                // The balance gets the same treatment as the amount, and the pair is returned as
                // (amount, balance).
                String balanceText = json.optString("balance");
                int balance = 0;
                if (balanceText != null && balanceText.trim().length() != 0) {
                    try {
                        balance = Integer.parseInt(balanceText.trim());
                    } catch (Exception e) {
                        // keep 0
                    }
                }
                return new IntPair(amount, balance);
            }
            case 25: {
                // Yields null for null JSON; amounts and counts go through
                // `RedPacketDetail.parseNumber`.
                RedPacketDetail packet = null;
                if (json != null) {
                    packet = new RedPacketDetail();
                    json.optString("packet_id");
                    packet.title = json.optString("title");
                    packet.image = json.optString("image_url");
                    json.optString("sender_tel");
                    json.optString("conversation_id");
                    json.optString("receiver_id");
                    String isGroup = json.optString("is_group");
                    if (!"1".equals(isGroup)) {
                        "true".equalsIgnoreCase(isGroup);
                    }
                    packet.totalAmount = RedPacketDetail.parseNumber(json.optString("total_amount"));
                    packet.totalCount = RedPacketDetail.parseNumber(json.optString("total_count"));
                    packet.claimedAmount = RedPacketDetail.parseNumber(json.optString("claimed_amount"));
                    packet.claimedCount = RedPacketDetail.parseNumber(json.optString("claimed_count"));
                    packet.status = json.optString("status");
                    String createdAt = json.optString("created_at");
                    if (createdAt != null && createdAt.trim().length() != 0) {
                        try {
                            Long.parseLong(createdAt.trim());
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                    // A missing `claims` array leaves `packet.claims` as it is. Entries that are
                    // not objects are skipped, and the rest are appended in array order.
                    JSONArray claims = json.optJSONArray("claims");
                    if (claims != null) {
                        for (int index = 0; index < claims.length(); index++) {
                            JSONObject claimJson = claims.optJSONObject(index);
                            if (claimJson != null) {
                                RedPacketClaim claim = new RedPacketClaim();
                                claim.userTel = claimJson.optString("user_tel");
                                claim.userName = claimJson.optString("user_name");
                                claim.headUrl = claimJson.optString("head_url");
                                claim.amount = RedPacketDetail.parseNumber(claimJson.optString("amount"));
                                String claimedAtText = claimJson.optString("claimed_at");
                                long claimedAt;
                                // A blank or unparsable `claimed_at` stores 0, so " 1700 " gives
                                // 1700 and "abc" gives 0.
                                if (claimedAtText != null && claimedAtText.trim().length() != 0) {
                                    try {
                                        claimedAt = Long.parseLong(claimedAtText.trim());
                                    } catch (Exception e) {
                                        claimedAt = 0L;
                                    }
                                } else {
                                    claimedAt = 0L;
                                }
                                claim.claimedAt = claimedAt;
                                packet.claims.add(claim);
                            }
                        }
                    }
                }
                return packet;
            }
            case 26:
                // Only `call_id` is kept, wrapped so it can be returned as an object.
                return new StringWrapper(json.optString("call_id"));
            case 27:
                return ChatMessage.fromJson(json);
            case 28:
                return ChatMessage.fromJson(json);
            default:
                // Pairs `captcha_id` with `image_url` for any mode not listed above.
                return new CaptchaResult(json.optString("captcha_id"), json.optString("image_url"));
        }
    }

    /**
     * Calls the group factory directly, whatever `mode` holds.
     */
    public GroupInfo parseGroupInfo(JSONObject json) {
        return GroupInfo.fromJson(json);
    }

    public ChatMessage parseChatMessage(JSONObject json) {
        return ChatMessage.fromJson(json);
    }

    public UserProfile parseUserProfile(JSONObject json) {
        return UserProfile.fromJson(json);
    }

    /**
     * Returns null when no temporary file is available, when the copy fails, or when font creation
     * throws a `RuntimeException`. The `finally` block deletes the file on every path, including
     * success, once the typeface has been built from it.
     */
    public static Typeface loadFromStream(Context context, InputStream in) {
        File file = ApiClient.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (ApiClient.copyToFile(file, in)) {
                return Typeface.createFromFile(file.getPath());
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Copies the raw font resource to a temporary file and creates a typeface from it.
     * The temporary file is always deleted afterwards.
     */
    public Typeface loadFromResourceFile(Context context, Resources resources, int resourceId, String path, int style) {
        File file = ApiClient.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            InputStream inputStream = null;
            boolean copied;
            try {
                // The inner `finally` closes the resource stream before the typeface is created,
                // even if the copy throws.
                inputStream = resources.openRawResource(resourceId);
                copied = ApiClient.copyToFile(file, inputStream);
            } finally {
                ApiClient.closeQuietly(inputStream);
            }
            if (!copied) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Fixes the branch that every later `parse` call takes.
     */
    public CompositeHelper(int mode) {
        this.mode = mode;
    }

    /**
     * Builds a path holding one straight segment from the start point to the end point.
     */
    public static Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * Clears the saved base alpha only for views that are `VISIBLE`; invisible or gone views keep
     * theirs.
     */
    public void resetSavedAlpha(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setTag(R.id.save_non_transition_alpha, null);
        }
    }

    /**
     * With a saved base of 0.5 and a current alpha of 0.25 this returns 0.5. Without a saved value
     * it returns the raw alpha.
     */
    public float getSavedAlphaRatio(View view) {
        Float savedAlpha = (Float) view.getTag(R.id.save_non_transition_alpha);
        float currentAlpha = view.getAlpha();
        return savedAlpha != null ? currentAlpha / savedAlpha : currentAlpha;
    }

    /**
     * Stores the alpha only on the first call, so later calls during a transition cannot replace
     * the base with an already scaled value.
     */
    public void saveAlpha(View view) {
        if (view.getTag(R.id.save_non_transition_alpha) == null) {
            view.setTag(R.id.save_non_transition_alpha, view.getAlpha());
        }
    }

    /**
     * Sets the four edges directly, with no layout pass.
     */
    public void setBounds(View view, int left, int top, int right, int bottom) {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * The alpha passed in is relative to the saved base; a base of 0.8 and an alpha of 0.5 give
     * 0.4.
     */
    public void setTransitionAlpha(View view, float alpha) {
        Float originalAlpha = (Float) view.getTag(R.id.save_non_transition_alpha);
        if (originalAlpha != null) {
            alpha *= originalAlpha;
        }
        view.setAlpha(alpha);
    }

    /**
     * Recursing before translating puts the outermost ancestor's transform first. Each level then
     * applies its parent's negative scroll, the view's offset and the view's own matrix, in that
     * order. The result maps local points to root coordinates; for a child at (10,20) under an
     * unscrolled root, local (0,0) maps to (10,20). Operations build on whatever the matrix
     * already holds, so start from identity.
     */
    public void computeParentMatrix(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            computeParentMatrix(parentView, matrix);
            matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            matrix.preConcat(viewMatrix);
        }
    }

    /**
     * Mirrors `computeParentMatrix` with post-operations, mapping root coordinates back to the
     * view's local ones; in the example above, root (10,20) maps to local (0,0). When a view's
     * matrix cannot be inverted, for instance at scale 0, its step is skipped and the rest still
     * applies.
     */
    public void computeInverseMatrix(View view, Matrix matrix) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View parentView = (View) parent;
            computeInverseMatrix(parentView, matrix);
            matrix.postTranslate(parentView.getScrollX(), parentView.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix viewMatrix = view.getMatrix();
        if (!viewMatrix.isIdentity()) {
            Matrix invertedMatrix = new Matrix();
            if (viewMatrix.invert(invertedMatrix)) {
                matrix.postConcat(invertedMatrix);
            }
        }
    }
}
