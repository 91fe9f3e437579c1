package app.ui;

/**
 * Marker for objects that hand a screen to a callback.
 */
public interface UiCallback {
}
