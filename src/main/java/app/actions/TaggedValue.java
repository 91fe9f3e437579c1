package app.actions;

import app.net.StateListener;

/**
 * Pairs an int tag with an untyped value. Readers cast value according to type.
 */
public final class TaggedValue implements StateListener {
   public final int type;
   public final Object value;

   public TaggedValue(int type, Object value) {
      this.type = type;
      this.value = value;
   }
}
