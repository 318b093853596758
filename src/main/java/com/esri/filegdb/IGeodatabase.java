/*
 * Catalog and schema calls on one open geodatabase. Datasets are named by backslash paths from the
 * root "\" and typed by strings such as "Table", "Feature Class" or "Feature Dataset", while
 * definitions, domains and documentation travel as XML text. Tables from createTable or openTable
 * are given back through closeTable, and executeSQL hands out a row cursor.
 */
package com.esri.filegdb;

public interface IGeodatabase {

  String[] getDatasetTypes() throws GeodatabaseException;

  String[] getDatasetRelationshipTypes() throws GeodatabaseException;

  String[] getChildDatasets(String parentDatasetName, String datasetType) throws GeodatabaseException;

  String[] getRelatedDatasets(String originDatasetName, String destinationDatasetType, String relationshipClassName)
                                                                                                                  throws GeodatabaseException;

  String getDatasetDefinition(String datasetType, String datasetName) throws GeodatabaseException;

  String[] getChildDatasetDefinitions(String datasetType, String datasetName) throws GeodatabaseException;

  String[] getRelatedDatasetDefinitions(String datasetType, String origindatasetName, String relationshipClassName)
                                                                                                                 throws GeodatabaseException;

  String getDatasetDocumentation(String datasetType, String datasetName) throws GeodatabaseException;

  void createFeatureDataset(String datasetDefinition) throws GeodatabaseException;

  ITable createTable(String tableDefinition, String datasetType) throws GeodatabaseException;

  ITable openTable(String name) throws GeodatabaseException;

  void closeTable(ITable table) throws GeodatabaseException;

  /**
   * The tests pass oldName as a path and newName as a bare name, e.g. "\Zone" renamed to "Area"
   * moves its children under "\Area".
   */
  void rename(String type, String oldName, String newName) throws GeodatabaseException;

  /**
   * Re-parents the dataset at path, e.g. "\Area\Buildings" moved under "\" becomes "\Buildings".
   */
  void move(String path, String newParentPath) throws GeodatabaseException;

  void delete(String type, String name) throws GeodatabaseException;

  String[] getDomains() throws GeodatabaseException;

  void createDomain(String domainDefinition) throws GeodatabaseException;

  void alterDomain(String domainDefinition) throws GeodatabaseException;

  void deleteDomain(String domainname) throws GeodatabaseException;

  String getDomainDefinition(String domainname) throws GeodatabaseException;

  String getQueryName(String sql) throws GeodatabaseException;

  IEnumRows executeSQL(String sqlClause, boolean prefixNames) throws GeodatabaseException;
}
