package app.net;

import java.io.IOException;

import org.json.JSONException;

// A request that can produce an ApiResponse off the main thread.
public interface Requester {
    /**
     * AsyncJob reports any exception thrown here to the target callback's onError.
     */
    ApiResponse execute() throws IOException, JSONException;
}
