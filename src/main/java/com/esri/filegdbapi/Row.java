/*
 * Wraps one native geodatabase row. Every getter and setter turns the field name into a char
 * array, calls a private native method and hands the integer status it returns to check. Values
 * come back through out-parameters that the Java side allocates: a Num for numbers and null flags,
 * a nine-int array in C tm layout for dates, an eleven-int array for GUIDs, a StringBuilder for
 * text and a one-slot array for binary data. getGeometry reads a generic ShapeBuffer and rewraps
 * it by geometry type. The factory methods create shape buffers whose parent is this row, and
 * close releases the native row through dispose.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IPointShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.corebounce.util.IntegerUtilities;
import org.corebounce.util.UUIDGen;

public class Row extends FileGDBObject implements IRow {
	
	/**
	 * tm_year counts years from this base, so getDate adds it and setDate subtracts it; for
	 * example, a stored value of 100 reads back as year 2000.
	 */
	private static int CPP_TIMESTRUCT_YEAR_BASE = 1900;
	/**
	 * Shared zone set on every calendar that getDate returns.
	 */
	private static TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * TRow tags the native object type for FileGDBObject, and the parent ties this row to its
	 * owner.
	 */
	protected Row(FileGDBObject parent) {
		super(TRow, parent);
	}
	
	
	public boolean isNull(String fieldName) throws GeodatabaseException {
		Num result = new Num();
		check(IsNull(fieldName.toCharArray(), result), null);
		// The native call writes a flag into Num; any nonzero value counts as null.
		if (result.value != 0)
			return true;
		return false;
	}

	public void setNull(String fieldName) throws GeodatabaseException {
		check(SetNull(fieldName.toCharArray()), null);
	}

	public int getOID() throws GeodatabaseException {
		Num result = new Num();
		check(GetOID(result), null);
		// Num carries the value as a double that is narrowed to int here; the same applies to
		// getShort and getFloat.
		return (int) result.value;
	}

	public UUID getGlobalID() throws GeodatabaseException {
		int[] uuidv4ints = new int[11];
		// Native code fills the eleven ints, and ints2uuid packs them into the 16 UUID bytes.
		check(GetGlobalID(uuidv4ints), null);
		return ints2uuid(uuidv4ints);
	}

	public IShapeBuffer getGeometry() throws GeodatabaseException {
		// A plain buffer is filled first so that its geometry type can be read. It is also passed
		// to check, unlike the null that the scalar getters pass.
		ShapeBuffer result = new ShapeBuffer(TShapeBuffer, this);
		check(GetGeometry(result), result);	
		// Point, multipoint, polyline/polygon and multipatch each get a typed wrapper built from
		// the generic buffer. Any other type skips every case, and the untyped ShapeBuffer is
		// returned.
		switch (result.getGeometryType()) {
			case esriGeometryPoint: {
				result = new PointShapeBuffer(result);
			} break;
			case esriGeometryMultipoint: {
				result = new MultiPointShapeBuffer(result);
			} break;
			case esriGeometryPolyline:
			case esriGeometryPolygon: {
				result = new MultiPartShapeBuffer(result);
			} break;
			case esriGeometryMultiPatch: {
				return new MultiPatchShapeBuffer(result);					
			}
		}
		return result;
	}

	public void setGeometry(IShapeBuffer shapeBuffer) throws GeodatabaseException {
		// The argument must be a ShapeBuffer or the cast throws ClassCastException, so other
		// IShapeBuffer implementations are rejected.
		check(SetGeometry((ShapeBuffer)shapeBuffer), null);
	}

	public short getShort(String fieldName) throws GeodatabaseException {
		Num result = new Num();
		check(GetShort(fieldName.toCharArray(), result), null);
		return (short) result.value;
	}

	public void setShort(String fieldName, short value) throws GeodatabaseException {
		check(SetShort(fieldName.toCharArray(), value), null);
	}

	public int getInteger(String fieldName) throws GeodatabaseException {
		Num result = new Num();
		check(GetInteger(fieldName.toCharArray(), result), null);
		return (int) result.value;
	}

	public void setInteger(String fieldName, int value) throws GeodatabaseException {
		check(SetInteger(fieldName.toCharArray(), value), null);
	}

	public float getFloat(String fieldName) throws GeodatabaseException {
		Num result = new Num();
		check(GetFloat(fieldName.toCharArray(), result), null);
		return (float) result.value;
	}

	public void setFloat(String fieldName, float value) throws GeodatabaseException {
		check(SetFloat(fieldName.toCharArray(), value), null);
	}

	public double getDouble(String fieldName) throws GeodatabaseException {
		Num result = new Num();
		check(GetDouble(fieldName.toCharArray(), result), null);
		return result.value;
	}

	public void setDouble(String fieldName, double value) throws GeodatabaseException {
		check(SetDouble(fieldName.toCharArray(), value), null);
	}

	public GregorianCalendar getDate(String fieldName) throws GeodatabaseException {
		int[] dateStruct = new int[9];
		check(GetDate(fieldName.toCharArray(), dateStruct), null);
		// Index mapping: [5] years since 1900, [4] month 0-based like Calendar.MONTH, [3] day of
		// month, [2] hour, [1] minute, [0] second. Weekday, yearday and isdst ([6] to [8]) are not
		// read.
		GregorianCalendar result = new GregorianCalendar(CPP_TIMESTRUCT_YEAR_BASE + dateStruct[5], dateStruct[4], dateStruct[3], dateStruct[2], dateStruct[1], dateStruct[0]);
		// The zone is set after the fields have been filled in from the tm values.
		result.setTimeZone(UTC);
		return result;
	}

	public void setDate(String fieldName, GregorianCalendar date) throws GeodatabaseException {
		// Written in the same tm layout GetDate reads. Year is made relative to 1900 and yday made
		// 0-based, e.g. 1 January gives yday 0, and wday from Sunday 0. isdst -1 marks daylight
		// saving as unknown.
		int[] timeStruct= {
			date.get(Calendar.SECOND),//sec  [0] returned by GetDate, passed to SetDate
			date.get(Calendar.MINUTE),//min  [1] 
			date.get(Calendar.HOUR_OF_DAY),//hour [2] 
			date.get(Calendar.DAY_OF_MONTH),//mday [3] 
			date.get(Calendar.MONTH),//month [4] 
			date.get(Calendar.YEAR)-CPP_TIMESTRUCT_YEAR_BASE,//year [5] 
			date.get(Calendar.DAY_OF_WEEK)-1,//wday [6]
			date.get(Calendar.DAY_OF_YEAR)-1, //yday [7]
			-1 };//isdst [8]
		check(SetDate(fieldName.toCharArray(), timeStruct), null);
	}

	public String getString(String fieldName) throws GeodatabaseException {
		StringBuilder result = new StringBuilder();
		// Native code appends the text to the empty builder, so nothing appended means an empty
		// string.
		check(GetString(fieldName.toCharArray(), result), null);
		return result.toString();
	}

	public void setString(String fieldName, String value) throws GeodatabaseException {
		// A null value throws NullPointerException at toCharArray before any native call.
		check(SetString(fieldName.toCharArray(), value.toCharArray()), null);
	}

	public UUID getGUID(String fieldName) throws GeodatabaseException {
		int[] uuidv4ints = new int[11];
		check(GetGUID(fieldName.toCharArray(), uuidv4ints), null);
		return ints2uuid(uuidv4ints);
	}

	public void setGUID(String fieldName, UUID guid) throws GeodatabaseException {
		// uuid2ints splits the UUID into the same eleven-int layout that GetGUID fills.
		int[] uuidv4ints = uuid2ints(guid);
		check(SetGUID(fieldName.toCharArray(), uuidv4ints), null);
	}

	public String getXML(String fieldName) throws GeodatabaseException {
		StringBuilder result = new StringBuilder();
		check(GetXML(fieldName.toCharArray(), result), null);
		return result.toString();
	}

	public void setXML(String fieldName, String xml) throws GeodatabaseException {
		// Unlike setString, the XML is handed over as a String, not a char array.
		check(SetXML(fieldName.toCharArray(), xml), null);
	}

	public byte[] getBinary(String fieldName) throws GeodatabaseException {
		// A one-slot array lets native code store a newly made byte array. If the slot is left
		// unset, the method returns null.
		byte[][] result = new byte[1][];
		check(GetBinary(fieldName.toCharArray(), result), null);
		return result[0];
	}

	public void setBinary(String fieldName, byte[] binary) throws GeodatabaseException {
		check(SetBinary(fieldName.toCharArray(), binary), null);
	}

	public IFieldInfo getFieldInformation() throws GeodatabaseException {
		// The FieldInfo is parented to this row and also handed to check.
		FieldInfo result = new FieldInfo(this);
		check(GetFieldInformation(result), result);	
		return result;
	}

	public List<IFieldDef> getFields() throws GeodatabaseException {
		// Native code adds FieldDef objects to this list. It is then copied because a
		// List<FieldDef> cannot be returned as a List<IFieldDef>.
		List<FieldDef> result = new ArrayList<FieldDef>();
		check(GetFields(result), null);
		return new ArrayList<IFieldDef>(result);
	}

	/**
	 * The factories give the new buffer this row as its parent. The byte[] overloads take existing
	 * shape bytes, and the others take counts that size the buffer.
	 */
	public IMultiPartShapeBuffer newMultiPartShapeBuffer(
			IShapeBuffer.ShapeType shapeType, int numParts, int numPoints,
			int numCurves, int properties) throws GeodatabaseException {
		return new MultiPartShapeBuffer(shapeType, numParts, numPoints, numCurves, properties, this);
	}

	public IMultiPartShapeBuffer newMultiPartShapeBuffer(
			IShapeBuffer.ShapeType shapeType, byte[] buffer) throws GeodatabaseException {
		return new MultiPartShapeBuffer(shapeType, buffer, this);
	}

	public IMultiPatchShapeBuffer newMultiPatchShapeBuffer(
			IShapeBuffer.ShapeType shapeType, int numParts, int numPoints,
			int properties, int numTextures, int numMaterials) throws GeodatabaseException {
		return new MultiPatchShapeBuffer(shapeType, numParts, numPoints, properties, numTextures, numMaterials, this);
	}

	public IMultiPatchShapeBuffer newMultiPatchShapeBuffer(
			IShapeBuffer.ShapeType shapeType, byte[] buffer) throws GeodatabaseException {
		return new MultiPatchShapeBuffer(shapeType, buffer, this);
	}

	public IMultiPointShapeBuffer newMultiPointShapeBuffer(
			IShapeBuffer.ShapeType shapeType, int numPoints) throws GeodatabaseException {
		return new MultiPointShapeBuffer(shapeType, numPoints, this);
	}

	public IMultiPointShapeBuffer newMultiPointShapeBuffer(
			IShapeBuffer.ShapeType shapeType, byte[] buffer) throws GeodatabaseException {
		return new MultiPointShapeBuffer(shapeType, buffer, this);
	}

	public IPointShapeBuffer newPointShapeBuffer(
			IShapeBuffer.ShapeType shapeType) throws GeodatabaseException {
		return new PointShapeBuffer(shapeType, this);
	}

	public IPointShapeBuffer newPointShapeBuffer(
			IShapeBuffer.ShapeType shapeType, byte[] buffer) throws GeodatabaseException {
		return new PointShapeBuffer(shapeType, buffer, this);
	}

	/**
	 * Every int-returning native method reports a status code that its public caller passes to
	 * check.
	 */
	private native int IsNull(char[] fieldName, Num result);
	private native int SetNull(char[] fieldName);
	private native int GetOID(Num result);
	private native int GetGlobalID(int[] uuidv4ints); //uuidv4ints size 11: one 32 bit, two 16 bit, eight 8 bit values
	private native int GetGeometry(ShapeBuffer result);
	private native int SetGeometry(ShapeBuffer shapeBuffer);
	private native int GetShort(char[] fieldName, Num result);
	private native int SetShort(char[] fieldName, short value);
	private native int GetInteger(char[] fieldName, Num result);
	private native int SetInteger(char[] fieldName, int value);
	private native int GetFloat(char[] fieldName, Num result);
	private native int SetFloat(char[] fieldName, float value);
	private native int GetDouble(char[] fieldName, Num result);
	private native int SetDouble(char[] fieldName, double value);
	private native int GetDate(char[] fieldName, int[] dateStruct); //dateStruct size 9, tm struct layout
	private native int SetDate(char[] fieldName, int[] timeStruct); //timeStruct size 9 
	private native int GetString(char[] fieldName, StringBuilder result);
	private native int SetString(char[] fieldName, char[] value);
	private native int GetGUID(char[] fieldName, int[] uuidv4ints); //uuidv4ints size 11
	private native int SetGUID(char[] fieldName, int[] uuidv4ints); //uuidv4ints size 11
	private native int GetXML(char[] fieldName, StringBuilder result);
	private native int SetXML(char[] fieldName, String xml);
	private native int GetBinary(char[] fieldName, byte[][] result);
	private native int SetBinary(char[] fieldName, byte[] value);
	private native int GetFieldInformation(FieldInfo result);
	private native int GetFields(List<FieldDef> result);

	/**
	 * Packs the GUID parts into bytes with the most significant byte first: int 0 gives bytes 0 to
	 * 3, ints 1 and 2 give two bytes each, and ints 3 to 10 give their low byte. For example,
	 * uuidv4ints[1] = 0x1234 gives bytes 0x12, 0x34, and any higher bits are dropped.
	 */
	private static UUID ints2uuid(int[] uuidv4ints) {
		return UUIDGen.createUUIDfromBytes(new byte[] {
				 (byte)IntegerUtilities.bits24_31(uuidv4ints[0])
				,(byte)IntegerUtilities.bits16_23(uuidv4ints[0])
				,(byte)IntegerUtilities.bits8_15(uuidv4ints[0])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[0])
				,(byte)IntegerUtilities.bits8_15(uuidv4ints[1])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[1])
				,(byte)IntegerUtilities.bits8_15(uuidv4ints[2])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[2])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[3])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[4])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[5])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[6])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[7])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[8])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[9])
				,(byte)IntegerUtilities.bits0_7(uuidv4ints[10]) });
	}

	/**
	 * Follows the layout of ints2uuid in reverse. The & 0xFF keeps the last eight values in 0 to
	 * 255, so byte 0xF0 becomes 240 and not -16.
	 */
	private static int[] uuid2ints(UUID uuid) {
		byte[] bytes = UUIDGen.asBytes(uuid);
		return new int[] {
				IntegerUtilities.bytesToInt(bytes[0], bytes[1], bytes[2],  bytes[3])
				,IntegerUtilities.byteByteToU32(bytes[4], bytes[5])
				,IntegerUtilities.byteByteToU32(bytes[6], bytes[7])
				,bytes[8] & 0xFF
				,bytes[9] & 0xFF
				,bytes[10] & 0xFF
				,bytes[11] & 0xFF
				,bytes[12] & 0xFF
				,bytes[13] & 0xFF
				,bytes[14] & 0xFF
				,bytes[15] & 0xFF };
	}
	
	
	/**
	 * Final, so subclasses cannot change how the row is closed; closing goes through dispose.
	 */
	@Override
	public final void close() {
		super.dispose();
	}

}
