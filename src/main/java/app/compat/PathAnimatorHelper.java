package app.compat;

import android.animation.ObjectAnimator;
import android.content.res.TypedArray;
import android.graphics.Path;

/**
 * Helper functions for Path based object animations.
 */
public abstract class PathAnimatorHelper {
    public static ObjectAnimator ofPath(Object target, NamedPathTarget property, Path path) {
        // With a null converter the path's PointF values go to the property unchanged.
        return ObjectAnimator.ofObject(target, property, null, path);
    }

    public static int firstType(TypedArray keyframe) {
        return keyframe.getType(0);
    }
}
