/*
 * ResponseParser that feeds the reply's data through a JsonParser. In mode 0 it parses the single
 * data object; otherwise it parses each object of a JSON array and returns them collected into a
 * list.
 */
package app.net;

import java.util.ArrayList;

import app.compat.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListParser extends ResponseParser {
    public final JsonParser parser;
    public final int mode;

    public ListParser(Callback callback, JsonParser parser, int mode) {
        super(callback);
        this.mode = mode;
        this.parser = parser;
    }

    // mode 0 = single object; otherwise a JSON array.
    @Override
    public final Object parse(ApiResponse response) throws JSONException {
        JsonParser modelParser = parser;
        switch (mode) {
            case 0:
                // getDataObject may return null, for example for empty or array data, and that
                // null is passed to the parser as is.
                return modelParser.parse(response.getDataObject());
            default:
                JSONArray array = null;
                String data = response.data;
                // Data that is not an array gives an empty list; array elements that are not
                // objects are skipped, so the list can be shorter than the array.
                if (data != null && data.length() != 0 && data.startsWith("[")) {
                    array = new JSONArray(data);
                }
                ArrayList list = new ArrayList();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object != null) {
                            list.add(modelParser.parse(object));
                        }
                    }
                }
                return list;
        }
    }
}
