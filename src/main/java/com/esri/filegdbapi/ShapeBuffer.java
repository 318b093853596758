/*
 * Wraps a native shape buffer. The has* queries pass the raw integer of a given ShapeType to
 * native code and return its boolean unchecked. getShapeType and getGeometryType read a Num
 * through check and map it to ShapeType or GeometryType. Row builds a generic instance to read
 * geometry and then rewraps it by geometry type.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

public class ShapeBuffer  extends FileGDBObject implements IShapeBuffer {

	/**
	 * The caller supplies the native type tag; Row passes TShapeBuffer for generic reads.
	 */
	protected ShapeBuffer(int nativeType, Row parent) {
		super(nativeType, parent);
	}

	/**
	 * Returns the native success flag directly, with no check, so a failed allocation shows only
	 * as false.
	 */
	public boolean allocate(int size) {
		return Allocate(size);
	}

	public boolean isEmpty() {
		return IsEmpty();
	}

	public void setEmpty() {
		SetEmpty();
	}

	/**
	 * The has* queries test the shapeType they are given, not the type stored in this buffer.
	 */
	public boolean hasZs(ShapeType shapeType) {
		return HasZs(shapeType.getRaw());
	}

	public boolean hasMs(ShapeType shapeType) {
		return HasMs(shapeType.getRaw());
	}

	public boolean hasIDs(ShapeType shapeType) {
		return HasIDs(shapeType.getRaw());
	}

	public boolean hasCurves(ShapeType shapeType) {
		return HasCurves(shapeType.getRaw());
	}

	public boolean hasNormals(ShapeType shapeType) {
		return HasNormals(shapeType.getRaw());
	}

	public boolean hasTextures(ShapeType shapeType) {
		return HasTextures(shapeType.getRaw());
	}

	public boolean hasMaterials(ShapeType shapeType) {
		return HasMaterials(shapeType.getRaw());
	}

	public byte[] shapeBuffer() {
		return GetShapeBuffer();
	}

	public ShapeType getShapeType() throws GeodatabaseException {
		Num result = new Num();
		check(GetShapeType(result), null);
		// The Num value is narrowed to int and wrapped as a ShapeType.
		return new ShapeType((int) result.value);
	}

	public GeometryType getGeometryType() throws GeodatabaseException {
		Num result = new Num();
		check(GetGeometryType(result), null);
		// The native integer is mapped to the GeometryType enum that Row.getGeometry switches on.
		return GeometryType.valueOf((int) result.value);
	}

	private native boolean Allocate(int size);
	private native boolean IsEmpty();
	private native void SetEmpty();
	private native boolean HasZs(int shapeType);
	private native boolean HasMs(int shapeType);
	private native boolean HasIDs(int shapeType);
	private native boolean HasCurves(int shapeType);
	private native boolean HasNormals(int shapeType);
	private native boolean HasTextures(int shapeType);
	private native boolean HasMaterials(int shapeType);
	private native int GetShapeType(Num result);
	private native int GetGeometryType(Num result);
	private native byte[] GetShapeBuffer();

}
