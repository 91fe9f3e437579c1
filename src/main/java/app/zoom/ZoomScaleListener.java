/*
 * Applies pinch zoom to a ZoomImageView, scaling its shared matrix about the gesture focus. The
 * tracked scale is kept between minScale and maxScale.
 */
package app.zoom;

import android.view.ScaleGestureDetector;

import com.lanvonia.oldchat.ui.widget.ZoomImageView;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ZoomImageView view;
    public ZoomScaleListener(ZoomImageView view) { this.view = view; }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        float newScale = view.scale * factor;
        // The factor is cut so the result lands exactly on a bound: scale 3, maxScale 4 and factor
        // 1.5 give 4.5, so the factor becomes 4/3 and the scale ends at 4.
        if (newScale < view.minScale)        factor = view.minScale / view.scale;
        else if (newScale > view.maxScale)   factor = view.maxScale / view.scale;

        // Scale and matrix take the same factor, keeping them in step.
        view.scale *= factor;
        view.matrix.postScale(
                factor, factor,
                detector.getFocusX(),
                detector.getFocusY());
        view.clampMatrix();
        view.setImageMatrix(view.matrix);
        return true;
    }
}
