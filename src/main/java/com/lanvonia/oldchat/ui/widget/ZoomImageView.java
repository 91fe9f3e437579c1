/*
 * Shows an image that can be zoomed, with all placement kept in matrix under ScaleType.MATRIX.
 * fitImage runs whenever the drawable or the view size changes: it resets the zoom to the scale
 * that fits the image and sets minScale and maxScale from that scale. clampMatrix then centres the
 * image or closes gaps at its edges. Touches go to ZoomTouchListener, and the gesture and scale
 * detectors are built around this view. The state fields and detectors are public, so the app.zoom
 * listeners that receive this view can reach them.
 */
package com.lanvonia.oldchat.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import app.zoom.ZoomGestureListener;
import app.zoom.ZoomScaleListener;
import app.zoom.ZoomTapCallback;
import app.zoom.ZoomTouchListener;

/**
 * An image that fits the view and can be zoomed by pinch or double tap and dragged when larger
 * than the view (app.zoom listeners). A single tap goes to tapCallback.
 */
public class ZoomImageView extends ImageView {
    /**
     * Current zoom factor; minScale and maxScale keep their defaults of 1 and 4 until the first
     * successful fit.
     */
    public float scale = 1f;
    public float minScale = 1f;
    public float maxScale = 4f;
    public Matrix matrix;
    public GestureDetector gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public float lastX;
    public float lastY;
    public boolean dragging;
    public float touchSlop;
    public ZoomTapCallback tapCallback;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new ZoomGestureListener(this));
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
        // The system touch slop in pixels for this display.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(new ZoomTouchListener(this));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole image centred; that scale is the smallest, four times it the largest. */
    public void fitImage() {
        Drawable drawable = getDrawable();
        // The super constructor may set an image before the matrix exists.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // A 2000x1000 image in a 1080x1920 view gives min(0.54, 1.92) = 0.54, so the bounds become
        // 0.54 and 2.16 and the image appears 1080x540.
        float fit = Math.min(getWidth() / (float) drawable.getIntrinsicWidth(), getHeight() / (float) drawable.getIntrinsicHeight());
        minScale = fit;
        maxScale = fit * 4f;
        scale = fit;
        matrix.reset();
        matrix.postScale(fit, fit);
        // For that example, clampMatrix then centres vertically with dy = (1920 - 540) / 2 - 0 =
        // 690.
        clampMatrix();
        setImageMatrix(matrix);
    }

    /** Centres the image along a side where it is smaller than the view, else closes any gap. */
    public void clampMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // The intrinsic rectangle is mapped through the current matrix to get where the image sits
        // on screen.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float width = getWidth();
        float height = getHeight();
        float dx = 0f;
        float dy = 0f;
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        // Only a translation is added and the scale is left as it is; the change shows only after
        // setImageMatrix, as fitImage does.
        matrix.postTranslate(dx, dy);
    }
}
