/*
 * Result cursor: callers read next until it returns null, then close it; the field calls describe
 * its columns.
 */
package com.esri.filegdb;

import java.util.List;

public interface IEnumRows {

  IRow next() throws GeodatabaseException;

  void close();

  IFieldInfo getFieldInformation() throws GeodatabaseException;

  List<IFieldDef> getFields() throws GeodatabaseException;
}
