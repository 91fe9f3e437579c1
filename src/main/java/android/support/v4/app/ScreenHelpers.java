/*
 * Static string and map helpers with no state, used when building screen input and request
 * parameters.
 */
package android.support.v4.app;

import android.widget.EditText;

import java.util.HashMap;

/** Small helpers shared by the app's screens: field text, joined strings, request parameters. */
public final class ScreenHelpers {
    /** The trimmed text of a field. */
    public static String trimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static String join(String first, Object second, String third) {
        // Plain concatenation; second goes through String.valueOf, so a null prints as "null".
        return first + second + third;
    }

    /** A request-parameter map holding the two given entries; callers put more. */
    public static HashMap<String, String> params(String key1, String value1, String key2, String value2) {
        HashMap<String, String> map = new HashMap<>();
        // If key2 equals key1, the second put replaces the first value.
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }
}
