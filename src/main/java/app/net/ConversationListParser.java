/*
 * Turns a successful ApiResponse into the value handed to the callback, chosen by mode. Mode 0
 * builds a list of ConversationGroup from a JSON array, mode 1 gives the url from the data object,
 * and other modes give the raw data text. parse and parseText share the same mode-1 branch, so
 * mode 1 yields the same string from either.
 */
package app.net;

import java.util.ArrayList;

import app.chat.model.ChatMessage;
import app.compat.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationListParser extends ResponseParser {
    public final int mode;

    public ConversationListParser(Callback callback, int mode) {
        super(callback);
        this.mode = mode;
    }

    // mode 0 = conversation list, 1 = single URL, otherwise the raw data text.
    @Override
    public final Object parse(ApiResponse response) throws JSONException {
        switch (mode) {
            case 0: {
                JSONArray array = null;
                String data = response.data;
                // Data that is null, empty or not starting with "[" gives an empty list rather
                // than an error; malformed array text still throws JSONException.
                if (data != null && data.length() != 0 && data.startsWith("[")) {
                    array = new JSONArray(data);
                }
                ArrayList groups = new ArrayList();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        // Entries that are not objects are skipped, and a group with no messages
                        // array gets an empty list.
                        if (item != null) {
                            String conversationId = item.optString("conversation_id");
                            // The value is compared as text, so only "1" marks a group; a JSON
                            // true reads as "true" and counts as not a group.
                            boolean isGroup = "1".equals(item.optString("is_group"));
                            JSONArray messagesJson = item.optJSONArray("messages");
                            ArrayList messages = new ArrayList();
                            if (messagesJson != null) {
                                for (int j = 0; j < messagesJson.length(); j++) {
                                    JSONObject messageJson = messagesJson.optJSONObject(j);
                                    if (messageJson != null) {
                                        messages.add(ChatMessage.fromJson(messageJson));
                                    }
                                }
                            }
                            groups.add(new ConversationGroup(conversationId, isGroup, messages));
                        }
                    }
                }
                return groups;
            }
            case 1: {
                JSONObject dataObj = response.getDataObject();
                // An empty string is returned both when there is no data object and when the
                // object has no url.
                return dataObj == null ? "" : dataObj.optString("url");
            }
            default:
                return parseText(response);
        }
    }

    // mode 1 reads the URL from the data object; otherwise the raw data text is returned.
    public final String parseText(ApiResponse response) throws JSONException {
        switch (mode) {
            case 1: {
                JSONObject dataObj = response.getDataObject();
                return dataObj == null ? "" : dataObj.optString("url");
            }
            default:
                // Every mode other than 1, including 0 when parseText is called directly, returns
                // the data text unchanged.
                return response.data;
        }
    }
}
