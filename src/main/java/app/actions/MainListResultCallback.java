package app.actions;

import com.lanvonia.oldchat.ui.MainActivity;

import app.net.Callback;

import java.util.List;

/**
 * Type 0 sets newContactCount, and any other type sets pendingContactCount, both from the list
 * size.
 */
public final class MainListResultCallback implements Callback {
    public final int type;
    public final MainActivity activity;

    public MainListResultCallback(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (this.type) {
            case 0 -> applyList((List) result);
            default -> applyList((List) result);
        }
    }

    public final void applyList(List list) {
        switch (this.type) {
            case 0 -> {
                MainActivity mainActivity2 = this.activity;
                // A null list counts as 0.
                mainActivity2.newContactCount = list != null ? list.size() : 0;
                mainActivity2.updateBadges();
            }
            default -> {
                MainActivity mainActivity3 = this.activity;
                mainActivity3.pendingContactCount = list != null ? list.size() : 0;
                mainActivity3.updateBadges();
            }
        }
    }

    @Override
    public final void onError(String error) {
        switch (this.type) {
            case 0 -> {
                MainActivity mainActivity4 = this.activity;
                // An error resets the count to 0 rather than keeping the previous value.
                mainActivity4.newContactCount = 0;
                mainActivity4.updateBadges();
            }
            default -> {
                MainActivity mainActivity5 = this.activity;
                mainActivity5.pendingContactCount = 0;
                mainActivity5.updateBadges();
            }
        }
    }
}
