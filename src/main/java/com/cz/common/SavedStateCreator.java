/*
 * Rebuilds SavedState through its Parcel constructor and allocates typed arrays for
 * SavedState.CREATOR.
 */
package com.cz.common;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator<SavedState>{

	@Override
	public SavedState createFromParcel(Parcel source) {
		return new SavedState(source);
	}

	@Override
	public SavedState[] newArray(int size) {
		return new SavedState[size];
	}
}
