// Stand-in for the maker's org.corebounce library: text helpers.
package org.corebounce.util;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

public final class TextUtilities {

  private TextUtilities() {}

  /** A format with '.' as decimal separator on any default locale. */
  public static DecimalFormat decimalFormat(final String pattern) {
    return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
  }

  public static String toString(final int[] values) {
    return Arrays.toString(values);
  }

  public static String toString(final String[] values) {
    return Arrays.toString(values);
  }

  public static boolean hasFileExtension(final File file, final String[] extensions) {
    final String name = file.getName().toLowerCase(Locale.ROOT);
    for (final String extension : extensions) {
      if (name.endsWith(extension.toLowerCase(Locale.ROOT))) {
        return true;
      }
    }
    return false;
  }
}
