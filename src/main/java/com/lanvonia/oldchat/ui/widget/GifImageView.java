/*
 * Decodes a file with android.graphics.Movie. If that gives an animation of positive size, a
 * GifDrawable is installed under a software layer; otherwise the file is decoded as a plain bitmap
 * and the layer type is reset. GifDrawable picks its frame from the uptime elapsed since its first
 * draw, taken modulo the duration, and scales the frame to its bounds. After each draw it calls
 * invalidateSelf while the duration is positive, which keeps a redraw loop going. setTag(null)
 * removes a playing GifDrawable.
 */
package com.lanvonia.oldchat.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * An ImageView that can also play an animated GIF file. The animation is its drawable, so any
 * other image set on the view (or a null tag) stops it.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Plays the GIF in file; a file that is no animation shows as a still image. */
    public void setGifFile(File file) {
        Movie movie = null;
        try {
            // A null file gives no movie and then a null bitmap, which clears the view.
            movie = file == null ? null : Movie.decodeFile(file.getAbsolutePath());
        } catch (RuntimeException | LinkageError e) {
            // Without a GIF decoder the file shows as a still image.
        }
        // A movie with zero width or height is shown as a still image; GifDrawable would otherwise
        // divide by that size when it scales.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            // Still images go back to no extra layer, undoing the software layer a previous GIF
            // set.
            setLayerType(LAYER_TYPE_NONE, null);
            setImageBitmap(file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath()));
            return;
        }
        // Frames of a Movie are drawn in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setImageDrawable(new GifDrawable(movie));
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Only an animation is cleared; a still bitmap stays when the tag is reset to null.
        if (tag == null && getDrawable() instanceof GifDrawable) {
            setImageDrawable(null);
        }
    }

    /** Draws the current frame of a Movie and asks for the next one while it is shown. */
    public static final class GifDrawable extends Drawable {
        public final Movie movie;
        /**
         * Zero means the drawable has not been drawn yet; the first draw stores its uptime here,
         * so playback starts from the first frame when the drawable first appears.
         */
        public long startTime;

        public GifDrawable(Movie movie) {
            this.movie = movie;
        }

        @Override
        public void draw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            if (startTime == 0L) {
                startTime = now;
            }
            int duration = movie.duration();
            // With a duration of 1000 ms, a draw 2500 ms after the first one shows time 500. A
            // duration of 0 always shows time 0.
            movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Width and height are scaled separately, so the frame is stretched to fill the
            // bounds: a 100x50 movie in 200x200 bounds scales by 2 horizontally and 4 vertically.
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Once the view drops this drawable its callback is gone and the loop stops.
            if (duration > 0) {
                // With a duration of 0 the drawable is drawn once and no loop starts.
                invalidateSelf();
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return movie.width();
        }

        @Override
        public int getIntrinsicHeight() {
            return movie.height();
        }

        /**
         * Alpha and colour filters are ignored, so they have no effect on the frames.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            // Reported as translucent whatever the frames contain.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
