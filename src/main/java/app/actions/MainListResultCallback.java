/*
 * Updates the main screen's contact badges from a list result: type 0 stores the list size in
 * newContactCount, and any other type stores it in pendingContactCount, with null counted as 0. An
 * error sets the same count to 0, and every path ends with updateBadges so the badge shows the new
 * value.
 */
package app.actions;

import com.lanvonia.oldchat.ui.MainActivity;

import app.net.Callback;

import java.util.List;

public final class MainListResultCallback implements Callback {
    public final int type;
    public final MainActivity activity;

    public MainListResultCallback(MainActivity mainActivity, int type) {
        this.type = type;
        this.activity = mainActivity;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.type) {
            // Both branches call applyList, which picks the field to update by type.
            case 0 -> applyList((List) result);
            default -> applyList((List) result);
        }
    }

    public final void applyList(List list) {
        switch (this.type) {
            case 0 -> {
                MainActivity mainActivity = this.activity;
                // A list of 3 items sets newContactCount to 3; a null list sets it to 0.
                mainActivity.newContactCount = list != null ? list.size() : 0;
                mainActivity.updateBadges();
            }
            default -> {
                MainActivity mainActivity = this.activity;
                mainActivity.pendingContactCount = list != null ? list.size() : 0;
                mainActivity.updateBadges();
            }
        }
    }

    @Override
    public final void onError(String error) {
        switch (this.type) {
            case 0 -> {
                MainActivity mainActivity = this.activity;
                mainActivity.newContactCount = 0;
                mainActivity.updateBadges();
            }
            default -> {
                MainActivity mainActivity = this.activity;
                mainActivity.pendingContactCount = 0;
                mainActivity.updateBadges();
            }
        }
    }
}
