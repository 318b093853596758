/*
 * Read-only description of a spatial reference: its authority name and SRID, its text form and its
 * name.
 */
package com.esri.filegdb;

public interface ISpatialReferenceInfo {

  String getAuthName();

  int getAuthSRID();

  String getSRText();

  String getSRName();
}
