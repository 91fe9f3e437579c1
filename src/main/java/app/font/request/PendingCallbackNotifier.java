package app.font.request;

import java.util.ArrayList;

public final class PendingCallbackNotifier implements ResultCallback {
    public final String familyKey;

    public PendingCallbackNotifier(String familyKey) {
        this.familyKey = familyKey;
    }

    @Override
    public final void onResult (Object object) {
        FontResult result = (FontResult)object;
        ArrayList callbacks;
        // The waiting list is removed under the lock, but callbacks run outside it. A later
        // request for the same key therefore starts a new list, and a second notification for this
        // key returns without doing anything.
        synchronized (FontProvider.requestLock) {
            callbacks = (ArrayList) FontProvider.pendingRequests.get(familyKey);
            if (callbacks == null) {
                return;
            }
            FontProvider.pendingRequests.remove(familyKey);
        }
        for (int i = 0; i < callbacks.size(); ++i) {
            ((ResultCallback) callbacks.get(i)).onResult(result);
        }
    }
}
