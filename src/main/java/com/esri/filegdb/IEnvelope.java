/*
 * Box with X, Y and Z bounds; set writes all six at once and setEmpty puts it back in the empty
 * state.
 */
package com.esri.filegdb;

public interface IEnvelope {

  boolean isEmpty();

  void setEmpty();

  void set(double XMin, double YMin, double XMax, double YMax, double ZMin, double ZMax);

  double xMin();

  double yMin();

  double xMax();

  double yMax();

  double zMin();

  double zMax();
}
