// Stand-in for the maker's org.corebounce library: array helpers.
package org.corebounce.util;

import java.lang.reflect.Array;

public final class ArrayUtilities {

  private ArrayUtilities() {}

  /** Element i of any array, primitives boxed. */
  public static Object get(final Object array, final int i) {
    return Array.get(array, i);
  }
}
