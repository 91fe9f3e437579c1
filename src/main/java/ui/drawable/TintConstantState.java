package ui.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * 保存着色信息的 Drawable 常量状态基类
 */
public abstract class TintConstantState extends Drawable.ConstantState {
    public int baseChangingConfigs;
    public Drawable.ConstantState wrappedState;
    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = TintDrawable.DEFAULT_TINT_MODE;

    /**
     * A null source leaves the defaults: no tint list and the default tint mode. Copies share the
     * wrapped state and tint list by reference.
     */
    public TintConstantState(TintConstantState other) {
        if (other != null) {
            baseChangingConfigs = other.baseChangingConfigs;
            wrappedState = other.wrappedState;
            tintList = other.tintList;
            tintMode = other.tintMode;
        }
    }

    @Override
    public abstract Drawable newDrawable(Resources res);

    @Override
    public final Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public final int getChangingConfigurations() {
        // Combines own and wrapped config bits; e.g. 0x1 | 0x4 gives 0x5.
        return baseChangingConfigs | (wrappedState != null ? wrappedState.getChangingConfigurations() : 0);
    }

}
