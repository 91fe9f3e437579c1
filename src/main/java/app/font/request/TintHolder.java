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
import app.res.Styleable;
import app.view.TintableBackgroundView;
import app.view.ViewUtils;
import app.widget.DrawableManager;
import app.widget.TintInfo;
import app.widget.TintModeParser;
import app.widget.TintTypedArray;

/**
 * One class serves three roles chosen by the constructor. The untyped fields hold different types
 * in each mode, so each method only works on an instance built for its mode; otherwise its casts
 * throw.
 */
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

    /**
     * Mode 1. A resId of -1 means no background tint resource has been read yet.
     */
    public TintHolder(View view) {
        mode = 1;
        resId = -1;
        target = view;
        tintSource = DrawableManager.get();
    }


    public TintHolder(String providerAuthority, String providerPackage, String query,
                List certificates) {
        mode = 0;
        target = providerAuthority;
        tintSource = providerPackage;
        internalTint = query;
        // A null certificate list throws at once. In toString it is read as a list of lists of
        // byte arrays.
        this.supportTint = (List) Objects.requireNonNull(certificates);
        resId = 0;
        // This builds an id of the form authority-package-query. For example, "p", "q" and "r"
        // give "p-q-r".
        backgroundTint = new StringBuilder(providerAuthority).append("-").append(providerPackage).append("-").append((String) internalTint).toString();
    }

    /**
     * Mode 2 is one step of an upload chain. resId is the index of the current image, and
     * supportTint collects the URLs finished so far.
     */
    public TintHolder(int i, ProgressDialog pd, UserProfile userProfile,
               MomentComposeActivity momentComposeActivity, String filePath,
               List doneUrls) {
        mode = 2;
        backgroundTint = momentComposeActivity;
        supportTint = doneUrls;
        tintSource = pd;
        internalTint = userProfile;
        target = filePath;
        resId = i;
    }

    @Override
    public final void onSuccess(Object o) {
        // Null or blank results are not added, but the chain still moves on to resId + 1. One
        // empty reply therefore skips that image instead of stopping the upload.
        if (o != null && ((String) o).trim().length() > 0) {
            ((List) supportTint).add((String) o);
        }
        ((MomentComposeActivity) backgroundTint).uploadImageAt((ProgressDialog) tintSource, (UserProfile) internalTint, (String) target, resId + 1, (List) supportTint);
    }

    @Override
    public final void onError(String str) {
        ((ProgressDialog) tintSource).dismiss();
        Toast.makeText((MomentComposeActivity) backgroundTint, R.string.error_network, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final String toString() {
        // Only mode 0 has this readable form. Each certificate is Base64-encoded with flag 0
        // (DEFAULT), which ends each string with a line break.
        if (mode == 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("FontRequest {mProviderAuthority: " + ((String) target) + ", mProviderPackage: " + ((String) tintSource) + ", mQuery: " + ((String) internalTint) + ", mCertificates:");
            for (int i = 0; i < ((List) supportTint).size(); i++) {
                stringBuilder.append(" [");
                List list = (List) ((List) supportTint).get(i);
                for (int i2 = 0; i2 < list.size(); i2++) {
                    stringBuilder.append(" \"");
                    stringBuilder.append(Base64.encodeToString((byte[]) list.get(i2), 0));
                    stringBuilder.append("\"");
                }
                stringBuilder.append(" ]");
            }
            stringBuilder.append("}");
            stringBuilder.append("mCertificatesArray: " + resId);
            return stringBuilder.toString();
        }
        return super.toString();
    }

    /**
     * This reads background attributes by index: 0 is a tint resource, 1 a tint list and 2 a tint
     * mode. The typed array is recycled in finally even if a read throws.
     */
    public final void loadFromAttributes(AttributeSet attributeSet, int i) {

        TintTypedArray a = TintTypedArray.obtainStyled(((View) target).getContext(), attributeSet, Styleable.BACKGROUND_ATTRS, i);
        try {
            if (a.hasValue(0)) {
                // resId is kept even when no tint list resolves from it.
                resId = a.getResourceId(0, -1);
                ColorStateList inflateTintList = ((DrawableManager) tintSource).getTintList(((View) target).getContext(), resId);
                if (inflateTintList != null) {
                    setInternalTintList(inflateTintList);
                }
            }
            if (a.hasValue(1)) {
                View view = (View) target;
                ColorStateList colorStateList = a.getColorStateList(1);
                Field field = ViewUtils.tintField;
                // API 21 and up use the platform background tint. Older versions only support
                // views implementing TintableBackgroundView, and other views are left untinted.
                if (VERSION.SDK_INT >= 21) {
                    view.setBackgroundTintList(colorStateList);
                    // On exactly API 21, the background is set again after its state is synced
                    // whenever a tint list or mode is present. This makes the drawable show the
                    // new tint.
                    if (VERSION.SDK_INT == 21) {
                        boolean z;
                        Drawable background = view.getBackground();
                        if (view.getBackgroundTintList() == null && view.getBackgroundTintMode() == null) {
                            z = false;
                        } else {
                            z = true;
                        }
                        if (background != null && z) {
                            if (background.isStateful()) {
                                background.setState(view.getDrawableState());
                            }
                            view.setBackground(background);
                        }
                    }
                } else if (view instanceof TintableBackgroundView) {
                    ((TintableBackgroundView) view).setSupportBackgroundTintList(colorStateList);
                }
            }
            if (a.hasValue(2)) {
                View view = (View) target;
                Mode parseTintMode = TintModeParser.parseTintMode(a.getInt(2, -1), null);
                Field field = ViewUtils.tintField;
                if (VERSION.SDK_INT >= 21) {
                    view.setBackgroundTintMode(parseTintMode);
                    if (VERSION.SDK_INT == 21) {
                        boolean z;
                        Drawable background = view.getBackground();
                        if (view.getBackgroundTintList() != null) {
                            z = true;
                        } else {
                            z = view.getBackgroundTintMode() != null;
                        }
                        if (background != null && z) {
                            if (background.isStateful()) {
                                background.setState(view.getDrawableState());
                            }
                            view.setBackground(background);
                        }
                    }
                } else if (view instanceof TintableBackgroundView) {
                    ((TintableBackgroundView) view).setSupportBackgroundTintMode(parseTintMode);
                }
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * A null list drops the internal TintInfo entirely. A non-null list reuses the existing
     * TintInfo if there is one.
     */
    public final void setInternalTintList(ColorStateList colorStateList) {
        if (colorStateList != null) {
            if (internalTint == null) {
                internalTint = new TintInfo();
            }
            TintInfo tintInfo = (TintInfo) internalTint;
            tintInfo.tintList = colorStateList;
            tintInfo.hasTintList = true;
        } else {
            internalTint = null;
        }
        applyTint();
    }

    public final void resetTint() {
        resId = -1;
        setInternalTintList(null);
        applyTint();
    }

    public final void setTintResId(int tintResId) {
        resId = tintResId;
        // Without a DrawableManager the internal tint is cleared, whatever tintResId is.
        setInternalTintList(tintSource != null ? (((DrawableManager) tintSource).getTintList(((View) target).getContext(), tintResId)) : null);
        applyTint();
    }

    // Tries the tint set on the view itself first, then the explicit tint, then the internal one
    public final void applyTint() {
        View view = (View) target;
        Drawable background = view.getBackground();
        if (background != null) {
            boolean z = true;
            // The view-tint pass always runs on API 21. Above 21 it runs only when an internal
            // tint exists, and below 21 it never runs.
            if (VERSION.SDK_INT > 21 ? internalTint == null : VERSION.SDK_INT != 21) {
                z = false;
            }
            if (z) {
                boolean z2;
                if (supportTint == null) {
                    supportTint = new TintInfo();
                }
                // supportTint is scratch space, reset on every call so a list or mode from an
                // earlier call is never applied again.
                TintInfo tintInfo = (TintInfo) supportTint;
                tintInfo.tintList = null;
                tintInfo.hasTintList = false;
                tintInfo.tintMode = null;
                tintInfo.hasTintMode = false;
                Field field = ViewUtils.tintField;
                ColorStateList backgroundTintList = VERSION.SDK_INT >= 21 ? view.getBackgroundTintList() : view instanceof TintableBackgroundView ? ((TintableBackgroundView) view).getSupportBackgroundTintList() : null;
                if (backgroundTintList != null) {
                    tintInfo.hasTintList = true;
                    tintInfo.tintList = backgroundTintList;
                }
                Mode backgroundTintMode = VERSION.SDK_INT >= 21 ? view.getBackgroundTintMode() : view instanceof TintableBackgroundView ? ((TintableBackgroundView) view).getSupportBackgroundTintMode() : null;
                if (backgroundTintMode != null) {
                    tintInfo.hasTintMode = true;
                    tintInfo.tintMode = backgroundTintMode;
                }
                if (tintInfo.hasTintList || tintInfo.hasTintMode) {
                    DrawableManager.applyTintToDrawable(background, tintInfo, view.getDrawableState());
                    z2 = true;
                } else {
                    z2 = false;
                }
                // A tint set on the view itself wins, and the other tints are skipped.
                if (z2) {
                    return;
                }
            }
            // The explicit tint from setTintList or setTintMode takes precedence over the
            // resource-derived internal tint.
            if (backgroundTint != null) {
                DrawableManager.applyTintToDrawable(background, (TintInfo) backgroundTint, view.getDrawableState());
            } else if (internalTint != null) {
                DrawableManager.applyTintToDrawable(background, (TintInfo) internalTint, view.getDrawableState());
            }
        }
    }

    /**
     * hasTintList becomes true even for a null list, so an explicit null still takes precedence
     * over the internal tint in applyTint.
     */
    public final void setTintList(ColorStateList colorStateList) {
        if (backgroundTint == null) {
            backgroundTint = new TintInfo();
        }
        TintInfo tintInfo = (TintInfo) backgroundTint;
        tintInfo.tintList = colorStateList;
        tintInfo.hasTintList = true;
        applyTint();
    }

    public final ColorStateList getBackgroundTintList() {
        // This returns only the explicit tint, never the internal one.
        return backgroundTint != null ? (ColorStateList) ((TintInfo) backgroundTint).tintList : null;
    }

    public final void setTintMode(Mode tintMode) {
        if (backgroundTint == null) {
            backgroundTint = new TintInfo();
        }
        TintInfo tintInfo = (TintInfo) backgroundTint;
        tintInfo.tintMode = tintMode;
        tintInfo.hasTintMode = true;
        applyTint();
    }

    public final Mode getBackgroundTintMode() {
        return backgroundTint != null ? (Mode) ((TintInfo) backgroundTint).tintMode : null;
    }
}
