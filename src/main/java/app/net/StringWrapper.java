package app.net;

/**
 * Wraps a single String value set at construction.
 */
public final class StringWrapper {
    public final String value;

    public StringWrapper(String value) {
        this.value = value;
    }
}
