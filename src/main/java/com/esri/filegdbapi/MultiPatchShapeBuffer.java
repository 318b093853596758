package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.Num;

/**
 * Class for holding information about geometries that have a shape type of shapeMultiPatch or shapeGeneralMultiPatch.
 *
 */
public class MultiPatchShapeBuffer extends ShapeBuffer implements IMultiPatchShapeBuffer {

    /**
     * Constructor, to be used for receiving an existing multipatch.
     *
     * @param shapeBuffer A ShapeBuffer object sent to the constructor is used, and then its handle is set to 0.
     */
    public MultiPatchShapeBuffer(ShapeBuffer shapeBuffer) {
        // The parent Row is taken from the source buffer.
        super(TMultiPatchShapeBuffer, (Row) shapeBuffer.parent);
        // The native handle is taken over. The source buffer is zeroed on the next line so that
        // only this object holds the handle.
        this.setHandle(shapeBuffer.getHandle());
        shapeBuffer.setHandle(0L);
    }

    /**
     * Constructor.
     *
     * @param type Shape type. Should be one of ShapeType.shapeGeneralMultiPatch, ShapeType.shapeMultiPatch or ShapeType.shapeMultiPatchM.
     * @param numParts Number of parts.
     * @param numPoints Number of points.
     * @param properties Shape properties.
     * @param numTextures Number of textures.
     * @param numMaterials The total number of materials
     * @param parent Parent object.
     * @throws GeodatabaseException
     */
    public MultiPatchShapeBuffer(IShapeBuffer.ShapeType type, int numParts, int numPoints, int properties, int numTextures, int numMaterials, Row parent) throws GeodatabaseException {
        super(TMultiPatchShapeBuffer, parent);
        // Only multipatch types are accepted: shapeMultiPatch, shapeMultiPatchM and
        // shapeGeneralMultiPatch. Any other type throws before Create runs.
        switch (type.getType()) {
            case shapeMultiPatchM:
            case shapeMultiPatch:
            case shapeGeneralMultiPatch:
                // Create must come before Setup. As in setup(), a failing status from Setup is
                // thrown by check.
                Create();
                // The argument order here is parts, points, properties, textures, materials, which
                // differs from the parameter order of the multipart Setup.
                check(Setup(type.id(), numParts, numPoints, properties, numTextures, numMaterials), null);
                return;
            default:
                throw new GeodatabaseException("Illegal type:" + type);
        }
    }

    /**
     * Constructor.
     *
     * @param type Shape type. Should be one of ShapeType.shapeGeneralMultiPatch, ShapeType.shapeMultiPatch or ShapeType.shapeMultiPatchM.
     * @param shapeBuffer Shape information.
     * @param parent Parent object.
     * @throws GeodatabaseException
     */
    protected MultiPatchShapeBuffer(IShapeBuffer.ShapeType type, byte[] shapeBuffer, Row parent) throws GeodatabaseException {
        // This constructor is protected, so only this package or subclasses can build a multipatch
        // from raw bytes.
        super(TMultiPatchShapeBuffer, parent);
        switch (type.getType()) {
            case shapeMultiPatchM:
            case shapeMultiPatch:
            case shapeGeneralMultiPatch:
                Create();
                // The bytes are loaded into the freshly created native object, and nothing is
                // returned to check.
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
        int[] parts = new int[getNumParts()];
        check(GetParts(parts), null);
        return parts;
    }

    /**
     * Get patch type for each part.
     *
     * @return Part descriptors.
     * @throws GeodatabaseException
     */
    @Override
    public int[] getPartDescriptors() throws GeodatabaseException {
        // There is one descriptor per part, so this array has the same length as the one from
        // getParts.
        int[] partDescriptors = new int[getNumParts()];
        check(GetPartDescriptors(partDescriptors), null);
        return partDescriptors;
    }

    /**
     * Get array of points Length of array is numPoints * 2.
     *
     * @return Array of points Length of array is numPoints * 2.
     * @throws GeodatabaseException
     */
    @Override
    public double[] getPoints() throws GeodatabaseException {
        // As with the multipart buffer, each point takes an interleaved x,y pair, so the array
        // holds two doubles per point.
        double[] points = new double[getNumPoints() * 2];
        check(GetPoints(points), null);
        return points;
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
        double[] zs = new double[getNumPoints()];
        check(GetZs(zs), null);
        return zs;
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
     * Get: IDs for each point in geometry.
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
     * Get normals for the each point in geometry. The length of array is numPoints * 3.
     *
     * @return Normals for each point.
     * @throws GeodatabaseException
     */
    @Override
    public float[] getNormals() throws GeodatabaseException {
        // Each point has three floats for its normal. For example, 4 points give 12 floats.
        float[] normals = new float[getNumPoints() * 3];
        check(GetNormals(normals), null);
        return normals;
    }

    /**
     * Get textures.
     *
     * @param numTex Number of textures.
     * @param texDim Texture dimensions.
     * @param dataSize Size of data array.
     * @param data Texture data.
     * @throws GeodatabaseException
     */
    @Override
    public void getTextures(Num numTex, Num texDim, int[] dataSize, float[] data) throws GeodatabaseException {
        // The caller allocates numTex, texDim, dataSize and data, and the native call writes into
        // them.
        check(GetTextures(numTex, texDim, dataSize, data), null);
    }

    /**
     * Get materials.
     *
     * @param numMaterials Number of materials.
     * @param compType Compression type.
     * @param numCompBytes Number of compressed bytes for materials.
     * @param materials Materials.
     * @throws GeodatabaseException
     */
    @Override
    public void getMaterials(Num numMaterials, Num compType, int[] numCompBytes, byte[] materials) throws GeodatabaseException {
        // The caller allocates every output argument, and the native call writes into them.
        check(GetMaterials(numMaterials, compType, numCompBytes, materials), null);
    }

    /**
     * Sets up the buffer through the native Setup call.
     *
     * @param t Shape type.
     * @param _numParts Number of parts.
     * @param _numPoints Number of points.
     * @param _properties Shape properties.
     * @param _numTextures Number of textures.
     * @param _numMaterials Number of materials.
     * @throws GeodatabaseException
     */
    void setup(IShapeBuffer.ShapeType t, int _numParts, int _numPoints, int _properties, int _numTextures, int _numMaterials) throws GeodatabaseException {
        // The same checked Setup call as the constructor makes. A nonzero status becomes a
        // GeodatabaseException.
        check(Setup(t.id(), _numParts, _numPoints, _properties, _numTextures, _numMaterials), null);
    }

    /**
     * Fill in the extent based on the geometry information in the shape buffer. Call calculateExtent after editing the array of points, so
     * that the extent will reflect the changes.
     *
     * @throws GeodatabaseException
     */
    @Override
    public void calculateExtent() throws GeodatabaseException {
        // Run this after changing points so the extent matches the geometry.
        check(CalculateExtent(), null);
    }

    /**
     * Returns info about the number of textures and materials. If obtaining them fails, the exception message is appended instead.
     * You can obtain this data using getTextures and getMaterials.
     * 
     * @return String with info about the number of textures and materials
     */
    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        // toString must not throw, so a GeodatabaseException from either query is caught and its
        // message is appended to the text.
        try {
            Num numTex = new Num();
            Num texDim = new Num();
            // Zero-length arrays are passed because only the counts in the Num objects are
            // printed. No texture data is needed.
            int[] dataSize = new int[0];
            float[] data = new float[0];
            // If this call fails, the materials query below is skipped, and the output contains
            // only the exception text.
            getTextures(numTex, texDim, dataSize, data);
            info.append("numTex ").append((int) numTex.value).append("\n");
            info.append("texDim ").append((int) texDim.value).append("\n");

            Num numMaterials = new Num();
            Num compType = new Num();
            // Zero-length arrays are used here as well, since only numMaterials and compType are
            // read afterwards.
            int[] numCompBytes = new int[0];
            byte[] materials = new byte[0];
            getMaterials(numMaterials, compType, numCompBytes, materials);
            info.append("numMat ").append((int) numMaterials.value).append("\n");
            info.append("compType ").append((int) compType.value).append("\n");
        } catch (GeodatabaseException geoDBEx) {
            info.append("catched geodatabase exception: ").append(geoDBEx.getMessage());
        }
        return info.toString();
    }

    private native long Create();

    private native void SetShapeBuffer(byte[] buf);

    private native int GetExtent(double[] ret);

    private native int GetNumParts(Num ret);

    private native int GetNumPoints(Num ret);

    private native int GetParts(int[] ret);

    private native int GetPartDescriptors(int[] ret);

    private native int GetPoints(double[] ret);

    private native int GetZExtent(double[] ret);

    private native int GetZs(double[] ret);

    private native int GetMExtent(double[] ret);

    private native int GetMs(double[] ret);

    private native int GetIDs(int[] ret);

    private native int GetNormals(float[] ret);

    private native int GetTextures(Num numTex, Num texDim, int[] dataSize, float[] data);

    private native int GetMaterials(Num numMaterials, Num compType, int[] numCompBytes, byte[] materials);

    private native int Setup(int t, int _numParts, int _numPoints, int _properties, int _numTextures, int _numMaterials);

    private native int CalculateExtent();

}
