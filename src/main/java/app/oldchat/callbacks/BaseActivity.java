package app.oldchat.callbacks;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** Base of the app's activities: the toolbar and action-bar calls under the names they use. */
public class BaseActivity extends AppCompatActivity {
    public final void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** The action bar set by {@link #setToolbar}, or null when there is none. */
    public final Bar getBar() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar == null ? null : new Bar(actionBar);
    }

    public final Bar getToolbarActionBar() {
        return getBar();
    }

    public final Bar getActionBarHelper() {
        return getBar();
    }

    public static final class Bar {
        public final ActionBar actionBar;

        Bar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public final void setHomeAsUpEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        public final void setHomeEnabled(boolean enabled) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }

        public final void setTitleRes(int resId) {
            actionBar.setTitle(resId);
        }

        public final void setTitleResource(int resId) {
            actionBar.setTitle(resId);
        }

        public final void setTitle(CharSequence title) {
            actionBar.setTitle(title);
        }
    }
}
