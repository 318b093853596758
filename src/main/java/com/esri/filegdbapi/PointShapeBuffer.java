/*
 * Wraps a native single-point shape buffer. A constructor either adopts an existing ShapeBuffer's
 * handle, or accepts only point shape types, creates a native object and then sets its type or
 * loads it from a byte array. Each accessor passes a one- or two-element array to a native method,
 * checks the returned status and unwraps the value.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IPointShapeBuffer;
import com.esri.filegdb.IShapeBuffer;

public class PointShapeBuffer extends ShapeBuffer implements IPointShapeBuffer
{
	/**
	 * Moves the native handle from the given buffer and sets the source's handle to 0, leaving
	 * this wrapper as its only holder.
	 */
	public PointShapeBuffer(ShapeBuffer shapeBuffer)
	{
		super(TPointShapeBuffer, (Row) shapeBuffer.parent);
		setHandle(shapeBuffer.getHandle());
		shapeBuffer.setHandle(0L);
	}

	public PointShapeBuffer(IShapeBuffer.ShapeType type, Row parent) throws GeodatabaseException
	{
		super(TPointShapeBuffer, parent);
		// Only the five point variants are accepted; others throw before Create runs.
		switch (type.getType())
		{
		case shapePoint:
		case shapePointM:
		case shapePointZM:
		case shapePointZ:
		case shapeGeneralPoint:
		{
			Create();
			Setup(type.id());
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + type);
		}
		}
	}

	public PointShapeBuffer(IShapeBuffer.ShapeType type, byte shapeBuffer[], Row parent)
			throws GeodatabaseException
	{
		super(TPointShapeBuffer, parent);
		switch (type.getType())
		{
		case shapePoint:
		case shapePointM:
		case shapePointZM:
		case shapePointZ:
		case shapeGeneralPoint:
		{
			// Create runs first so that SetShapeBuffer has a native object to load the bytes into.
			Create();
			SetShapeBuffer(shapeBuffer);
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + type);
		}
		}
	}

	public double[] getPoint() throws GeodatabaseException
	{
		// x and y come back in a two-element array filled by the native call.
		double pt[] = new double[2];
		check(GetPoint(pt), null);
		return pt;
	}

	public double getZ() throws GeodatabaseException
	{
		// Single-element arrays act as out-parameters for the native call; getM and getID use the
		// same pattern.
		double z[] = new double[1];
		check(GetZ(z), null);
		return z[0];
	}

	public double getM() throws GeodatabaseException
	{
		double m[] = new double[1];
		check(GetM(m), null);
		return m[0];
	}

	public int getID() throws GeodatabaseException
	{
		int id[] = new int[1];
		check(GetID(id), null);
		return id[0];
	}

	/**
	 * Applies a type id to the existing native buffer through Setup, with its status passed to
	 * check.
	 */
	public void setup(IShapeBuffer.ShapeType type) throws GeodatabaseException
	{
		check(Setup(type.id()), null);
	}

	// native stuff
	private native long Create();

	private native void SetShapeBuffer(byte[] shapeBuffer);

	private native int GetPoint(double[] xy);

	private native int GetZ(double[] z);

	private native int GetM(double[] m);

	private native int GetID(int[] id);

	private native int Setup(int type);
}
