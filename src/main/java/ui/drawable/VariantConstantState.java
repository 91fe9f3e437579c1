package ui.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * 按 variant 创建对应 Drawable 的常量状态
 */
public final class VariantConstantState extends TintConstantState {

    public final int variant;

    public VariantConstantState(TintConstantState other, int variant) {
        super(other);
        this.variant = variant;
    }

    @Override
    public final Drawable newDrawable(Resources res) {
        // Only variant 0 yields a TintDrawable; every other value, negatives included, gets a
        // FallbackDrawable.
        switch (variant) {
            case 0:
                return new TintDrawable(this, res);
            default:
                return new FallbackDrawable(this, res);
        }
    }

}
