/*
 * Holds one server reply as three strings and builds it from JSON text. When the reply's enc field
 * is "1", parse passes data and info through ApiClient.decrypt before storing them.
 */
package app.net;

import android.text.TextUtils;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiResponse {
    public final String status;
    public final String data;
    public final String info;

    public ApiResponse(String status, String data, String info) {
        this.status = status;
        this.data = data;
        this.info = info;
    }

    public static ApiResponse parse(String jsonString) throws JSONException {
        if (TextUtils.isEmpty(jsonString)) {
            throw new JSONException("empty response");
        }
        JSONObject json = new JSONObject(jsonString);
        // Missing keys come back from optString as empty strings rather than null.
        String status = json.optString("status");
        String data = json.optString("data");
        String info = json.optString("info");
        if ("1".equals(json.optString("enc"))) {
            data = ApiClient.decrypt(data);
            info = ApiClient.decrypt(info);
        }
        return new ApiResponse(status, data, info);
    }

    public final JSONObject getDataObject() throws JSONException {
        String dataStr = this.data;
        // Null, empty or non-object data, such as an array "[...]", yields null instead of
        // throwing. Malformed object text still throws JSONException.
        if (dataStr == null || dataStr.length() == 0 || !dataStr.startsWith("{")) {
            return null;
        }
        return new JSONObject(dataStr);
    }
}
