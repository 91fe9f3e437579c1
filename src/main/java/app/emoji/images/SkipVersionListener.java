package app.emoji.images;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import app.chat.model.UpdateInfo;

public final class SkipVersionListener implements DialogInterface.OnCancelListener {
    public final UpdateInfo info;
    public final CheckBox skipCheckBox;
    public final SharedPreferences preferences;

    public SkipVersionListener(UpdateInfo info, CheckBox skipCheckBox, SharedPreferences preferences) {
        this.info = info;
        this.skipCheckBox = skipCheckBox;
        this.preferences = preferences;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The value is stored only when info is not forced and the box is checked. info.versionCode
        // is saved under "skip_version".
        if (!info.force && skipCheckBox.isChecked()) {
            preferences.edit().putInt("skip_version", info.versionCode).apply();
        }
    }
}
