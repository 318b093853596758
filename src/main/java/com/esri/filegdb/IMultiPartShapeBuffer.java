/*
 * Shape buffer for geometry built of parts, such as polylines and polygons. Points are flat x,y
 * pairs and parts are start indices into them, so parts {0, 2} over four points make two parts of
 * two points each; Z, M, IDs and curves are optional. Once the setters have filled the arrays,
 * calculateExtent updates the bounds and packCurves can shorten the buffer.
 */
package com.esri.filegdb;

public interface IMultiPartShapeBuffer extends IShapeBuffer {

  double[] getExtent() throws GeodatabaseException;

  int getNumParts() throws GeodatabaseException;

  int getNumPoints() throws GeodatabaseException;

  int[] getParts() throws GeodatabaseException;

  void setParts(int[] parts) throws GeodatabaseException;

  double[] getPoints() throws GeodatabaseException;

  void setPoints(double[] points) throws GeodatabaseException;

  double[] getZExtent() throws GeodatabaseException;

  double[] getZs() throws GeodatabaseException;

  void setZs(double[] z) throws GeodatabaseException;

  double[] getMExtent() throws GeodatabaseException;

  double[] getMs() throws GeodatabaseException;

  int getNumCurves() throws GeodatabaseException;

  byte[] getCurves() throws GeodatabaseException;

  int[] getIDs() throws GeodatabaseException;

  void calculateExtent() throws GeodatabaseException;

  void packCurves() throws GeodatabaseException;
}
