/*
 * One record of a table. Field values are read and written by field name through typed accessors,
 * isNull and setNull mark absent values, and the geometry goes in and out as a shape buffer. The
 * new…ShapeBuffer factories either reserve an empty buffer from counts or wrap stored bytes, and
 * the tests expect each to refuse a ShapeType of another kind with "Illegal type".
 */
package com.esri.filegdb;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public interface IRow {

  boolean isNull(String fieldName) throws GeodatabaseException;

  void setNull(String fieldName) throws GeodatabaseException;

  int getOID() throws GeodatabaseException;

  UUID getGlobalID() throws GeodatabaseException;

  /**
   * For a row stored without geometry, the tests read back an empty plain ShapeBuffer whose
   * geometry type is esriGeometryNull, not null.
   */
  IShapeBuffer getGeometry() throws GeodatabaseException;

  void setGeometry(IShapeBuffer shapeBuffer) throws GeodatabaseException;

  short getShort(String fieldName) throws GeodatabaseException;

  void setShort(String fieldName, short value) throws GeodatabaseException;

  int getInteger(String fieldName) throws GeodatabaseException;

  void setInteger(String fieldName, int value) throws GeodatabaseException;

  float getFloat(String fieldName) throws GeodatabaseException;

  void setFloat(String fieldName, float value) throws GeodatabaseException;

  double getDouble(String fieldName) throws GeodatabaseException;

  void setDouble(String fieldName, double value) throws GeodatabaseException;

  GregorianCalendar getDate(String fieldName) throws GeodatabaseException;

  void setDate(String fieldName, GregorianCalendar date) throws GeodatabaseException;

  String getString(String fieldName) throws GeodatabaseException;

  void setString(String fieldName, String value) throws GeodatabaseException;

  UUID getGUID(String fieldName) throws GeodatabaseException;

  void setGUID(String fieldName, UUID guid) throws GeodatabaseException;

  String getXML(String fieldName) throws GeodatabaseException;

  void setXML(String fieldName, String xml) throws GeodatabaseException;

  byte[] getBinary(String fieldName) throws GeodatabaseException;

  void setBinary(String fieldName, byte[] binary) throws GeodatabaseException;

  IFieldInfo getFieldInformation() throws GeodatabaseException;

  List<IFieldDef> getFields() throws GeodatabaseException;

  /**
   * Reserves room for numParts parts, numPoints points and numCurves curves, which the setters
   * fill before calculateExtent.
   */
  IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType shapeType, int numParts, int numPoints,
                                                int numCurves, int properties) throws GeodatabaseException;

  IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType shapeType, byte[] buffer)
                                                                                               throws GeodatabaseException;

  IMultiPatchShapeBuffer newMultiPatchShapeBuffer(IShapeBuffer.ShapeType shapeType, int numParts, int numPoints,
                                                  int properties, int numTextures, int numMaterials)
                                                                                                     throws GeodatabaseException;

  IMultiPatchShapeBuffer newMultiPatchShapeBuffer(IShapeBuffer.ShapeType shapeType, byte[] buffer)
                                                                                                 throws GeodatabaseException;

  /**
   * numPoints sizes every per-point array, e.g. type 20 with 3 points gives getZs a length of 3.
   */
  IMultiPointShapeBuffer newMultiPointShapeBuffer(IShapeBuffer.ShapeType shapeType, int numPoints)
                                                                                            throws GeodatabaseException;

  IMultiPointShapeBuffer newMultiPointShapeBuffer(IShapeBuffer.ShapeType shapeType, byte[] buffer)
                                                                                                 throws GeodatabaseException;

  /**
   * An empty point of the given type; with type 9, getZ starts at 0.
   */
  IPointShapeBuffer newPointShapeBuffer(IShapeBuffer.ShapeType shapeType) throws GeodatabaseException;

  /**
   * buffer holds the stored bytes: a little-endian int type followed by doubles, so type 1
   * followed by 3 and 4 reads as the point (3, 4).
   */
  IPointShapeBuffer newPointShapeBuffer(IShapeBuffer.ShapeType shapeType, byte[] buffer) throws GeodatabaseException;

  void close();
}
