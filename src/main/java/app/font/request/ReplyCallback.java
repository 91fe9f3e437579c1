package app.font.request;

import android.os.Handler;

import app.widget.ReplyTarget;

public final class ReplyCallback implements ResultCallback {
    public final ReplyTarget receiver;
    public final Handler handler;

    public ReplyCallback(ReplyTarget replyTarget) {
        this.receiver = replyTarget;
        // The handler is always null here, so null is what gets passed to every reply.
        this.handler = null;
    }

    @Override
    public final void onResult(Object object) {
        FontResult result = (FontResult)object;
        // A missing result is reported as error code 1. Code 0 means success, and any other code
        // is passed through unchanged.
        if (result == null) {
            receiver.sendError(1, handler);
            return;
        }
        int resultCode = result.resultCode;
        if (resultCode == 0) {
            receiver.sendSuccess(result.typeface, handler);
        } else {
            receiver.sendError(resultCode, handler);
        }
    }
}
