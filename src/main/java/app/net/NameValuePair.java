/*
 * Pairs a key with a value; SendMediaTask hands one to its listener as the upload result.
 */
package app.net;

public final class NameValuePair {
    public final String key;
    public final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
