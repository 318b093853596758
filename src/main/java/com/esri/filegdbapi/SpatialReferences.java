/*
 * Static helpers that link CoordSys objects to geodatabase spatial references. They create
 * unparented info objects, fill them through native lookups by SRID or by name, and produce the
 * XML type name, spatial reference text and SRID for a coordinate system. getSpatialReferenceInfo
 * reads the coordinate system code as an integer SRID; a parse failure or a failed lookup is
 * logged and gives null.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.ISpatialReferenceInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import org.corebounce.rcp.Log;

public class SpatialReferences {

	/**
	 * Taken from the plugin activator and used to report failed lookups.
	 */
	private static final Log LOG = Activator.getDefault().log;

	public static ISpatialReferenceInfo createReferenceInfo() {
		// Created with no parent, so the info object is not tied to any row or table.
		return new SpatialReferenceInfo(null);
	}

	public static void findSpatialReferenceBySRID(int srid,
			ISpatialReferenceInfo info) throws GeodatabaseException {
		// A failed lookup throws and leaves info as it was. info must be a SpatialReferenceInfo or
		// the cast throws.
		FileGDBObject.check(FindSpatialReferenceBySRID(srid, (SpatialReferenceInfo) info), null);
	}

	public static void findSpatialReferenceByName(String name,
			ISpatialReferenceInfo info) throws GeodatabaseException {
		// Same path as the SRID lookup, with the name converted to a char array. A null name
		// throws before the native call.
		FileGDBObject.check(FindSpatialReferenceByName(name.toCharArray(),
				(SpatialReferenceInfo) info), null);
	}

	private static native int FindSpatialReferenceBySRID(int srid,
			SpatialReferenceInfo info);

	private static native int FindSpatialReferenceByName(char[] name,
			SpatialReferenceInfo info);

	public static ISpatialReferenceInfo getSpatialReferenceInfo(CoordSys coordSys) {
		// Identity comparison with the null-projection object; it returns null without any lookup.
		if (coordSys == CoordSysFactory.getNullProjection())
			return null;
		ISpatialReferenceInfo spatialReferenceInfo = createReferenceInfo();

		try {
			// A code that is not an integer, such as "abc", makes parseInt throw before any native
			// call.
			findSpatialReferenceBySRID(
					Integer.parseInt(coordSys.getCode()),
					spatialReferenceInfo);
			return spatialReferenceInfo;
		} catch (Throwable t) {
			LOG.warning(String.format("Could not find spatial reference for Coordinate System '%s'",
					coordSys.getAuthorityAndCode()), t);
			return null;
		}
	}

	public static void coordSys2XML(CoordSys coordSys, StringBuilder SRText,
			StringBuilder SRID, StringBuilder XMLTypeName) {

		// The type name is always appended. Text and SRID are appended only for a known reference
		// whose lookup succeeds, and the builders are appended to, not cleared.
		XMLTypeName.append(getSpatialReferenceTypeXML(coordSys));
		if (!isUnknownSpatialReference(coordSys)) {
			ISpatialReferenceInfo sri = getSpatialReferenceInfo(coordSys);
			if (sri != null) {
				SRText.append(sri.getSRText());
				SRID.append(sri.getAuthSRID());
			}
		}
	}

	public static String getSpatialReferenceTypeXML(CoordSys coordSys) {
		// Only projected systems get their own type name; anything else is labelled unknown.
		if (coordSys.isPCS())
			return "esri:ProjectedCoordinateSystem";
		return "esri:UnknownCoordinateSystem";
	}

	public static boolean isUnknownSpatialReference(CoordSys coordSys) {
		// A null coordSys or the authority "No_Projection" counts as unknown, which skips the
		// lookup in coordSys2XML.
		return coordSys == null || "No_Projection".equals(coordSys.getAuthority());
	}

}
