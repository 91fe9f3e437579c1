/*
 * Stores a listener's int tag and its target object. Both are fixed at construction, and the class
 * declares only these two fields and the constructor.
 */
package app.actions;

import app.net.StateListener;

/**
 * Pairs an int tag with an untyped value. Readers cast value according to type.
 * Registered with WsManager.addListener: type 0 holds a ChatActivity and type 1 a
 * ChatListFragment, told of connection changes and incoming messages.
 */
public final class SocketListener implements StateListener {
   public final int type;
   public final Object value;

   public SocketListener(int type, Object value) {
      this.type = type;
      this.value = value;
   }
}
