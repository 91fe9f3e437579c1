package app.net;

/**
 * Holds a name, an enabled flag and a long timestamp, all set once at construction.
 */
public final class Snapshot {
    public final String name;
    public final boolean enabled;
    public final long timestamp;

    public Snapshot(String name, boolean enabled, long timestamp) {
        this.name = name;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
