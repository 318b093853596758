// Stand-in for the maker's org.corebounce library: marks untranslated keys.
package org.corebounce.caf;

public final class I18Ncaf {

  private I18Ncaf() {}

  /** A key that has no translation, flagged so that it shows: "!key!". */
  public static String flagText(final String key) {
    return "!" + key + "!";
  }
}
