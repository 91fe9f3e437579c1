package app.compat;

import app.net.ApiResponse;
import app.net.Callback;

import org.json.JSONException;

/**
 * Turns a successful ApiResponse into the value AsyncJob hands to callback.
 */
public abstract class TwilightState {
    public final Callback callback;

    public TwilightState(Callback callback) {
        this.callback = callback;
    }

    public abstract Object parse(ApiResponse response) throws JSONException;
}
