package app.font.request;

import android.os.Handler;
import android.view.MenuItem;

import j0.MenuItemActionHost;

import java.util.concurrent.Callable;

/**
 * With kind 0 this runs a Callable on the current thread and posts its result to a Handler. Any
 * other kind closes a menu and may perform a menu item's action.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object task;
    public final Object target;
    public final Object menuHost;

    public DispatchRunnable(Object owner, Object task, Object target, Object menuHost, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.task = task;
        this.target = target;
        this.menuHost = menuHost;
    }

    @Override
    public final void run() {
        Object result = null;
        int kind = this.kind;
        Object target = this.target;
        Object task = this.task;
        switch (kind) {
            case 0:
                {
                    // Run the callable and hand its result (or null on failure) to the target handler
                    try {
                        // A thrown exception leaves result null, and the target handler still gets
                        // a ResultPoster.
                        result = ((Callable) task).call();
                    } catch (Exception ignored) {}
                    ((Handler) target).post(new q.ResultPoster(this, result, 1));
                    return;
                }
            default:
                {
                    // Close the open menu, then perform the item's action if it opens a submenu
                    j0.MenuHelper menuHelper = (j0.MenuHelper) task;
                    if (menuHelper != null) {
                        app.ui.ActionDispatcher dispatcher = (app.ui.ActionDispatcher) this.owner;
                        ((j0.ActionMenuState) dispatcher.target).closeImmediately = true;
                        // closeImmediately on the owner's target state is true only for the
                        // duration of this close call.
                        menuHelper.menu.close(false);
                        ((j0.ActionMenuState) dispatcher.target).closeImmediately = false;
                    }
                    MenuItem item = (MenuItem) target;
                    // A disabled item, or one without a submenu, gets no action, but the menu is
                    // still closed.
                    if (item.isEnabled() && item.hasSubMenu()) {
                        ((MenuItemActionHost) menuHost).performItemAction(item, null, 4);
                    }
                    return;
                }
        }
    }
}
