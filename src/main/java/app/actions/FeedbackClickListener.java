/*
 * Sends a click on the feedback settings screen to one of two report screens, chosen by the mode
 * fixed at construction. Each click starts a new activity from the stored settings activity.
 */
package app.actions;

import android.content.Intent;
import android.view.View;

import com.lanvonia.oldchat.ui.BugReportActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;
import com.lanvonia.oldchat.ui.SettingsFeedbackActivity;

public final class FeedbackClickListener implements View.OnClickListener {
   // 0 opens the bug report screen, any other value the user report screen
   public final int mode;
   public final SettingsFeedbackActivity activity;

   @Override
   public final void onClick(View view) {
      // Only mode 0 is matched, so every other value, negative ones included, opens the user
      // report screen.
      switch(this.mode) {
      case 0:
         this.activity.startActivity(new Intent(this.activity, BugReportActivity.class));
         return;
      default:
         this.activity.startActivity(new Intent(this.activity, ReportUserActivity.class));
      }
   }

   public FeedbackClickListener(SettingsFeedbackActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }
}
