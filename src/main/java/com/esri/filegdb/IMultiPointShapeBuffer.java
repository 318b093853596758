/*
 * Shape buffer for a set of points with optional Z, M and IDs; points are flat x,y pairs, and
 * calculateExtent rebuilds the xmin, ymin, xmax, ymax extent, so (1,2) and (3,4) give {1, 2, 3,
 * 4}.
 */
package com.esri.filegdb;

public interface IMultiPointShapeBuffer extends IShapeBuffer {

  double[] getExtent() throws GeodatabaseException;

  int getNumPoints() throws GeodatabaseException;

  double[] getPoints() throws GeodatabaseException;

  double[] getZExtent() throws GeodatabaseException;

  double[] getZs() throws GeodatabaseException;

  double[] getMExtent() throws GeodatabaseException;

  double[] getMs() throws GeodatabaseException;

  int[] getIDs() throws GeodatabaseException;

  void calculateExtent() throws GeodatabaseException;
}
