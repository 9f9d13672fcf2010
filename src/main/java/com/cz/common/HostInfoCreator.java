/*
 * Rebuilds HostInfo from a Parcel by reading the fields in the order HostInfo.writeToParcel writes
 * them: the int id, the Uri, four strings, then the ArrayColumns.
 */
package com.cz.common;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

final class HostInfoCreator implements Parcelable.Creator<HostInfo> {

	@Override
	public HostInfo createFromParcel(Parcel source) {
	    // This class's own loader is handed to readParcelable so the nested ArrayColumns class can
	    // be resolved.
	    ClassLoader classLoader = getClass().getClassLoader(); 
		HostInfo hostInfo = new HostInfo();
		hostInfo.id = source.readInt();
		hostInfo.uri = source.readParcelable(classLoader);
		hostInfo.host = source.readString();
		hostInfo.phone = source.readString();
		hostInfo.oPwd = source.readString();
		hostInfo.sPwd = source.readString();
		hostInfo.otherColumns = source.readParcelable(classLoader);
		return hostInfo;
	}

	@Override
	public HostInfo[] newArray(int size) {
		return new HostInfo[size];
	}
	
    /**
     * Reads the same field sequence as createFromParcel, with explicit casts on the parcelables.
     */
    private HostInfo readHostInfo(Parcel in) {
        HostInfo post = new HostInfo();
        ClassLoader classLoader = getClass().getClassLoader(); 
        post.id = in.readInt();
        post.uri = (Uri)in.readParcelable(classLoader);
        post.host = in.readString();
        post.phone = in.readString();
        post.oPwd = in.readString();
        post.sPwd = in.readString();
        post.otherColumns = (ArrayColumns)in.readParcelable(classLoader);
        return post;
    }

    private static HostInfo[] newHostInfoArray(int size) {
        return new HostInfo[size];
    }
}
