/*
 * Checked exception for geodatabase calls that carries a numeric code next to its message; the
 * message-only constructor uses code 0.
 */
package com.esri.filegdb;

public class GeodatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public final int code;

  public GeodatabaseException(final String message) {
    this(0, message);
  }

  public GeodatabaseException(final int code, final String message) {
    super(message);
    this.code = code;
  }
}
