/*
 * Common base of the shape buffers: it holds the stored shape bytes and, as an IFileGDBObject, a
 * handle, reports whether a given ShapeType carries Z, M, IDs, curves, normals, textures or
 * materials, and names the buffer's own type. GeometryType is the coarse kind and ShapeType.Type
 * the exact stored code; each Type points at its kind, so several codes share one kind.
 */
package com.esri.filegdb;

public interface IShapeBuffer extends IFileGDBObject {

  /**
   * Codes jump from 4 to 9, so the lookup scans the values instead of indexing by ordinal.
   */
  enum GeometryType {
    esriGeometryNull(0), esriGeometryPoint(1), esriGeometryMultipoint(2), esriGeometryPolyline(3),
    esriGeometryPolygon(4), esriGeometryMultiPatch(9);

    public final int code;

    GeometryType(final int code) {
      this.code = code;
    }

    /** The constant of the code, or null for an unknown code. */
    public static GeometryType valueOf(final int code) {
      for (final GeometryType t : values()) {
        if (t.code == code) {
          return t;
        }
      }
      return null;
    }
  }

  /** A shape type as stored: the low byte is the type, the high bits are the has… flags. */
  class ShapeType {

    /**
     * Each code appears once, so valueOf finds at most one constant; the number alone does not
     * show Z or M, e.g. 9 is shapePointZ while 10 is shapePolylineZ.
     */
    public enum Type {
      shapeNull(0, GeometryType.esriGeometryNull),
      shapePoint(1, GeometryType.esriGeometryPoint),
      shapePointM(21, GeometryType.esriGeometryPoint),
      shapePointZM(11, GeometryType.esriGeometryPoint),
      shapePointZ(9, GeometryType.esriGeometryPoint),
      shapeMultipoint(8, GeometryType.esriGeometryMultipoint),
      shapeMultipointM(28, GeometryType.esriGeometryMultipoint),
      shapeMultipointZM(18, GeometryType.esriGeometryMultipoint),
      shapeMultipointZ(20, GeometryType.esriGeometryMultipoint),
      shapePolyline(3, GeometryType.esriGeometryPolyline),
      shapePolylineM(23, GeometryType.esriGeometryPolyline),
      shapePolylineZM(13, GeometryType.esriGeometryPolyline),
      shapePolylineZ(10, GeometryType.esriGeometryPolyline),
      shapePolygon(5, GeometryType.esriGeometryPolygon),
      shapePolygonM(25, GeometryType.esriGeometryPolygon),
      shapePolygonZM(15, GeometryType.esriGeometryPolygon),
      shapePolygonZ(19, GeometryType.esriGeometryPolygon),
      shapeMultiPatchM(31, GeometryType.esriGeometryMultiPatch),
      shapeMultiPatch(32, GeometryType.esriGeometryMultiPatch),
      shapeGeneralPolyline(50, GeometryType.esriGeometryPolyline),
      shapeGeneralPolygon(51, GeometryType.esriGeometryPolygon),
      shapeGeneralPoint(52, GeometryType.esriGeometryPoint),
      shapeGeneralMultipoint(53, GeometryType.esriGeometryMultipoint),
      shapeGeneralMultiPatch(54, GeometryType.esriGeometryMultiPatch);

      public final int code;

      public final GeometryType geometryType;

      Type(final int code, final GeometryType geometryType) {
        this.code = code;
        this.geometryType = geometryType;
      }

      /** The constant of the code, or null for an unknown code. */
      public static Type valueOf(final int code) {
        for (final Type t : values()) {
          if (t.code == code) {
            return t;
          }
        }
        return null;
      }
    }

    /**
     * Kept whole, flags included; only id masks it.
     */
    private final int raw;

    public ShapeType(final int raw) {
      this.raw = raw;
    }

    public int getRaw() {
      return raw;
    }

    /**
     * E.g. raw 0x80000032 gives 0x32 = 50, which is shapeGeneralPolyline.
     */
    public int id() {
      return raw & 0xFF;
    }

    /** The constant of the type code; for an unknown code shapeNull, which no shape buffer class takes. */
    public Type getType() {
      // Unknown ids such as 77 become shapeNull, so getGeometryType never yields null.
      final Type type = Type.valueOf(id());
      return type == null ? Type.shapeNull : type;
    }

    public GeometryType getGeometryType() {
      return getType().geometryType;
    }

    @Override
    public String toString() {
      return getType() + "(0x" + Integer.toHexString(raw) + ")";
    }
  }

  /**
   * The tests expect true, followed by a byte array of exactly size bytes, 0 included.
   */
  boolean allocate(int size);

  boolean isEmpty();

  void setEmpty();

  /**
   * The has… queries judge the ShapeType passed in, not this buffer's own; the tests expect 10 to
   * give Z only, 21 M only, 15 both, and a general type to read each of its seven high flag bits.
   */
  boolean hasZs(ShapeType shapeType);

  boolean hasMs(ShapeType shapeType);

  boolean hasIDs(ShapeType shapeType);

  boolean hasCurves(ShapeType shapeType);

  boolean hasNormals(ShapeType shapeType);

  boolean hasTextures(ShapeType shapeType);

  boolean hasMaterials(ShapeType shapeType);

  byte[] shapeBuffer();

  /**
   * Read from the stored bytes, so after allocate(0) the tests expect this call to fail.
   */
  ShapeType getShapeType() throws GeodatabaseException;

  GeometryType getGeometryType() throws GeodatabaseException;
}
