package app.zoom;

/**
 * Receiver of a single tap on a ZoomImageView (ZoomGestureListener).
 */
public interface ZoomTapCallback {
}
