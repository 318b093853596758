package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

/**
 * Shape buffer for types shapePolygon, shapePolyline, shapeGeneralPolygon and shapeGeneralPolyline.
 *
 */
public class MultiPartShapeBuffer extends ShapeBuffer implements IMultiPartShapeBuffer {

    /**
     * Constructor.
     *
     * @param shapeBuffer A ShapeBuffer whose native handle is taken over. The original ShapeBuffer object will not be
     * functional again.
     */
    public MultiPartShapeBuffer(ShapeBuffer shapeBuffer) {
        // The parent is taken from the source buffer, so both objects report the same Row.
        super(TMultiPartShapeBuffer, (Row) shapeBuffer.parent);
        // Ownership of the native handle moves here. From now on this object alone should be used
        // to reach the native geometry.
        this.setHandle(shapeBuffer.getHandle());
        // Zeroing the source handle leaves exactly one Java object holding the native handle. If
        // the line were removed, both objects would keep the same handle.
        shapeBuffer.setHandle(0L);
    }

    /**
     * Constructor.
     *
     * @param type Shape type. Should be one of ShapeType.shapeGeneralPolygon, ShapeType.shapeGeneralPolyline, ShapeType.shapePolygon, ShapeType.shapePolyline,
     * ShapeType.shapePolygonM, ShapeType.shapePolylineM, ShapeType.shapePolygonZ, ShapeType.shapePolylineZ, ShapeType.shapePolygonZM or
     * ShapeType.shapePolylineZM.
     * @param numParts Number of polygon (s) or polylines.
     * @param numPoints Number of points.
     * @param numCurves Number of curves in the geometry.
     * @param properties Shape properties.
     * @param parent Parent object.
     * @throws GeodatabaseException
     */
    public MultiPartShapeBuffer(IShapeBuffer.ShapeType type, int numParts, int numPoints, int numCurves, int properties, Row parent) throws GeodatabaseException {
        super(TMultiPartShapeBuffer, parent);
        // Only polyline and polygon types, including the M, Z, ZM and general variants, are
        // accepted. Any other type throws before Create runs, so no native object is made for it.
        switch (type.getType()) {
            case shapePolyline:
            case shapePolylineM:
            case shapePolylineZM:
            case shapePolylineZ:
            case shapePolygon:
            case shapePolygonM:
            case shapePolygonZM:
            case shapePolygonZ:
            case shapeGeneralPolyline:
            case shapeGeneralPolygon:
                // Create must run before Setup, because Setup works on the native object that
                // Create makes. The long that Create returns is not kept here.
                Create();
                // As in setup(), a failing status from Setup is thrown by check.
                check(Setup(type.id(), numParts, numPoints, numCurves, properties), null);
                return;
            default:
                throw new GeodatabaseException("Illegal type:" + type);
        }
    }

    /**
     * Constructor.
     *
     * @param type Shape type. Should be one of ShapeType.shapeGeneralPolygon, ShapeType.shapeGeneralPolyline, ShapeType.shapePolygon, ShapeType.shapePolyline,
     * ShapeType.shapePolygonM, ShapeType.shapePolylineM, ShapeType.shapePolygonZ, ShapeType.shapePolylineZ, ShapeType.shapePolygonZM or
     * ShapeType.shapePolylineZM.
     * @param shapeBuffer Shape information.
     * @param parent Parent object.
     * @throws GeodatabaseException
     */
    public MultiPartShapeBuffer(IShapeBuffer.ShapeType type, byte[] shapeBuffer, Row parent) throws GeodatabaseException {
        super(TMultiPartShapeBuffer, parent);
        // This uses the same type filter as the sizing constructor, so a byte buffer can only be
        // wrapped under a polyline or polygon type.
        switch (type.getType()) {
            case shapePolyline:
            case shapePolylineM:
            case shapePolylineZM:
            case shapePolylineZ:
            case shapePolygon:
            case shapePolygonM:
            case shapePolygonZM:
            case shapePolygonZ:
            case shapeGeneralPolyline:
            case shapeGeneralPolygon:
                Create();
                // The bytes are loaded into the native object after Create. SetShapeBuffer returns
                // void, so nothing is checked at this point.
                SetShapeBuffer(shapeBuffer);
                return;
            default:
                throw new GeodatabaseException("Illegal type:" + type);
        }
    }

    /**
     * Get geometry's minimum bounding rectangle.
     *
     * @return Extent given as: [0] xmin [1] ymin [2] xmax [3] ymax
     * @throws GeodatabaseException
     */
    @Override
    public double[] getExtent() throws GeodatabaseException {
        // Four slots are filled in the order xmin, ymin, xmax, ymax.
        double[] extent = new double[4];
        check(GetExtent(extent), null);
        return extent;
    }

    /**
     * Get number of parts.
     *
     * @return Number of parts.
     * @throws GeodatabaseException
     */
    @Override
    public int getNumParts() throws GeodatabaseException {
        Num numParts = new Num();
        check(GetNumParts(numParts), null);
        // The count comes back as a Num and is narrowed to int. That int then sizes the arrays in
        // getParts and the other getters.
        return (int) numParts.value;
    }

    /**
     * Get number of points.
     *
     * @return Number of points.
     * @throws GeodatabaseException
     */
    @Override
    public int getNumPoints() throws GeodatabaseException {
        Num numPoints = new Num();
        check(GetNumPoints(numPoints), null);
        return (int) numPoints.value;
    }

    /**
     * Get array of part numbers.
     *
     * @return Array of part numbers.
     * @throws GeodatabaseException
     */
    @Override
    public int[] getParts() throws GeodatabaseException {
        // The array is sized from the current part count, so each call makes one extra native call
        // to read that count first.
        int[] parts = new int[getNumParts()];
        check(GetParts(parts), null);
        return parts;
    }

    /**
     * Set array of part numbers.
     *
     * @param parts Array of part numbers.
     * @throws GeodatabaseException
     */
    @Override
    public void setParts(int[] parts) throws GeodatabaseException {
        check(SetParts(parts), null);
    }

    /**
     * Get array of points Length of array is numPoints * 2.
     *
     * @return Array of points Length of array is numPoints * 2.
     * @throws GeodatabaseException
     */
    @Override
    public double[] getPoints() throws GeodatabaseException {
        // Points are stored as interleaved x,y pairs, so the array holds two doubles per point.
        // For example, 5 points give 10 doubles.
        double[] points = new double[getNumPoints() * 2];
        check(GetPoints(points), null);
        return points;
    }

    /**
     * Set array of points Length of array should be numPoints * 2.
     *
     * @param points Array of points Length of array should be numPoints * 2
     * @throws GeodatabaseException
     */
    @Override
    public void setPoints(double[] points) throws GeodatabaseException {
        check(SetPoints(points), null);
    }

    /**
     * Get z axis minimum bounding range.
     *
     * @return Range given as: [0] zmin [1] zmax
     * @throws GeodatabaseException
     */
    @Override
    public double[] getZExtent() throws GeodatabaseException {
        double[] range = new double[2];
        check(GetZExtent(range), null);
        return range;
    }

    /**
     * Get array of z values.
     *
     * @return Array of z values.
     * @throws GeodatabaseException
     */
    @Override
    public double[] getZs() throws GeodatabaseException {
        // There is one z value per point, so this array is half the length of the array from
        // getPoints.
        double[] zs = new double[getNumPoints()];
        check(GetZs(zs), null);
        return zs;
    }

    /**
     * Set array of z values.
     *
     * @param z Array of z values.
     * @throws GeodatabaseException
     */
    @Override
    public void setZs(double[] z) throws GeodatabaseException {
        check(SetZs(z), null);
    }

    /**
     * Get m axis minimum bounding range.
     *
     * @return Range given as: [0] mmin [1] mmax
     * @throws GeodatabaseException
     */
    @Override
    public double[] getMExtent() throws GeodatabaseException {
        double[] range = new double[2];
        check(GetMExtent(range), null);
        return range;
    }

    /**
     * Get array of m values.
     *
     * @return Array of m values.
     * @throws GeodatabaseException
     */
    @Override
    public double[] getMs() throws GeodatabaseException {
        double[] ms = new double[getNumPoints()];
        check(GetMs(ms), null);
        return ms;
    }

    /**
     * Get number of curves in the geometry.
     *
     * @return Number of curves in the geometry.
     * @throws GeodatabaseException
     */
    @Override
    public int getNumCurves() throws GeodatabaseException {
        Num numCurves = new Num();
        check(GetNumCurves(numCurves), null);
        return (int) numCurves.value;
    }

    /**
     * Get the curves of the geometry. Length of array is numCurves.
     *
     * @return Curve data. Length of the array is numCurves.
     * @throws GeodatabaseException
     */
    @Override
    public byte[] getCurves() throws GeodatabaseException {
        // The array has one byte per curve count, as reported by GetNumCurves.
        byte[] curves = new byte[getNumCurves()];
        check(GetCurves(curves), null);
        return curves;
    }

    /**
     * Get: IDs for each point in geometry; size is numPoints.
     *
     * @return Point ID for each values. Length of array is numPoints.
     * @throws GeodatabaseException
     */
    @Override
    public int[] getIDs() throws GeodatabaseException {
        int[] ids = new int[getNumPoints()];
        check(GetIDs(ids), null);
        return ids;
    }

    /**
     * Sets up the buffer through the native Setup call.
     *
     * @param t Shape type.
     * @param _numParts Number of parts.
     * @param _numPoints Number of points.
     * @param _numCurves Number of curves.
     * @param _properties Shape properties.
     * @throws GeodatabaseException
     */
    void setup(IShapeBuffer.ShapeType t, int _numParts, int _numPoints, int _numCurves, int _properties) throws GeodatabaseException {
        // The same checked Setup call as the constructor makes. A nonzero status becomes a
        // GeodatabaseException.
        check(Setup(t.id(), _numParts, _numPoints, _numCurves, _properties), null);
    }

    /**
     * Fill in the extent based on the geometry information in the shape buffer. Call calculateExtent after editing the array of points, so
     * that the extent will reflect the changes.
     *
     * @throws GeodatabaseException
     */
    @Override
    public void calculateExtent() throws GeodatabaseException {
        // Editing points does not update the stored extent by itself, so call this after any point
        // change.
        check(CalculateExtent(), null);
    }

    /**
     * Packs the curves of the shape buffer.
     *
     * @throws GeodatabaseException
     */
    @Override
    public void packCurves() throws GeodatabaseException {
        check(PackCurves(), null);
    }

    private native long Create();

    private native void SetShapeBuffer(byte[] buf);

    private native int GetExtent(double[] ret);

    private native int GetNumParts(Num ret);

    private native int GetNumPoints(Num ret);

    private native int GetParts(int[] ret);

    private native int SetParts(int[] x);

    private native int GetPoints(double[] ret);

    private native int SetPoints(double[] x);

    private native int GetZExtent(double[] ret);

    private native int GetZs(double[] ret);

    private native int SetZs(double[] x);

    private native int GetMExtent(double[] ret);

    private native int GetMs(double[] ret);

    private native int GetNumCurves(Num ret);

    private native int GetCurves(byte[] ret);

    private native int GetIDs(int[] ret);

    private native int Setup(int t, int _numParts, int _numPoints, int _numCurves, int _properties);

    private native int CalculateExtent();

    private native int PackCurves();

}
