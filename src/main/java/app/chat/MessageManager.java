package app.chat;

import android.content.Context;
import android.support.v4.app.q_2;

import java.util.ArrayList;
import java.util.HashMap;

public final class MessageManager {

    public static final Object lock = new Object();

    /**
     * 主线程 Handler
     */
    public final q_2 handler;

    public final HashMap pendingMessages = new HashMap();

    public final HashMap listeners = new HashMap();

    public final ArrayList history = new ArrayList();

    public final Context context;

    public static MessageManager instance;

    /**
     * Constructor.
     * @param context the Context object
     */
    public MessageManager(final Context context) {
        this.context = context;
        this.handler = new q_2(this, context.getMainLooper());
    }

    /**
     *
     * @param context the Context object
     * @return the MessageManager object
     */
    public static MessageManager getInstance(final Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageManager(context.getApplicationContext());
            }
            return instance;
        }
    }

}
