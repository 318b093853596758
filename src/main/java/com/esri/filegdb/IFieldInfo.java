package com.esri.filegdb;

public interface IFieldInfo {

  /** The ordinal is the esriFieldType code. */
  enum FieldType {
    esriFieldTypeSmallInteger, esriFieldTypeInteger, esriFieldTypeSingle, esriFieldTypeDouble, esriFieldTypeString,
    esriFieldTypeDate, esriFieldTypeOID, esriFieldTypeGeometry, esriFieldTypeBlob, esriFieldTypeRaster,
    esriFieldTypeGUID, esriFieldTypeGlobalID, esriFieldTypeXML;

    /** The constant of the code, or null for an unknown code. */
    public static FieldType valueOf(final int code) {
      return code >= 0 && code < values().length ? values()[code] : null;
    }
  }

  int getFieldCount() throws GeodatabaseException;

  String getFieldName(int index) throws GeodatabaseException;

  FieldType getFieldType(int index) throws GeodatabaseException;

  int getFieldLength(int index) throws GeodatabaseException;

  boolean getFieldIsNullable(int index) throws GeodatabaseException;
}
