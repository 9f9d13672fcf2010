/*
 * Mutable host record that can be parcelled: id, content Uri, host, phone, the oPwd and sPwd
 * strings, and an ArrayColumns.
 */
package com.cz.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class HostInfo implements Parcelable {
	public int id;
	public Uri uri;
	public String host;
	public String phone;
	public String oPwd;
	public String sPwd;
	public ArrayColumns otherColumns;
	
    /**
     * Rebuilding depends on HostInfoCreator reading the fields in the order writeToParcel writes
     * them.
     */
    public static Parcelable.Creator CREATOR = new HostInfoCreator();
 
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeParcelable(uri, 0);
		dest.writeString(host);
		dest.writeString(phone);
		dest.writeString(oPwd);
		dest.writeString(sPwd);
		dest.writeParcelable(otherColumns, 0);
	}

}
