// Stand-in for the maker's org.corebounce library: shared empty arrays.
package org.corebounce.util;

public final class ClassUtilities {

  public static final String[] EMPTY_StringA = new String[0];

  public static final byte[] EMPTY_byteA = new byte[0];

  private ClassUtilities() {}
}
