/*
 * Describes one field of a table or result set by querying a native field definition for its name,
 * alias, type, length and nullability. Each getter hands the native call an output holder, a
 * StringBuilder for text or a Num for numbers. It returns the holder's content once check has
 * accepted the status code.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.Num;

public class FieldDef extends FileGDBObject implements IFieldDef {

  protected FieldDef(final FileGDBObject parent) {
    super(TFieldDef, parent);
  }

  public String getName() throws GeodatabaseException {
    final StringBuilder sb = new StringBuilder();
    check(GetName(sb), null);
    return sb.toString();
  }

  public String getAlias() throws GeodatabaseException {
    final StringBuilder sb = new StringBuilder();
    check(GetAlias(sb), null);
    return sb.toString();
  }

  public IFieldInfo.FieldType getType() throws GeodatabaseException {
    final Num type = new Num();
    check(GetType(type), null);
    // The numeric code is narrowed to int before it is mapped to a FieldType.
    return IFieldInfo.FieldType.valueOf((int) type.value);
  }

  public int getLength() throws GeodatabaseException {
    final Num length = new Num();
    check(GetLength(length), null);
    return (int) length.value;
  }

  public boolean getIsNullable() throws GeodatabaseException {
    final Num isNullable = new Num();
    check(GetIsNullable(isNullable), null);
    // Any non-zero value means the field is nullable.
    if (isNullable.value != 0f) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("FieldDef: ");
    // Output stops at the first failure: a failing getAlias, for example, gives "FieldDef: name:
    // X; alias: exception while toStringing: " followed by the message.
    try {
      sb.append("name: ").append(getName());
      sb.append("; alias: ").append(getAlias());
      sb.append("; type: ").append(getType());
      sb.append("; length: ").append(getLength());
      sb.append("; nullable: ").append(getIsNullable());
    }
    catch (final GeodatabaseException e) {
      sb.append("exception while toStringing: ").append(e.getMessage());
    }
    return sb.toString();
  }

  private native int GetName(StringBuilder name);

  private native int GetAlias(StringBuilder alias);

  private native int GetType(Num type);

  private native int GetLength(Num length);

  private native int GetIsNullable(Num isNullable);
}
