/*
 * Checks the static lookups of SpatialReferences: filling an ISpatialReferenceInfo by numeric code
 * or by name, looking up info for a CoordSys, and writing a CoordSys into three StringBuilders for
 * text, SRID and type. Every check runs inside TestSupport.onDomain. info and xml reduce the
 * results to short strings that can be compared: info joins authority, code, name and the WKT up
 * to its first comma, and xml joins type, code and the first six characters of the text.
 */
package com.esri.filegdbapi;

import static com.esri.filegdbapi.SpatialReferences.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.ISpatialReferenceInfo;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;

import org.junit.Test;

public class SpatialReferencesTest {

  /** EPSG and ESRI codes and names, and the answers for projected, geographic and null coordinate systems. */
  @Test
  public void lookups() throws Exception {
    TestSupport.onDomain(() -> {
      assertEquals("EPSG 2056 CH1903+_LV95 PROJCS[\"CH1903+_LV95\"", info(2056));
      assertEquals("EPSG 4326 GCS_WGS_1984 GEOGCS[\"GCS_WGS_1984\"", info(4326));
      // 102100 is answered under the ESRI authority, not EPSG.
      assertEquals("ESRI 102100 WGS_1984_Web_Mercator_Auxiliary_Sphere PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\"", info(102100));
      // The two names starting with C map to 2056 and the rest to 4326, so the alias "WGS 84"
      // resolves to the same system as GCS_WGS_1984.
      for (final String name : new String[] { "CH1903+_LV95", "GCS_WGS_1984", "WGS 84" }) {
        final ISpatialReferenceInfo i = createReferenceInfo();
        findSpatialReferenceByName(name, i);
        assertEquals(name, name.startsWith("C") ? 2056 : 4326, i.getAuthSRID());
      }
      assertEquals(2056, getSpatialReferenceInfo(new CoordSys("EPSG", "2056", true)).getAuthSRID());
      // With the last CoordSys argument true the type is projected; with false it is unknown even
      // for a known code such as 4326.
      assertEquals("esri:ProjectedCoordinateSystem 2056 PROJCS", xml(new CoordSys("EPSG", "2056", true)));
      assertEquals("esri:UnknownCoordinateSystem 4326 GEOGCS", xml(new CoordSys("EPSG", "4326", false)));
      // The null projection leaves SRID and text empty, so the result ends in two spaces.
      assertEquals("esri:UnknownCoordinateSystem  ", xml(CoordSysFactory.getNullProjection()));
    });
  }

  /** Unknown codes and names throw and leave the info as it was; an unfilled info, the null projection and non-numeric codes. */
  @Test
  public void unknowns() throws Exception {
    TestSupport.onDomain(() -> {
      final ISpatialReferenceInfo i = createReferenceInfo();
      // A fresh info concatenates to "0" only if its three strings are empty and its SRID is 0.
      assertEquals("0", i.getAuthName() + i.getAuthSRID() + i.getSRText() + i.getSRName());
      findSpatialReferenceBySRID(4326, i);
      // Failed lookups throw and leave the 4326 values already in i in place, as the name check
      // after them shows.
      assertThrows(GeodatabaseException.class, () -> findSpatialReferenceBySRID(999999, i));
      assertThrows(GeodatabaseException.class, () -> findSpatialReferenceByName("No such system", i));
      assertEquals("GCS_WGS_1984", i.getSRName());
      // An unknown code with a true flag still gives the projected type, but SRID and text stay
      // empty.
      assertEquals("esri:ProjectedCoordinateSystem  ", xml(new CoordSys("EPSG", "999999", true)));
      assertNull(getSpatialReferenceInfo(CoordSysFactory.getNullProjection()));
      // A non-numeric code gets null instead of an exception.
      assertNull(getSpatialReferenceInfo(new CoordSys("EPSG", "WGS84", false)));
      assertTrue(isUnknownSpatialReference(null) && !isUnknownSpatialReference(new CoordSys("EPSG", "4326", false)));
    });
  }

  static String info(final int srid) throws Exception {
    final ISpatialReferenceInfo i = createReferenceInfo();
    findSpatialReferenceBySRID(srid, i);
    // Throws if the WKT has no comma.
    return i.getAuthName() + " " + i.getAuthSRID() + " " + i.getSRName() + " " + i.getSRText().substring(0, i.getSRText().indexOf(','));
  }

  static String xml(final CoordSys c) {
    final StringBuilder text = new StringBuilder(), srid = new StringBuilder(), type = new StringBuilder();
    coordSys2XML(c, text, srid, type);
    // Math.min keeps substring in range when the text is shorter than six characters, for example
    // empty.
    return type + " " + srid + " " + text.substring(0, Math.min(6, text.length()));
  }
}
