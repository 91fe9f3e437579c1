/*
 * Handles taps on a ZoomImageView: a double tap toggles zoom around the tapped point, and a
 * confirmed single tap finishes the hosting ImagePreviewActivity. The zoom path updates the view's
 * shared scale and matrix fields, then clamps and reapplies the matrix.
 */
package app.zoom;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanvonia.oldchat.ui.ImagePreviewActivity;
import com.lanvonia.oldchat.ui.widget.ZoomImageView;

import app.actions.IndexedCallbackHolder;

public final class ZoomGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ZoomImageView view;
    public ZoomGestureListener(ZoomImageView view) { this.view = view; }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        float focusX = e.getX(), focusY = e.getY();
        // Toggle between the minimum scale and twice the minimum scale
        float target = (view.scale > view.minScale * 1.5f)
                ? view.minScale
                : view.minScale * 2f;
        // postScale multiplies the current matrix, so the factor is relative: minScale 1 and scale
        // 1.2 give target 2 and factor about 1.67; scale 1.6 gives target 1 and factor 0.625.
        float factor = target / view.scale;
        view.scale = target;
        Matrix matrix = view.matrix;
        matrix.postScale(factor, factor, focusX, focusY);
        // Clamped after scaling and before the matrix is applied to the view.
        view.clampMatrix();
        view.setImageMatrix(matrix);
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        // The callback is cast to IndexedCallbackHolder, whose target must be an
        // ImagePreviewActivity.
        ZoomTapCallback callback = view.tapCallback;
        if (callback != null) {
            ((ImagePreviewActivity) ((IndexedCallbackHolder) callback).target).finish();
        }
        return true;
    }
}
