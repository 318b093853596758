package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IPointShapeBuffer;
import com.esri.filegdb.IShapeBuffer;

/**
 * Java wrapper over a native single-point shape buffer; values come back through one-element
 * arrays filled by native calls.
 */
public class PointShapeBuffer extends ShapeBuffer implements IPointShapeBuffer
{
	/**
	 * Moves the native handle from the given buffer and zeroes it there, leaving that buffer
	 * without it.
	 */
	public PointShapeBuffer(ShapeBuffer sboldshapetype)
	{
		super(TPointShapeBuffer, (Row) sboldshapetype.parent);
		setHandle(sboldshapetype.getHandle());
		sboldshapetype.setHandle(0L);
	}

	/**
	 * Only point shape types are accepted; others throw before any native buffer exists.
	 */
	public PointShapeBuffer(IShapeBuffer.ShapeType t, Row ownr) throws GeodatabaseException
	{
		super(TPointShapeBuffer, ownr);
		switch (t.getType())
		{
		case shapePoint:
		case shapePointM:
		case shapePointZM:
		case shapePointZ:
		case shapeGeneralPoint:
		{
			// Create must precede Setup or SetShapeBuffer, which need its handle.
			Create();
			Setup(t.id());
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + t);
		}
		}
	}

	public PointShapeBuffer(IShapeBuffer.ShapeType t, byte shape[], Row ownr)
			throws GeodatabaseException
	{
		super(TPointShapeBuffer, ownr);
		switch (t.getType())
		{
		case shapePoint:
		case shapePointM:
		case shapePointZM:
		case shapePointZ:
		case shapeGeneralPoint:
		{
			Create();
			SetShapeBuffer(shape);
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + t);
		}
		}
	}

	public double[] getPoint() throws GeodatabaseException
	{
		// Two slots, x then y.
		double pt[] = new double[2];
		check(GetPoint(pt), null);
		return pt;
	}

	public double getZ() throws GeodatabaseException
	{
		double z[] = new double[1];
		check(GetZ(z), null);
		return z[0];
	}

	public double getM() throws GeodatabaseException
	{
		double Ms[] = new double[1];
		check(GetM(Ms), null);
		return Ms[0];
	}

	public int getID() throws GeodatabaseException
	{
		int i[] = new int[1];
		check(GetID(i), null);
		return i[0];
	}

	public void setup(IShapeBuffer.ShapeType type) throws GeodatabaseException
	{
		check(Setup(type.id()), null);
	}

	// native stuff
	private native long Create();

	private native void SetShapeBuffer(byte[] shapeBuffer);

	private native int GetPoint(double[] xy);

	private native int GetZ(double[] z);

	private native int GetM(double[] Ms);

	private native int GetID(int[] id);

	private native int Setup(int type);
}
