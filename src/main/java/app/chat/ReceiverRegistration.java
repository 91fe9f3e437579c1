package app.chat;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import app.oldchat.callbacks.CallbackReceiver;

/**
 * Pairs a receiver with its filter, plus registered and dead state flags.
 */
public final class ReceiverRegistration {

    public final IntentFilter filter;

    public final BroadcastReceiver receiver;

    public boolean registered;

    public boolean dead;

    /**
     * Constructor.
     * @param receiver the CallbackReceiver object
     * @param filter the IntentFilter object
     */
    public ReceiverRegistration(final CallbackReceiver receiver, final IntentFilter filter) {
        this.filter = filter;
        this.receiver = receiver;
    }

    @Override
    public final String toString() {
        // Entries flagged dead get a " DEAD" suffix, so they can be told apart in logs.
        return new StringBuilder(128).append("Receiver{").append(this.receiver)
                .append(" filter=").append(this.filter)
                .append(this.dead ? " DEAD" : "").append("}").toString();
    }

}
