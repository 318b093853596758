/*
 * Describes one field by name, alias, type, length and nullability, each read through a call that
 * may throw GeodatabaseException.
 */
package com.esri.filegdb;

public interface IFieldDef {

  String getName() throws GeodatabaseException;

  String getAlias() throws GeodatabaseException;

  IFieldInfo.FieldType getType() throws GeodatabaseException;

  int getLength() throws GeodatabaseException;

  boolean getIsNullable() throws GeodatabaseException;
}
