package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** The app's fragment base: maps the short member names its fragments use onto {@link Fragment}. */
public class p_2 extends Fragment {
    /** Set by the subclasses' hooks; the real flag is set by the super calls of the bridges below. */
    public boolean I;

    public final Context h() {
        return getContext();
    }

    public final FragmentActivity d() {
        return getActivity();
    }

    public final Context u() {
        return requireActivity();
    }

    public final boolean m() {
        return isAdded();
    }

    public final String i(int resId) {
        return getString(resId);
    }

    public final String j(int resId, Object... formatArgs) {
        return getString(resId, formatArgs);
    }

    public final void z(Intent intent) {
        startActivity(intent);
    }

    public final void A(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public View o(LayoutInflater inflater, ViewGroup container) {
        return null;
    }

    public void n(int requestCode, int resultCode, Intent data) {
    }

    public void p() {
    }

    public void q() {
    }

    public void r() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return o(inflater, container);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        n(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        p();
    }

    @Override
    public void onPause() {
        super.onPause();
        q();
    }

    @Override
    public void onResume() {
        super.onResume();
        r();
    }
}
