package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

/**
 * Java wrapper over a native multipoint shape buffer; every getter allocates the output array on
 * the Java side and the native call fills it, with a nonzero status turned into an exception by
 * check.
 */
public class MultiPointShapeBuffer extends ShapeBuffer implements IMultiPointShapeBuffer
{
	/**
	 * Takes over the native handle of an existing buffer; the old buffer's handle is zeroed so
	 * only this object refers to it afterwards.
	 */
	public MultiPointShapeBuffer(ShapeBuffer sboldshapetype)
	{
		super(TMultiPointShapeBuffer, (Row) sboldshapetype.parent);
		setHandle(sboldshapetype.getHandle());
		sboldshapetype.setHandle(0L);
	}

	/**
	 * Only multipoint shape types are accepted; any other type throws before a native buffer is
	 * created.
	 */
	public MultiPointShapeBuffer(IShapeBuffer.ShapeType t, int pointLength, Row prnt)
			throws GeodatabaseException
	{
		super(TMultiPointShapeBuffer, prnt);
		switch (t.getType())
		{
		case shapeMultipoint:
		case shapeMultipointM:
		case shapeMultipointZM:
		case shapeMultipointZ:
		case shapeGeneralMultipoint:
		{
			// Create must run before Setup or SetShapeBuffer, which act on the handle it makes.
			Create();
			check(Setup(t.id(), pointLength), null);
			break;
		}
		default:
		{
			throw new GeodatabaseException("Illegal type:" + t);
		}
		}
	}

	public MultiPointShapeBuffer(IShapeBuffer.ShapeType t, byte shape[], Row prnt)
			throws GeodatabaseException
	{
		super(TMultiPointShapeBuffer, prnt);
		switch (t.getType())
		{
		case shapeMultipoint:
		case shapeMultipointM:
		case shapeMultipointZM:
		case shapeMultipointZ:
		case shapeGeneralMultipoint:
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

	public double[] getExtent() throws GeodatabaseException
	{
		// Four slots, filled by the native extent call.
		double g[] = new double[4];
		check(GetExtent(g), null);
		return g;
	}

	public int getNumPoints() throws GeodatabaseException
	{
		Num Numpoints = new Num();
		check(GetNumPoints(Numpoints), null);
		return (int) (Numpoints.value);
	}

	public double[] getPoints() throws GeodatabaseException
	{
		// Two doubles per point, x then y, so 3 points need an array of 6.
		double pp[] = new double[getNumPoints() * 2];
		check(GetPoints(pp), null);
		return pp;
	}

	public double[] getZExtent() throws GeodatabaseException
	{
		double zzz[] = new double[2];
		check(GetZExtent(zzz), null);
		return zzz;
	}

	public double[] getZs() throws GeodatabaseException
	{
		// One Z per point; sized from the current point count, so it must be read after the count
		// is final.
		double zz[] = new double[getNumPoints()];
		check(GetZs(zz), null);
		return zz;
	}

	public double[] getMExtent() throws GeodatabaseException
	{
		double MMM[] = new double[2];
		check(GetMExtent(MMM), null);
		return MMM;
	}

	public double[] getMs() throws GeodatabaseException
	{
		double MM[] = new double[getNumPoints()];
		check(GetMs(MM), null);
		return MM;
	}

	public int[] getIDs() throws GeodatabaseException
	{
		int IDs[] = new int[getNumPoints()];
		check(GetIDs(IDs), null);
		return IDs;
	}

	void setup(IShapeBuffer.ShapeType type, int numpoints) throws GeodatabaseException
	{
		check(Setup(type.id(), numpoints), null);
	}

	public void calculateExtent() throws GeodatabaseException
	{
		check(CalculateExtent(), null);
	}

	// native stuff
	private native long Create();

	private native void SetShapeBuffer(byte[] shapeBuffer);

	private native int GetExtent(double[] xmin);

	private native int GetNumPoints(Num Numpoints);

	private native int GetPoints(double[] xy);

	private native int GetZExtent(double[] Zextent);

	private native int GetZs(double[] Zs);

	private native int GetMExtent(double[] Mextent);

	private native int GetMs(double[] Ms);

	private native int GetIDs(int[] ids);

	private native int Setup(int type, int numpoints);

	private native int CalculateExtent();

}
