/*
 * Reads per-field metadata from a native field-information object by zero-based index, using the
 * same output-holder pattern as FieldDef. A StringBuilder or Num is filled natively and returned
 * after check accepts the status. EnumRows creates instances with itself as parent, so once a
 * handle is set, disposing the cursor also disposes them.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.Num;

public class FieldInfo extends FileGDBObject implements IFieldInfo {

  protected FieldInfo(final FileGDBObject parent) {
    super(TFieldInfo, parent);
  }

  public int getFieldCount() throws GeodatabaseException {
    final Num fieldCount = new Num();
    check(GetFieldCount(fieldCount), null);
    return (int) fieldCount.value;
  }

  public String getFieldName(final int index) throws GeodatabaseException {
    final StringBuilder sb = new StringBuilder();
    check(GetFieldName(index, sb), null);
    return sb.toString();
  }

  public FieldType getFieldType(final int index) throws GeodatabaseException {
    final Num type = new Num();
    check(GetFieldType(index, type), null);
    return FieldType.valueOf((int) type.value);
  }

  public int getFieldLength(final int index) throws GeodatabaseException {
    final Num length = new Num();
    check(GetFieldLength(index, length), null);
    return (int) length.value;
  }

  public boolean getFieldIsNullable(final int index) throws GeodatabaseException {
    final Num isNullable = new Num();
    check(GetFieldIsNullable(index, isNullable), null);
    // Any non-zero value counts as nullable.
    if (isNullable.value != 0f) {
      return true;
    }
    return false;
  }

  private native int GetFieldCount(Num fieldCount);

  private native int GetFieldName(int index, StringBuilder sb);

  private native int GetFieldType(int index, Num type);

  private native int GetFieldLength(int index, Num length);

  private native int GetFieldIsNullable(int index, Num isNullable);

  @Override
  public String toString() {
    try {
      final StringBuilder sb = new StringBuilder();
      // getFieldCount is a native call that runs again on every loop test. Each field produces a
      // line such as "0: NAME (TYPE)" followed by a newline.
      for (int i = 0; i < getFieldCount(); i++) {
        sb.append(i).append(": ").append(getFieldName(i)).append(" (").append(getFieldType(i)).append(")" + "\n");
      }
      return sb.toString();
    }
    catch (final GeodatabaseException e) {
      // On failure the partial text is dropped and only the exception's text is returned.
      return e.toString();
    }
  }
}
