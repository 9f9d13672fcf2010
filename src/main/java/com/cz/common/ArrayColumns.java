/*
 * Wraps a non-null String array so it can travel in a Parcel, for example as
 * HostInfo.otherColumns. writeToParcel writes the length and then the array, and the Parcel
 * constructor reads them back in that order.
 */
package com.cz.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ArrayColumns implements Parcelable {
	private final String[] items;
	public ArrayColumns(String[] items) {
		if (items == null) {
			throw new IllegalArgumentException("items for PickerColumn cannot be null");
		}
		this.items = items;
	}
    public static Parcelable.Creator CREATOR = new ArrayColumnsCreator();
 
    public ArrayColumns(Parcel in) {
    	// The length is read first so the array can be sized before readStringArray fills it.
    	items = new String[in.readInt()];
    	in.readStringArray(items);
    }
 
    @Override
    public int describeContents() {
        return 0;
    }
    
    public String[] getItems() {
    	return items;
    }
    
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.length);
        dest.writeStringArray(items);
	}
	
	/**
	 * Items {"a","b"} give "a\nb\n", and an empty array gives an empty string.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			sb.append(s);
			sb.append("\n");
		}
		return sb.toString();
	}
}
