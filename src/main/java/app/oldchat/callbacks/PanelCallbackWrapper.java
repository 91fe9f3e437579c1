package app.oldchat.callbacks;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.Window;

public final class PanelCallbackWrapper extends i0.m_2 {
    public final ToolbarHost delegate;

    public PanelCallbackWrapper(ToolbarHost delegate, WindowCallbackHost callback) {
        super(callback);
        this.delegate = delegate;
    }

    @Override
    public final View onCreatePanelView(int featureId) {
        // The options panel gets an empty placeholder view built from the toolbar's context. Other
        // panels use the superclass.
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            Context ctx = delegate.toolbar.getContext();
            return new View(ctx);
        }
        return super.onCreatePanelView(featureId);
    }

    @Override
    public final boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean result = super.onPreparePanel(featureId, view, menu);
        // Only after the superclass reports success, both prepared flags are set, once.
        if (result && !delegate.menuPrepared) {
            delegate.toolbar.menuPrepared = true;
            delegate.menuPrepared = true;
        }
        return result;
    }
}
