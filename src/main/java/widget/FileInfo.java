/*
 * An immutable pair set once in the constructor; name is typed Object.
 */
package widget;

/**
 * Display name and size in bytes of a picked file; size is -1 when unknown.
 */
public final class FileInfo {
    public final Object name;
    public final long size;

    public FileInfo(Object name, long size) {
        this.name = name;
        this.size = size;
    }
}
