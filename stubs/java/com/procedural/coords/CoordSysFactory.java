// Stand-in for the maker's com.procedural.coords library: the shared coordinate systems.
package com.procedural.coords;

public final class CoordSysFactory {

  private static final CoordSys NULL_PROJECTION = new CoordSys("No_Projection", "0", false);

  private CoordSysFactory() {}

  public static CoordSys getNullProjection() {
    return NULL_PROJECTION;
  }
}
