package app.actions;

import android.util.Log;
import android.view.VelocityTracker;

import com.lanvonia.oldchat.ui.ChatActivity;

import k0.o3;

/**
 * type 0 calls messageList.Y with the position before position; any other type starts a drag of
 * the emoji list item at position.
 */
public final class ChatItemRunnable implements Runnable {
    public final int type;
    public final ChatActivity activity;
    public final int position;

    public ChatItemRunnable(ChatActivity activity, int position, int type) {
        this.type = type;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                activity.messageList.Y(position - 1);
                break;
            default:
                o3 holder = activity.emojiList.D(position);
                if (holder != null) {
                    l0.f_2 helper = activity.emojiTouchHelper;
                    l0.e_2 callback = helper.m;
                    int swipeDirs = callback.b;
                    int dragDirs = callback.c;
                    // Movement flags: drag in the top byte, swipe in the middle, both in the idle byte
                    int flags = dragDirs << 16 | (swipeDirs << 8 | (swipeDirs | dragDirs));
                    int layoutDirection = y.r_2.f(helper.r);
                    // Resolve start/end directions to left/right for the layout direction
                    int relativeFlags = flags & 0x303030;
                    if (relativeFlags != 0) {
                        int absoluteFlags = flags & ~relativeFlags;
                        if (layoutDirection == 0) {
                            absoluteFlags |= relativeFlags >> 2;
                        } else {
                            int shifted = relativeFlags >> 1;
                            absoluteFlags |= ~0x303030 & shifted;
                            absoluteFlags |= (shifted & 0x303030) >> 2;
                        }
                        flags = absoluteFlags;
                    }
                    // A drag starts only if some drag direction survives in the top byte.
                    if ((flags & 0xff0000) != 0) {
                        if (holder.a.getParent() == helper.r) {
                            VelocityTracker velocityTracker = helper.t;
                            if (velocityTracker != null) {
                                velocityTracker.recycle();
                            }
                            // Any earlier tracker is recycled before a new one is obtained, so
                            // only one is held at a time.
                            helper.t = VelocityTracker.obtain();
                            helper.h = 0.0F;
                            helper.i = 0.0F;
                            helper.p(holder, 2);
                        } else {
                            Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
                        }
                    } else {
                        Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
                    }
                }
                break;
        }
    }
}
