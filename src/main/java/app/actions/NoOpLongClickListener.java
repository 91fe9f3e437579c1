/*
 * Lets a view have a long-click listener while every long press is still passed on as unhandled.
 */
package app.actions;

/**
 * 无操作的长按监听（返回 false，事件不被消费）。
 */
public final class NoOpLongClickListener implements android.view.View.OnLongClickListener {
    @Override
    public final boolean onLongClick(android.view.View view) {
        return false;
    }
}
