// Stand-in for the maker's com.procedural.coords library: a coordinate system named by authority and code.
package com.procedural.coords;

public class CoordSys {

  private final String authority;

  private final String code;

  private final boolean projected;

  public CoordSys(final String authority, final String code, final boolean projected) {
    this.authority = authority;
    this.code = code;
    this.projected = projected;
  }

  public String getAuthority() {
    return authority;
  }

  public String getCode() {
    return code;
  }

  /** For example "EPSG:4326". */
  public String getAuthorityAndCode() {
    return authority + ":" + code;
  }

  /** Whether it is a projected coordinate system. */
  public boolean isPCS() {
    return projected;
  }
}
