/*
 * Plain mutable holder grouping a file's path, name, length and md5 fields.
 */
package app.emoji.images;

public final class FileInfo {
    public String path;
    public String name;
    public long length;
    public String md5;
}
