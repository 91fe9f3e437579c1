/*
 * Requester that sends params to url through ApiClient.request and parses the reply text with
 * ApiResponse.parse. Every mode performs the same fetch.
 */
package app.net;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import api.ApiClient;

import org.json.JSONException;

public final class RequestFetcher implements Requester {
    public final String url;
    public final Map params;
    public final int mode;

    public RequestFetcher(String url, HashMap params, int mode) {
        this.mode = mode;
        this.url = url;
        this.params = params;
    }

    public final ApiResponse fetch() throws IOException, JSONException {
        // Runs on AsyncJob's background thread. An empty reply makes ApiResponse.parse throw
        // JSONException, which AsyncJob reports through onError.
        return ApiResponse.parse(ApiClient.request(url, params));
    }

    @Override
    public final ApiResponse execute() throws IOException, JSONException {
        switch (mode) {
            case 0: return fetch();
            case 1: return fetch();
            default: return fetch();
        }
    }
}
