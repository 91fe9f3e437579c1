/*
 * Saves notification switches to the private "oldchat_settings" preferences as they are toggled.
 * Mode 0 writes notify_enabled and every other mode writes notify_sound. Mode 0 also enables the
 * sound switch only while notifications are on. When notifications are turned on, it asks for the
 * notification permission if it is missing.
 */
package app.actions;

import android.content.pm.PackageManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.CompoundButton;

import com.lanvonia.oldchat.ui.SettingsNotifyActivity;

public final class SettingsNotifyListener implements CompoundButton.OnCheckedChangeListener {
   public final int mode;
   public final SettingsNotifyActivity activity;

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch(this.mode) {
      case 0:
         // apply() writes asynchronously, so the stored value changes without blocking the click
         // handler.
         this.activity.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).edit().putBoolean("notify_enabled", checked).apply();
         this.activity.soundSwitch.setEnabled(checked);
         // from API 33 on, posting notifications needs a runtime permission
         if(checked && Build.VERSION.SDK_INT >= 33
               && ContextCompat.checkSelfPermission(this.activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // The outcome reaches the activity's permission result callback under request code
            // 5001. The preference stays stored as on whether or not the user grants it.
            ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 5001);
         }

         return;
      default:
         this.activity.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).edit().putBoolean("notify_sound", checked).apply();
      }
   }

   public SettingsNotifyListener(SettingsNotifyActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }
}
