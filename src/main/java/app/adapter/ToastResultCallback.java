/*
 * Shows a short toast for a finished action: mode 0 reports whether adding an emoji succeeded, and
 * any other mode reports whether saving succeeded. The application context is used, so the toast
 * does not depend on the screen staying open.
 */
package app.adapter;

import android.content.Context;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;

public final class ToastResultCallback {
    public final int mode;
    public final Context context;
    public ToastResultCallback(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    public void showResultToast(boolean success) {
        switch (this.mode) {
            case 0:
                Toast.makeText(this.context.getApplicationContext(), success ? R.string.chat_emoji_add_success : R.string.chat_emoji_add_failed, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(this.context.getApplicationContext(), success ? R.string.message_save_done : R.string.message_save_failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
