/*
 * Describes an available update: version name and code, a message, the APK URL and whether it is
 * forced.
 */
package app.chat.model;

/**
 * Plain data holder with no parsing; fields keep Java defaults until assigned.
 */
public final class UpdateInfo {
    public String versionName;
    public int versionCode;
    public String message;
    public String apkUrl;
    public boolean force;
}
