package app.zoom;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lanvonia.oldchat.ui.widget.ZoomImageView;

public final class ZoomTouchListener implements View.OnTouchListener {

    public final ZoomImageView view;

    public ZoomTouchListener(ZoomImageView view) { this.view = view; }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, so a double tap or a pinch can start while this listener
        // tracks drags.
        view.gestureDetector.onTouchEvent(event);
        ScaleGestureDetector scaleDetector = view.scaleDetector;
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.lastX = event.getX();
            view.lastY = event.getY();
            view.dragging = false;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // A finger lifted after a pinch: a drag goes on from the first finger still down.
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            view.lastX = event.getX(stays);
            view.lastY = event.getY(stays);
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            // The deltas are measured from the last stored point, which only moves while dragging
            // (and when a finger lifts, above).
            // Small movements therefore add up until they pass the slop, and then the whole offset
            // is applied at once.
            float dx = event.getX() - view.lastX, dy = event.getY() - view.lastY;
            // Panning only starts once the finger has moved past the touch slop
            if (!view.dragging) {
                view.dragging = Math.hypot(dx, dy) >= view.touchSlop;
            }
            if (view.dragging) {
                Matrix matrix = view.matrix;
                matrix.postTranslate(dx, dy);
                view.clampMatrix();
                view.setImageMatrix(matrix);
                view.lastX = event.getX();
                view.lastY = event.getY();
            }
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
