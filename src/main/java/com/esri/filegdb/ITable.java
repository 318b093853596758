/*
 * One open table or feature class. Schema edits on fields, indexes and subtypes take XML strings;
 * rows come from createRowObject and are written with insert, update and delete. search returns a
 * cursor, optionally narrowed by an envelope, and getExtent bounds the stored geometry.
 */
package com.esri.filegdb;

import java.util.List;

public interface ITable {

  String getDefinition() throws GeodatabaseException;

  String getDocumentation() throws GeodatabaseException;

  void setDocumentation(String xml) throws GeodatabaseException;

  IFieldInfo getFieldInformation() throws GeodatabaseException;

  List<IFieldDef> getFields() throws GeodatabaseException;

  IFieldDef createFieldDef() throws GeodatabaseException;

  void addField(String xml) throws GeodatabaseException;

  void addField(IFieldDef fieldDef) throws GeodatabaseException;

  void alterField(String xml) throws GeodatabaseException;

  void deleteField(String fieldName) throws GeodatabaseException;

  List<String> getIndexes() throws GeodatabaseException;

  void addIndex(String xml) throws GeodatabaseException;

  void deleteIndex(String indexName) throws GeodatabaseException;

  void createSubtype(String subtypeDefinition) throws GeodatabaseException;

  void alterSubtype(String subtypeDefinition) throws GeodatabaseException;

  void deleteSubtype(String subtypeName) throws GeodatabaseException;

  void enableSubtypes(String subtypeFieldName, String defaultSubtypeDefinition) throws GeodatabaseException;

  int getDefaultSubtypeCode() throws GeodatabaseException;

  void setDefaultSubtypeCode(int defaultSubtypeCode) throws GeodatabaseException;

  void disableSubtypes() throws GeodatabaseException;

  /**
   * subfields is "*" or a field list such as "OBJECTID", and an empty whereClause matches every
   * row; a where clause naming an unknown column fails in this call, not later in next.
   */
  IEnumRows search(String subfields, String whereClause, boolean recycling) throws GeodatabaseException;

  /**
   * Returns only rows whose geometry meets the envelope and that pass the where clause; an empty
   * envelope returns no rows.
   */
  IEnumRows search(String subfields, String whereClause, IEnvelope envelope, boolean recycling)
                                                                                             throws GeodatabaseException;

  IRow createRowObject() throws GeodatabaseException;

  void insert(IRow row) throws GeodatabaseException;

  void update(IRow row) throws GeodatabaseException;

  void delete(IRow row) throws GeodatabaseException;

  boolean isEditable() throws GeodatabaseException;

  int getRowCount() throws GeodatabaseException;

  /**
   * Empty for a feature class that has no rows yet.
   */
  IEnvelope getExtent() throws GeodatabaseException;

  void setWriteLock() throws GeodatabaseException;

  void freeWriteLock() throws GeodatabaseException;

  void loadOnlyMode(boolean bLoadOnly) throws GeodatabaseException;
}
