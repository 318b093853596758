/*
 * Wraps a native multipoint shape buffer for Java callers. A constructor either adopts the handle
 * of an existing ShapeBuffer, or creates a native object and then sizes it or fills it from bytes,
 * throwing for any shape type that is not a multipoint. Each getter allocates an array sized from
 * the point count, lets a native method fill it, and passes the returned status code to check.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

public class MultiPointShapeBuffer extends ShapeBuffer implements IMultiPointShapeBuffer
{
	/**
	 * Takes over the other buffer's native handle and sets the source's handle to 0, so afterwards
	 * the native object is reached only through this wrapper; the parent is cast to Row.
	 */
	public MultiPointShapeBuffer(ShapeBuffer shapeBuffer)
	{
		super(TMultiPointShapeBuffer, (Row) shapeBuffer.parent);
		setHandle(shapeBuffer.getHandle());
		shapeBuffer.setHandle(0L);
	}

	public MultiPointShapeBuffer(IShapeBuffer.ShapeType type, int numPoints, Row parent)
			throws GeodatabaseException
	{
		super(TMultiPointShapeBuffer, parent);
		// Only the five multipoint variants reach Create; any other type throws before a native
		// object is created.
		switch (type.getType())
		{
		case shapeMultipoint:
		case shapeMultipointM:
		case shapeMultipointZM:
		case shapeMultipointZ:
		case shapeGeneralMultipoint:
		{
			// Create runs first so that Setup has a native object to size for numPoints points of
			// the given type id.
			Create();
			check(Setup(type.id(), numPoints), null);
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + type);
		}
		}
	}

	public MultiPointShapeBuffer(IShapeBuffer.ShapeType type, byte shapeBuffer[], Row parent)
			throws GeodatabaseException
	{
		super(TMultiPointShapeBuffer, parent);
		switch (type.getType())
		{
		case shapeMultipoint:
		case shapeMultipointM:
		case shapeMultipointZM:
		case shapeMultipointZ:
		case shapeGeneralMultipoint:
		{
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

	public double[] getExtent() throws GeodatabaseException
	{
		// Four doubles for the 2D extent, whereas the Z and M ranges below use two each.
		double extent[] = new double[4];
		check(GetExtent(extent), null);
		return extent;
	}

	public int getNumPoints() throws GeodatabaseException
	{
		Num numPoints = new Num();
		check(GetNumPoints(numPoints), null);
		return (int) numPoints.value;
	}

	public double[] getPoints() throws GeodatabaseException
	{
		// Two doubles per point, so 3 points give a 6-element array; getNumPoints makes its own
		// native call before this one.
		double points[] = new double[getNumPoints() * 2];
		check(GetPoints(points), null);
		return points;
	}

	public double[] getZExtent() throws GeodatabaseException
	{
		double range[] = new double[2];
		check(GetZExtent(range), null);
		return range;
	}

	public double[] getZs() throws GeodatabaseException
	{
		// One Z per point, so the array length equals the point count; getMs and getIDs size their
		// arrays the same way.
		double zs[] = new double[getNumPoints()];
		check(GetZs(zs), null);
		return zs;
	}

	public double[] getMExtent() throws GeodatabaseException
	{
		double range[] = new double[2];
		check(GetMExtent(range), null);
		return range;
	}

	public double[] getMs() throws GeodatabaseException
	{
		double ms[] = new double[getNumPoints()];
		check(GetMs(ms), null);
		return ms;
	}

	public int[] getIDs() throws GeodatabaseException
	{
		int ids[] = new int[getNumPoints()];
		check(GetIDs(ids), null);
		return ids;
	}

	/**
	 * Calls the same native Setup as the sizing constructor, on a buffer that already exists.
	 */
	void setup(IShapeBuffer.ShapeType type, int numPoints) throws GeodatabaseException
	{
		check(Setup(type.id(), numPoints), null);
	}

	public void calculateExtent() throws GeodatabaseException
	{
		// Native recomputation of the extent, with its status reported through check like the
		// getters.
		check(CalculateExtent(), null);
	}

	// native stuff
	private native long Create();

	private native void SetShapeBuffer(byte[] shapeBuffer);

	private native int GetExtent(double[] extent);

	private native int GetNumPoints(Num numPoints);

	private native int GetPoints(double[] xy);

	private native int GetZExtent(double[] zExtent);

	private native int GetZs(double[] zs);

	private native int GetMExtent(double[] mExtent);

	private native int GetMs(double[] ms);

	private native int GetIDs(int[] ids);

	private native int Setup(int type, int numPoints);

	private native int CalculateExtent();

}
