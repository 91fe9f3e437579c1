/*
 * The mode set at construction picks the model type used by parse, so one instance always yields
 * the same kind of object. parseMoment, parseUser and parseGroup each make the same fromJson call
 * in every mode, so only parse depends on mode. The no-argument constructor picks the
 * FriendRequest branch, and the Callback side drops both outcomes.
 */
package app.net;

import app.chat.model.GroupInfo;
import app.chat.model.Moment;
import app.chat.model.FriendRequest;
import app.chat.model.UserProfile;

import org.json.JSONObject;

/**
 * Mode-selected JSON-to-model parser that also acts as a no-op Callback.
 */
public final class ModelParser implements JsonParser, Callback {
    public static ModelParser instance;

    public final int mode;

    /**
     * Mode 16 falls through to the FriendRequest branch of parse.
     */
    public ModelParser() {
        this.mode = 16;
    }

    public ModelParser(int mode) {
        this.mode = mode;
    }

    // mode 0-4 = Moment, 5-7 = UserProfile, 8-10 = GroupInfo, otherwise FriendRequest.
    @Override
    public final Object parse(JSONObject object) {
        switch (mode) {
            case 0: return parseMoment(object);
            case 1: return parseMoment(object);
            case 2: return parseMoment(object);
            case 3: return parseMoment(object);
            case 4: return parseMoment(object);
            case 5: return parseUser(object);
            case 6: return parseUser(object);
            case 7: return parseUser(object);
            case 8: return parseGroup(object);
            case 9: return parseGroup(object);
            case 10: return parseGroup(object);
            default:
                // Null input yields null rather than an empty FriendRequest. user is parsed from the
                // nested "user" object.
                FriendRequest request = null;
                if (object != null) {
                    request = new FriendRequest();
                    request.requestId = object.optString("request_id");
                    request.userTel = object.optString("user_tel");
                    object.optLong("created_at");
                    // A missing user object reaches UserProfile.fromJson as null.
                    request.user = UserProfile.fromJson(object.optJSONObject("user"));
                }
                return request;
        }
    }

    /**
     * Every branch makes the same Moment.fromJson call, so the result does not depend on mode.
     */
    public final Moment parseMoment(JSONObject object) {
        switch (mode) {
            case 0: return Moment.fromJson(object);
            case 1: return Moment.fromJson(object);
            case 2: return Moment.fromJson(object);
            case 3: return Moment.fromJson(object);
            default: return Moment.fromJson(object);
        }
    }

    /**
     * Every branch makes the same UserProfile.fromJson call, so the result does not depend on
     * mode.
     */
    public final UserProfile parseUser(JSONObject object) {
        switch (mode) {
            case 5: return UserProfile.fromJson(object);
            case 6: return UserProfile.fromJson(object);
            default: return UserProfile.fromJson(object);
        }
    }

    /**
     * Every branch makes the same GroupInfo.fromJson call, so the result does not depend on mode.
     */
    public final GroupInfo parseGroup(JSONObject object) {
        switch (mode) {
            case 8: return GroupInfo.fromJson(object);
            case 9: return GroupInfo.fromJson(object);
            default: return GroupInfo.fromJson(object);
        }
    }

    /**
     * Errors are ignored.
     */
    @Override
    public final void onError(String message) {
    }

    @Override
    public final void onSuccess(Object value) {
        // The value is discarded; a value that is not a String or null fails this cast with
        // ClassCastException.
        @SuppressWarnings("unused")
        String string = (String) value;
    }
}
