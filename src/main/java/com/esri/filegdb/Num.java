/*
 * Mutable double box through which a method hands a number back to its caller, e.g. a count from
 * getTextures.
 */
package com.esri.filegdb;

public class Num {
  public double value;
}
