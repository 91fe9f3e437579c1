/*
 * Subclasses implement parse. The callback is fixed at construction, and a JSONException from
 * parse passes to whoever called it.
 */
package app.compat;

import app.net.ApiResponse;
import app.net.Callback;

import org.json.JSONException;

/**
 * Turns a successful ApiResponse into the value AsyncJob hands to callback.
 */
public abstract class ResponseParser {
    public final Callback callback;

    public ResponseParser(Callback callback) {
        this.callback = callback;
    }

    public abstract Object parse(ApiResponse response) throws JSONException;
}
