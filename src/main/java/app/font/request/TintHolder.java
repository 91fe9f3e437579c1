/*
 * Packs two unrelated roles into one set of untyped fields, told apart by mode: a font request
 * description (mode 0) and a per-image upload callback for MomentComposeActivity (mode 2). Each
 * constructor fills the shared Object fields with different meanings, and each method casts them
 * back, so a method only works for the role whose constructor filled them. In the upload role,
 * onSuccess records the URL and asks the activity to upload the next image, chaining uploads one
 * after another. onError stops that chain by dismissing the progress dialog.
 */
package app.font.request;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.MomentComposeActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Objects;

import app.chat.model.UserProfile;
import app.net.Callback;

public final class TintHolder implements Callback {

    // mode: 2 = uploadImageAt callback
    // mode: 1 = view background tint
    // mode: 0 = font request

    public final int mode;
    public final Object target;
    public final Object tintSource;
    public Object internalTint;
    public Object backgroundTint;
    public Object supportTint;
    public int resId;

    public TintHolder(String providerAuthority, String providerPackage, String query,
                List certificates) {
        mode = 0;
        target = providerAuthority;
        tintSource = providerPackage;
        internalTint = query;
        // Fails fast with NullPointerException on null certificates; toString later walks this as
        // a list of lists of byte arrays.
        this.supportTint = Objects.requireNonNull(certificates);
        resId = 0;
        // Joins authority, package and query with dashes, e.g. "a", "b", "q" gives "a-b-q".
        backgroundTint = new StringBuilder(providerAuthority).append("-").append(providerPackage).append("-").append((String) internalTint).toString();
    }

    public TintHolder(int index, ProgressDialog dialog, UserProfile userProfile,
               MomentComposeActivity momentComposeActivity, String filePath,
               List doneUrls) {
        mode = 2;
        backgroundTint = momentComposeActivity;
        supportTint = doneUrls;
        tintSource = dialog;
        internalTint = userProfile;
        target = filePath;
        // Index of the image this callback answers for; onSuccess passes resId + 1, so index 2
        // leads to an upload call for 3.
        resId = index;
    }

    @Override
    public final void onSuccess(Object url) {
        // Null or blank URLs are not recorded, but the next upload is still requested either way.
        if (url != null && ((String) url).trim().length() > 0) {
            ((List) supportTint).add((String) url);
        }
        ((MomentComposeActivity) backgroundTint).uploadImageAt((ProgressDialog) tintSource, (UserProfile) internalTint, (String) target, resId + 1, (List) supportTint);
    }

    @Override
    public final void onError(String error) {
        ((ProgressDialog) tintSource).dismiss();
        // Shown after dismissing the dialog, using the activity as Context.
        Toast.makeText((MomentComposeActivity) backgroundTint, R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final String toString() {
        if (mode == 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FontRequest {mProviderAuthority: " + ((String) target) + ", mProviderPackage: " + ((String) tintSource) + ", mQuery: " + ((String) internalTint) + ", mCertificates:");
            // Each certificate entry is itself a list; each byte array in it is Base64-encoded and
            // quoted, and Base64.DEFAULT ends each encoding with a line break.
            for (int i = 0; i < ((List) supportTint).size(); i++) {
                stringBuilder.append(" [");
                List list = (List) ((List) supportTint).get(i);
                for (int j = 0; j < list.size(); j++) {
                    stringBuilder.append(" \"");
                    stringBuilder.append(Base64.encodeToString((byte[]) list.get(j), Base64.DEFAULT));
                    stringBuilder.append("\"");
                }
                stringBuilder.append(" ]");
            }
            stringBuilder.append("}");
            // Appended directly after the closing brace with no separator.
            stringBuilder.append("mCertificatesArray: " + resId);
            return stringBuilder.toString();
        }
        // Other modes fall back to Object's default text.
        return super.toString();
    }
}
