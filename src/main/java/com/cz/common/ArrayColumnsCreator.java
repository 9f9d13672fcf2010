/*
 * Rebuilds ArrayColumns through its Parcel constructor and allocates typed arrays for
 * ArrayColumns.CREATOR.
 */
package com.cz.common;

import android.os.Parcel;
import android.os.Parcelable;

final class ArrayColumnsCreator implements Parcelable.Creator<ArrayColumns>{

	@Override
	public ArrayColumns createFromParcel(Parcel source) {
		return new ArrayColumns(source);
	}

	@Override
	public ArrayColumns[] newArray(int size) {
		return new ArrayColumns[size];
	}

}
