/*
 * Wraps a native table handle: each public method creates a Java holder (a StringBuilder, list,
 * Num, or a FieldInfo, FieldDef, EnumRows, Row or Envelope built with this table as parent),
 * passes it to a private native method that fills it and returns an int status, then hands that
 * status to the inherited check before reading the holder. When a wrapper object is returned,
 * check also receives that wrapper; otherwise it receives null. The class holds no fields of its
 * own, so all table state lives behind the native calls reached through FileGDBObject.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IRow;
import com.esri.filegdb.ITable;
import com.esri.filegdb.Num;

import java.util.ArrayList;
import java.util.List;

public class Table extends FileGDBObject implements ITable {

	protected Table(Geodatabase parent) {
		// parent ties this table to the Geodatabase that opened it.
		super(TTable, parent);
	}

	public String getDefinition() throws GeodatabaseException {
		StringBuilder result = new StringBuilder();
		// The builder starts empty, so the returned string is exactly what the native side
		// appended.
		check(GetDefinition(result), null);
		return result.toString();
	}
	
	public String getDocumentation() throws GeodatabaseException {
		StringBuilder result = new StringBuilder();
		check(GetDocumentation(result), null);
		return result.toString();
	}

	public void setDocumentation(String xml) throws GeodatabaseException {
		check(SetDocumentation(xml), null);
	}

	public IFieldInfo getFieldInformation() throws GeodatabaseException {
		FieldInfo fieldInfo = new FieldInfo(this);
		// Unlike the plain-data results, the new FieldInfo is also passed to check, together with
		// the status.
		check(GetFieldInformation(fieldInfo), fieldInfo);
		return fieldInfo;
	}

	public List<IFieldDef> getFields() throws GeodatabaseException {
		ArrayList<FieldDef> fields = new ArrayList<FieldDef>();
		// The native side fills a list of concrete FieldDef objects.
		check(GetFields(fields), null);
		// The list is copied because an ArrayList<FieldDef> cannot be returned as a
		// List<IFieldDef>; the copy has the same elements in the same order.
		return new ArrayList<IFieldDef>(fields);
	}

	public IFieldDef createFieldDef() throws GeodatabaseException {
		FieldDef fieldDef = new FieldDef(this);
		check(CreateFieldDef(fieldDef), fieldDef);
		return fieldDef;
	}

	public void addField(String xml) throws GeodatabaseException {
		check(AddField(xml), null);
	}

	public void addField(IFieldDef fieldDef) throws GeodatabaseException {
		// An IFieldDef that is not a FieldDef fails this cast with ClassCastException before any
		// native call is made.
		check(AddField((FieldDef) fieldDef), null);
	}

	public void alterField(String xml) throws GeodatabaseException {
		check(AlterField(xml), null);
	}

	public void deleteField(String fieldName) throws GeodatabaseException {
		// The name is sent as a char array, so a null name throws NullPointerException here rather
		// than reaching native code.
		check(DeleteField(fieldName.toCharArray()), null);
	}

	public List<String> getIndexes() throws GeodatabaseException {
		ArrayList<String> indexes = new ArrayList<String>();
		check(GetIndexes(indexes), null);
		return indexes;
	}

	public void addIndex(String xml) throws GeodatabaseException {
		check(AddIndex(xml), null);
	}

	public void deleteIndex(String indexName) throws GeodatabaseException {
		check(DeleteIndex(indexName.toCharArray()), null);
	}

	public void createSubtype(String subtypeDefinition) throws GeodatabaseException {
		check(CreateSubtype(subtypeDefinition), null);
	}

	public void alterSubtype(String subtypeDefinition) throws GeodatabaseException {
		check(AlterSubtype(subtypeDefinition), null);
	}

	public void deleteSubtype(String subtypeName) throws GeodatabaseException {
		check(DeleteSubtype(subtypeName.toCharArray()), null);
	}

	public void enableSubtypes(String subtypeFieldName,
			String defaultSubtypeDefinition)throws GeodatabaseException 
	{
		// Only the field name is turned into a char array; the default subtype definition is
		// passed as a String.
		check(EnableSubtypes(subtypeFieldName.toCharArray(), defaultSubtypeDefinition), null);
	}

	public int getDefaultSubtypeCode() throws GeodatabaseException {
		Num result = new Num();
		check(GetDefaultSubtypeCode(result), null);
		return (int) result.value;
	}

	public void setDefaultSubtypeCode(int defaultSubtypeCode) 
	throws GeodatabaseException 
	{
		check(SetDefaultSubtypeCode(defaultSubtypeCode), null);
	}

	public void disableSubtypes() throws GeodatabaseException {
		check(DisableSubtypes(), null);
	}

	@Override
	public IEnumRows search(String subfields, String whereClause,
			boolean recycling) throws GeodatabaseException {
		EnumRows enumRows = new EnumRows(this);
		// Both subfields and whereClause go through toCharArray, so neither may be null; the
		// caller's recycling flag is passed through unchanged.
		check(Search(subfields.toCharArray(), whereClause.toCharArray(), recycling, enumRows), enumRows);
		return enumRows;
	}

	public IEnumRows search(String subfields, String whereClause, IEnvelope envelope, 
			boolean recycling) throws GeodatabaseException 
	{
		EnumRows enumRows = new EnumRows(this);
		// This overload adds a spatial filter, and the envelope must be this package's Envelope or
		// the cast throws.
		check(Search(subfields.toCharArray(), whereClause.toCharArray(), (Envelope) envelope, recycling, enumRows),
				enumRows);
		return enumRows;
	}
	
	public IRow createRowObject() throws GeodatabaseException {
		Row row = new Row(this);
		// The native side initialises the empty Row created for this table; the row can then be
		// handed to insert.
		check(CreateRowObject(row), row);
		return row;
	}

	public void insert(IRow row) throws GeodatabaseException {
		// As with addField, the row must be the concrete Row type that createRowObject returns.
		check(Insert((Row) row), null);
	}

	public void update(IRow row) throws GeodatabaseException {
		check(Update((Row) row), null);
	}

	public void delete(IRow row) throws GeodatabaseException {
		check(Delete((Row) row), null);
	}

	public boolean isEditable() throws GeodatabaseException {
		Num result = new Num();
		check(IsEditable(result), null);
		// Any nonzero value counts as editable: 1 gives true and 0 gives false.
		return (result.value != 0);
	}

	@Override
	public int getRowCount() throws GeodatabaseException {
		Num result = new Num();
		check(GetRowCount(result), null);
		return (int) result.value;
	}

	@Override
	public IEnvelope getExtent() throws GeodatabaseException {
		Envelope envelope = new Envelope(this);
		// The extent is written into an Envelope owned by this table, and the envelope is also
		// passed to check.
		check(GetExtent(envelope), envelope);
		return envelope;
	}

	public void setWriteLock() throws GeodatabaseException {
		// This class does not record whether a lock is held, so the caller must pair this with
		// freeWriteLock.
		check(SetWriteLock(), null);
	}

	public void freeWriteLock() throws GeodatabaseException {
		check(FreeWriteLock(), null);
	}
	
	public void loadOnlyMode(boolean bLoadOnly)
			throws GeodatabaseException {
		// The flag goes straight to the native side, with no record of the current mode kept here.
		check(LoadOnlyMode(bLoadOnly), null);
	}
	
	/**
	 * Each native method returns an int status for check and writes any result into its output
	 * argument in place.
	 */
	private native int GetDefinition(StringBuilder result);

	private native int GetDocumentation(StringBuilder result);

	private native int SetDocumentation(String xml);
	
	private native int GetFieldInformation(FieldInfo fieldInfo);

	/**
	 * The parameter is typed to the concrete FieldDef, which is why getFields builds an
	 * ArrayList<FieldDef> first.
	 */
	private native int GetFields(List<FieldDef> fields);

	private native int CreateFieldDef(FieldDef fieldDef);

	private native int AddField(String xml);

	private native int AddField(FieldDef fieldDef);

	private native int AlterField(String xml);

	private native int DeleteField(char[] fieldName);

	private native int GetIndexes(List<String> indexes);

	private native int AddIndex(String xml);

	private native int DeleteIndex(char[] indexName);

	private native int CreateSubtype(String subtypeDefinition);

	private native int AlterSubtype(String subtypeDefinition);

	private native int DeleteSubtype(char[] subtypeName);

	private native int EnableSubtypes(char[] subtypeFieldName,
			String defaultSubtypeDefinition);

	private native int GetDefaultSubtypeCode(Num defaultSubtypeCode);

	private native int SetDefaultSubtypeCode(int defaultSubtypeCode);

	private native int DisableSubtypes();

	/**
	 * The subfields and where clause arrive as char arrays, and enumRows is filled in place.
	 */
	private native int Search(char[] subfields, char[] whereClause,
			boolean recycling, EnumRows enumRows);
	
	private native int Search(char[] subfields, char[] whereClause, Envelope envelope,
			boolean recycling, EnumRows enumRows);
	
	private native int CreateRowObject(Row row);

	private native int Insert(Row row);

	private native int Update(Row row);

	private native int Delete(Row row);

	private native int IsEditable(Num isEditable);

	private native int GetRowCount(Num rowCount);

	private native int GetExtent(Envelope extent);

	private native int SetWriteLock();

	private native int FreeWriteLock();

	private native int LoadOnlyMode(boolean loadOnly);

}
