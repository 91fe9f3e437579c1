/*
 * Result listener with two outcomes: onSuccess with a value or onError with a message text.
 */
package app.net;

public interface Callback {
    void onSuccess(Object result);
    void onError(String message);
}
