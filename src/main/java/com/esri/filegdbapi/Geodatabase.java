/*
 * Wraps an open native geodatabase and forwards catalog, schema, domain and SQL operations to
 * native calls. Each method converts name arguments to char arrays and gives the native call a
 * List or StringBuilder to fill. It then passes the status through check before converting that
 * output. Tables are created and opened under one static fair lock that stays held until
 * closeTable. Tables and cursors take this object as parent, so disposing the geodatabase also
 * disposes them. Every call must run on the FILE_GDB_DOMAIN thread, or check rejects it.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.ITable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.corebounce.threads.Exec;
import org.corebounce.util.TextUtilities;

public class Geodatabase extends FileGDBObject implements IGeodatabase {

  /**
   * Because the lock is static, one lock covers all Geodatabase instances, and fair ordering hands
   * it to waiting threads in arrival order. Because it is reentrant, the holding thread can open
   * further tables, but it must call closeTable once per successful open before another thread can
   * get the lock.
   */
  private static ReentrantLock lock = new ReentrantLock(true);

  protected Geodatabase() {
    super(TGeodatabase, null);
  }

  @Override
  public String[] getDatasetTypes() throws GeodatabaseException {
    final List<String> datasetTypes = new ArrayList<String>();
    check(GetDatasetTypes(datasetTypes), null);
    // The native call appends names to the list; an empty list gives an empty array.
    return datasetTypes.toArray(new String[datasetTypes.size()]);
  }

  public String[] getDatasetRelationshipTypes() throws GeodatabaseException {
    final List<String> datasetRelationshipTypes = new ArrayList<String>();
    check(GetDatasetRelationshipTypes(datasetRelationshipTypes), null);
    return datasetRelationshipTypes.toArray(new String[datasetRelationshipTypes.size()]);
  }

  @Override
  public String[] getChildDatasets(final String parentDatasetName, final String datasetType)
                                                                                            throws GeodatabaseException {
    final List<String> childDatasetNames = new ArrayList<String>();
    // A null name throws NullPointerException from toCharArray before any native call.
    check(GetChildDatasets(parentDatasetName.toCharArray(), datasetType.toCharArray(), childDatasetNames), null);
    return childDatasetNames.toArray(new String[childDatasetNames.size()]);
  }

  public String[] getRelatedDatasets(final String originDatasetName, final String destinationDatasetType,
                                     final String relationshipClassName) throws GeodatabaseException {
    final List<String> relatedDatasets = new ArrayList<String>();
    check(GetRelatedDatasets(originDatasetName.toCharArray(), destinationDatasetType.toCharArray(),
                             relationshipClassName.toCharArray(), relatedDatasets),
          null);
    return relatedDatasets.toArray(new String[relatedDatasets.size()]);
  }

  public String getDatasetDefinition(final String datasetType, final String datasetName) throws GeodatabaseException {
    final StringBuilder definition = new StringBuilder();
    check(GetDatasetDefinition(datasetType.toCharArray(), datasetName.toCharArray(), definition), null);
    return definition.toString();
  }

  public String[] getChildDatasetDefinitions(final String datasetType, final String datasetName)
                                                                                                throws GeodatabaseException {
    final List<String> childDatasetDefinitions = new ArrayList<String>();
    check(GetChildDatasetDefinitions(datasetType.toCharArray(), datasetName.toCharArray(), childDatasetDefinitions),
          null);
    return childDatasetDefinitions.toArray(new String[childDatasetDefinitions.size()]);
  }

  public String[] getRelatedDatasetDefinitions(final String datasetType, final String origindatasetName,
                                               final String relationshipClassName) throws GeodatabaseException {
    final List<String> relatedDatasetDefinitions = new ArrayList<String>();
    check(GetRelatedDatasetDefinitions(datasetType.toCharArray(), origindatasetName.toCharArray(),
                                       relationshipClassName.toCharArray(), relatedDatasetDefinitions),
          null);
    return relatedDatasetDefinitions.toArray(new String[relatedDatasetDefinitions.size()]);
  }

  public String getDatasetDocumentation(final String datasetType, final String datasetName)
                                                                                           throws GeodatabaseException {
    final StringBuilder documentation = new StringBuilder();
    check(GetDatasetDocumentation(datasetType.toCharArray(), datasetName.toCharArray(), documentation), null);
    return documentation.toString();
  }

  public void createFeatureDataset(final String datasetDefinition) throws GeodatabaseException {
    // Definitions go to native code as a String, unlike names, which are passed as char arrays.
    check(CreateFeatureDataset(datasetDefinition), null);
  }

  public ITable createTable(final String tableDefinition, final String datasetType) throws GeodatabaseException {
    // On success the method returns with the lock still held, and only closeTable for this table
    // releases it.
    lock.lock();
    try {
      final Table table = new Table(this);
      check(CreateTable(tableDefinition, datasetType.toCharArray(), table), table);
      return table;
    }
    catch (final GeodatabaseException e) {
      // On failure the lock is released here, so a failed create or open never leaves it held;
      // check has already thrown, so the table wrapper reaches no caller.
      lock.unlock();
      throw e;
    }
  }

  @Override
  public ITable openTable(final String name) throws GeodatabaseException {
    // Same lock protocol as createTable: held from a successful open until closeTable, and
    // released at once when the open fails.
    lock.lock();
    try {
      final Table table = new Table(this);
      check(OpenTable(name.toCharArray(), table), table);
      return table;
    }
    catch (final GeodatabaseException e) {
      lock.unlock();
      throw e;
    }
  }

  @Override
  public void closeTable(final ITable table) throws GeodatabaseException {
    // Dispose and unlock run only after the native close reports success. A thread that does not
    // hold the lock gets IllegalMonitorStateException from unlock.
    check(CloseTable((Table) table), null);
    ((Table) table).dispose();
    lock.unlock();
  }

  public void rename(final String type, final String oldName, final String newName) throws GeodatabaseException {
    // Rename, move and delete forward their strings unchanged and report nothing beyond what check
    // decides.
    check(Rename(type.toCharArray(), oldName.toCharArray(), newName.toCharArray()), null);
  }

  public void move(final String path, final String newParentPath) throws GeodatabaseException {
    check(Move(path.toCharArray(), newParentPath.toCharArray()), null);
  }

  public void delete(final String type, final String name) throws GeodatabaseException {
    check(Delete(type.toCharArray(), name.toCharArray()), null);
  }

  public String[] getDomains() throws GeodatabaseException {
    final List<String> domains = new ArrayList<String>();
    check(GetDomains(domains), null);
    return domains.toArray(new String[domains.size()]);
  }

  public void createDomain(final String domainDefinition) throws GeodatabaseException {
    check(CreateDomain(domainDefinition), null);
  }

  public void alterDomain(final String domainDefinition) throws GeodatabaseException {
    check(AlterDomain(domainDefinition), null);
  }

  public void deleteDomain(final String domainname) throws GeodatabaseException {
    check(DeleteDomain(domainname.toCharArray()), null);
  }

  public String getDomainDefinition(final String domainname) throws GeodatabaseException {
    final StringBuilder definition = new StringBuilder();
    // The native call writes the definition text into the builder, and an untouched builder gives
    // an empty string.
    check(GetDomainDefinition(domainname.toCharArray(), definition), null);
    return definition.toString();
  }

  public String getQueryName(final String sql) throws GeodatabaseException {
    final StringBuilder queryName = new StringBuilder();
    check(GetQueryName(sql.toCharArray(), queryName), null);
    return queryName.toString();
  }

  public IEnumRows executeSQL(final String sqlClause, final boolean prefixNames) throws GeodatabaseException {
    // The cursor takes this geodatabase as parent, and if the query fails, check closes it before
    // rethrowing, so the caller only ever receives a cursor that opened successfully.
    final EnumRows enumRows = new EnumRows(this);
    check(ExecuteSQL(sqlClause.toCharArray(), prefixNames, enumRows), enumRows);
    return enumRows;
  }

  @Override
  public String toString() {
    // A zero handle means the native object was never attached or has already been disposed, so
    // the localized message is returned without any native call.
    if (handle != 0) {

      final StringBuilder sb = new StringBuilder();

      // The queries run through FILE_GDB_DOMAIN with Exec.SYNC, so check's thread test passes even
      // when toString is called from another thread. Errors are printed, and the text gathered so
      // far is returned.
      FILE_GDB_DOMAIN.schedule(new Runnable() {
        @Override
        public void run() {
          try {
            sb.append("DatasetTypes:").append(TextUtilities.toString(getDatasetTypes()));
            sb.append("\nDatasetRelationsshipTypes:").append(TextUtilities.toString(getDatasetRelationshipTypes()));
            sb.append("\nDomains:").append(TextUtilities.toString(getDomains()));
          }
          catch (Throwable th) {
            th.printStackTrace();
          }
        }
      }, Exec.SYNC);
      return sb.toString();
    }
    return I18N.GEODATABASE_HANDLE_IS_INVALID_POTENTIALLY_ALREADY_DISPOSED.value();
  }

  /**
   * The native methods below return 0 on success and a status code otherwise; their list and
   * builder arguments are outputs.
   */
  private native int GetDatasetTypes(List<String> datasetTypes);

  private native int GetDatasetRelationshipTypes(List<String> datasetRelationshipTypes);

  private native int GetChildDatasets(char[] parentDatasetName, char[] datasetType, List<String> childDatasetNames);

  private native int GetRelatedDatasets(char[] originDatasetName, char[] destinationDatasetType,
                                        char[] relationshipClassName, List<String> relatedDatasets);

  private native int GetDatasetDefinition(char[] datasetType, char[] datasetName, StringBuilder definition);

  private native int GetChildDatasetDefinitions(char[] datasetType, char[] datasetName,
                                                List<String> childDatasetDefinitions);

  private native int GetRelatedDatasetDefinitions(char[] datasetType, char[] origindatasetName,
                                                  char[] relationshipClassName, List<String> relatedDatasetDefinitions);

  private native int GetDatasetDocumentation(char[] datasetType, char[] datasetName, StringBuilder documentation);

  private native int CreateFeatureDataset(String datasetDefinition);

  private native int CreateTable(String tableDefinition, char[] datasetType, Table table);

  private native int OpenTable(char[] name, Table table);

  private native int CloseTable(Table table);

  private native int Rename(char[] type, char[] oldName, char[] newName);

  private native int Move(char[] path, char[] newParentPath);

  private native int Delete(char[] type, char[] name);

  private native int GetDomains(List<String> domains);

  private native int CreateDomain(String domainDefinition);

  private native int AlterDomain(String domainDefinition);

  private native int DeleteDomain(char[] domainname);

  private native int GetDomainDefinition(char[] domainname, StringBuilder definition);

  private native int GetQueryName(char[] sql, StringBuilder queryName);

  private native int ExecuteSQL(char[] sqlClause, boolean prefixNames, EnumRows enumRows);

}
