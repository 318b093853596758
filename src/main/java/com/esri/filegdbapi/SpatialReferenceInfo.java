/*
 * Holds spatial reference data in a native object. Each getter has native code fill a
 * StringBuilder or return an int, with no status check, so a text field that native code leaves
 * unfilled comes back as an empty string.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.ISpatialReferenceInfo;

public class SpatialReferenceInfo extends FileGDBObject implements
		ISpatialReferenceInfo {

	/**
	 * The parent may be null; SpatialReferences creates instances this way.
	 */
	protected SpatialReferenceInfo(FileGDBObject parent) {
		super(TSpatialReferenceInfo, parent);
	}

	public String getAuthName() {
		StringBuilder result = new StringBuilder();
		GetAuthName(result);
		return result.toString();
	}

	public int getAuthSRID() {
		return GetAuthSRID();
	}

	public String getSRText() {
		StringBuilder result = new StringBuilder();
		GetSRText(result);
		return result.toString();
	}

	public String getSRName() {
		StringBuilder result = new StringBuilder();
		GetSRName(result);
		return result.toString();
	}

	private native void GetAuthName(StringBuilder result);
	private native int GetAuthSRID();
	private native void GetSRText(StringBuilder result);
	private native void GetSRName(StringBuilder result);

}
