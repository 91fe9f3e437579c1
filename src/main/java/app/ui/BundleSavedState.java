package app.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.compat.ParcelState;

/** Saved state that carries an extra Bundle. */
public final class BundleSavedState extends ParcelState {
	/**
	 * Extra state carried alongside superState; it stays null unless set.
	 */
	public Bundle bundle;

	public static final Creator<BundleSavedState> CREATOR = new StateCreator(1);

	public BundleSavedState(Parcel in, ClassLoader loader) {
		super(in, loader);
		bundle = in.readBundle(loader);
	}

	/**
	 * The write order, superState then bundle, must match the order the parcel constructor reads
	 * them back.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(superState, flags);
		out.writeBundle(bundle);
	}

	public BundleSavedState(Parcelable superState) {
		super(superState);
	}
}
