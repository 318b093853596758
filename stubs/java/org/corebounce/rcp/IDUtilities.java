// Stand-in for the maker's org.corebounce library: plug-in ids.
package org.corebounce.rcp;

public final class IDUtilities {

  private IDUtilities() {}

  /** The id of a plug-in is the package name of its class. */
  public static String id(final Class<?> cls) {
    return cls.getPackageName();
  }
}
