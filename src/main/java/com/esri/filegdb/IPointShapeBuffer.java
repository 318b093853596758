/*
 * Shape buffer for one point: getPoint gives x and y, Z, M and ID are read separately, and setup
 * applies a shape type.
 */
package com.esri.filegdb;

public interface IPointShapeBuffer extends IShapeBuffer {

  double[] getPoint() throws GeodatabaseException;

  double getZ() throws GeodatabaseException;

  double getM() throws GeodatabaseException;

  int getID() throws GeodatabaseException;

  void setup(ShapeType type) throws GeodatabaseException;
}
