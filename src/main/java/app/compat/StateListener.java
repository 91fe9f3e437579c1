package app.compat;

/**
 * Receives update values and start, end and cancel events.
 */
public interface StateListener {

    void onUpdate(final AnimationValue update);

    void onStart();

    void onEnd();

    void onCancel();
}
