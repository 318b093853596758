/*
 * Wraps a native row cursor: next yields one Row wrapper per call until the native side signals
 * the end, and close releases the cursor together with every child registered under it.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IRow;

import java.util.ArrayList;
import java.util.List;

public class EnumRows extends FileGDBObject implements IEnumRows {

  protected EnumRows(final FileGDBObject parent) {
    super(TEnumRows, parent);
  }

  @Override
  public IRow next() throws GeodatabaseException {
    final Row row = new Row(this);
    final int hr = Next(row);
    // A native result of 1 marks the end and yields null; any other non-zero result is thrown by
    // check.
    if (hr == 1) { // end of iterator
      return null;
    }
    return check(hr, row);
  }

  @Override
  public void close() {
    Close();
    dispose();
  }

  public IFieldInfo getFieldInformation() throws GeodatabaseException {
    final FieldInfo fieldInfo = new FieldInfo(this);
    return check(GetFieldInformation(fieldInfo), fieldInfo);
  }

  public List<IFieldDef> getFields() throws GeodatabaseException {
    final List<FieldDef> fields = new ArrayList<FieldDef>();
    check(GetFields(fields), null);
    // Copied so that the caller receives a list of the interface type.
    return new ArrayList<IFieldDef>(fields);
  }

  private native int Next(Row row);

  private native void Close();

  private native int GetFieldInformation(FieldInfo fieldInfo);

  private native int GetFields(List<FieldDef> fields);

}
