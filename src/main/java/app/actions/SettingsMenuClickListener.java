/*
 * Click listener for the settings menu, where the item index chosen at construction picks what a
 * tap does. Items 0, 1, 2, 4 and 5 open the notify, privacy, account, tools and feedback screens,
 * and any other index opens storage. Item 3 opens a single-choice dialog of six theme colours with
 * the stored colour preselected. The choice itself is handled by ActionDialogClickListener in mode
 * 2.
 */
package app.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.font.request.DialogWrapper;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.SettingsAccountActivity;
import com.lanvonia.oldchat.ui.SettingsActivity;
import com.lanvonia.oldchat.ui.SettingsFeedbackActivity;
import com.lanvonia.oldchat.ui.SettingsNotifyActivity;
import com.lanvonia.oldchat.ui.SettingsPrivacyActivity;
import com.lanvonia.oldchat.ui.SettingsStorageActivity;
import com.lanvonia.oldchat.ui.SettingsToolsActivity;

public final class SettingsMenuClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    /**
     * item is fixed per view, so each menu row gets its own instance.
     */
    public final int item;

    public SettingsMenuClickListener(SettingsActivity activity, int item) {
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (this.item) {
            case 0: {
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsNotifyActivity.class));
                return;
            }
            case 1: {
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsPrivacyActivity.class));
                return;
            }
            case 2: {
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsAccountActivity.class));
                return;
            }
            case 3: {
                Context context = this.activity;
                // The six names must stay in the same order as SettingsActivity.themeColors, since
                // a list position is both the name and the colour index.
                String[] names = new String[]{context.getString(R.string.theme_color_green), context.getString(R.string.theme_color_blue), context.getString(R.string.theme_color_orange), context.getString(R.string.theme_color_red), context.getString(R.string.theme_color_teal), context.getString(R.string.theme_color_brown)};
                int defaultColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary);
                // Private preferences; when nothing is stored yet, the colour from
                // R.color.colorPrimary counts as current.
                int current = context.getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).getInt("theme_color", defaultColor);
                int checked = -1;
                int i = 0;
                // Finds the index whose colour equals the stored one; for example, if
                // themeColors[2] matches, orange is preselected.
                while (true) {
                    if (i >= 6) break;
                    if (SettingsActivity.themeColors[i] == current) {
                        checked = i + 1 - 1;
                        break;
                    }
                    i++;
                }
                DialogWrapper builder = new DialogWrapper(context);
                builder.setTitle(R.string.settings_theme_color_title);
                // Selection is handled by ActionDialogClickListener in mode 2; this dialog only offers
                // the choice.
                ActionDialogClickListener listener = new ActionDialogClickListener(2, context);
                // A checked value of -1, when the stored colour is none of the six, shows the list
                // with nothing preselected.
                builder.setSingleChoiceItems(names, checked, listener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
            case 4: {
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsToolsActivity.class));
                return;
            }
            case 5: {
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsFeedbackActivity.class));
                return;
            }
            default: {
                // Any index other than 0 to 5 opens the storage settings screen.
                Context context = this.activity;
                context.startActivity(new Intent(context, SettingsStorageActivity.class));
                return;
            }
        }
    }
}
