/*
 * Wraps a Callback. Errors are forwarded unchanged, while success is forwarded with the text in
 * mode 7 and with null in every other mode. Progress reports are dropped.
 */
package app.net;

public final class ForwardingCallback implements Callback, ProgressCallback {
    public final Callback delegate;
    public final int mode;

    /**
     * A null delegate is tolerated only in modes 1, 2 and 6; every other mode calls it without a
     * check.
     */
    public ForwardingCallback(Callback delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public final void onProgress(int value) {
    }

    @Override
    public final void onSuccess(Object value) {
        // The success value must be a String or null; any other type fails the cast with
        // ClassCastException.
        forwardSuccess((String) value);
    }

    // Only mode 7 passes the text on; the other modes report success without a value.
    public final void forwardSuccess(String text) {
        // Example: in mode 7, onSuccess("abc") reaches the delegate as "abc"; in mode 3 it arrives
        // as null.
        switch (mode) {
            case 0: delegate.onSuccess(null); break;
            case 1:
                if (delegate != null) delegate.onSuccess(null);
                break;
            case 2:
                if (delegate != null) delegate.onSuccess(null);
                break;
            case 3: delegate.onSuccess(null); break;
            case 4: delegate.onSuccess(null); break;
            case 5: delegate.onSuccess(null); break;
            case 6:
                if (delegate != null) delegate.onSuccess(null);
                break;
            case 7: delegate.onSuccess(text); break;
            case 8: delegate.onSuccess(null); break;
            case 9: delegate.onSuccess(null); break;
            case 10: delegate.onSuccess(null); break;
            case 11: delegate.onSuccess(null); break;
            default: delegate.onSuccess(null); break;
        }
    }

    @Override
    public final void onError(String message) {
        // Every mode passes the message through as is; the modes differ only in whether a null
        // delegate is tolerated.
        switch (mode) {
            case 0: delegate.onError(message); break;
            case 1:
                if (delegate != null) delegate.onError(message);
                break;
            case 2:
                if (delegate != null) delegate.onError(message);
                break;
            case 3: delegate.onError(message); break;
            case 4: delegate.onError(message); break;
            case 5: delegate.onError(message); break;
            case 6:
                if (delegate != null) delegate.onError(message);
                break;
            case 7: delegate.onError(message); break;
            case 8: delegate.onError(message); break;
            case 9: delegate.onError(message); break;
            case 10: delegate.onError(message); break;
            case 11: delegate.onError(message); break;
            default: delegate.onError(message); break;
        }
    }
}
