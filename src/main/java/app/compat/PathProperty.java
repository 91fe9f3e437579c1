package app.compat;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

/**
 * Property that moves a {@link PointF} property along a {@link Path} by the animated fraction.
 */
public final class PathProperty extends Property<Object, Float> {

    public final float[] position = new float[2];
    public final PointF tangent = new PointF();
    public final Property<Object, PointF> target;
    public final PathMeasure pathMeasure;
    public final float pathLength;
    public float fraction;

    public PathProperty(NamedPathTarget target, Path path) {
        super(Float.class, target.getName());

        this.target = target;
        pathMeasure = new PathMeasure(path, false);
        pathLength = pathMeasure.getLength();
    }

    @Override
    public Float get(Object t) {
        return fraction;
    }

    @Override
    public void set(Object object, Float value) {
        fraction = value;
        // Distance is fraction times length: length 200 and fraction 0.25 give 50. Only the
        // position is requested, and tangent holds it.
        pathMeasure.getPosTan(pathLength * fraction, position, null);
        tangent.x = position[0];
        tangent.y = position[1];
        // One PointF goes out on every call, so a target that keeps it sees it change.
        target.set(object, tangent);
    }
}
