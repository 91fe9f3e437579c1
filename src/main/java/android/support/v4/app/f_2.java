package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;

/** Permission and colour helpers of {@link ContextCompat} / {@link ActivityCompat} under the app's names. */
public final class f_2 {
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static int b(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    public static void d(int requestCode, Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
