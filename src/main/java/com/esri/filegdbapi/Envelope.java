/*
 * Exposes a native bounding box with X, Y and Z ranges, created with a Table as parent. Every
 * getter and setter goes straight to a native call that returns a value rather than a status code,
 * so nothing here passes through check or its thread test.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.IEnvelope;

public class Envelope extends FileGDBObject implements IEnvelope {

  protected Envelope(final Table userData) {
    super(TEnvelope, userData);
  }

  public boolean isEmpty() {
    return IsEmpty();
  }

  public void setEmpty() {
    SetEmpty();
  }

  public void set(final double XMin, final double YMin, //
                  final double XMax, final double YMax, //
                  final double ZMin, final double ZMax) {
    // Argument order is XMin, YMin, XMax, YMax, then ZMin, ZMax, matching the native Set one to
    // one.
    Set(XMin, YMin, XMax, YMax, ZMin, ZMax);
  }

  @Override
  public double xMin() {
    return XMin();
  }

  @Override
  public double yMin() {
    return YMin();
  }

  @Override
  public double xMax() {
    return XMax();
  }

  @Override
  public double yMax() {
    return YMax();
  }

  @Override
  public double zMin() {
    return ZMin();
  }

  @Override
  public double zMax() {
    return ZMax();
  }

  private native boolean IsEmpty();

  private native void SetEmpty();

  private native void Set(double XMin, double YMin, double XMax, double YMax, double ZMin, double ZMax);

  private native double XMin();

  private native double YMin();

  private native double XMax();

  private native double YMax();

  private native double ZMin();

  private native double ZMax();

  @Override
  public String toString() {
    // Makes six native calls and prints X, Y and Z each as a [min, max] pair.
    return "Envelope: [" + xMin() + ", " + xMax() + "] [" + yMin() + ", " + yMax() + "] [" + zMin() + ", " + zMax() + "]";
  }
}
