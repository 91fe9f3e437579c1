/*
 * Converts one JSON object into a model value; ListParser applies it to a single object or to each
 * array element.
 */
package app.net;

import org.json.JSONObject;

public interface JsonParser {
    Object parse(JSONObject object);
}
