/*
 * Exercises the shape buffers end to end: building geometry from sizes or from raw bytes, storing
 * it in a feature class and reading it back byte for byte, the table extent and envelope searches,
 * and the type checks and has… flags. Each test makes its own feature class in a fresh geodatabase
 * folder and runs inside onDomain; the helpers build polylines, raw shape bytes and flag strings.
 */
package com.esri.filegdbapi;

import static com.esri.filegdbapi.GeodatabaseTest.refused;
import static com.esri.filegdbapi.TestSupport.MULTIPATCH_TYPE;
import static com.esri.filegdbapi.TestSupport.onDomain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.IShapeBuffer.ShapeType;
import com.esri.filegdb.ITable;
import com.esri.filegdb.Num;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GeometryTest {

  /** A polyline with Z from sizes, filled, packed, stored and read back; points and multipoints. */
  @Test
  public void polyline() throws Exception {
    onDomain(() -> {
      final ITable t = featureClass("l", "Polyline");
      final IRow row = t.createRowObject();
      // Four points: (0,0), (1,1), (5,5) and (6,7).
      final double[] xy = { 0, 0, 1, 1, 5, 5, 6, 7 };
      // Parts {0, 2} split them into two parts of two points each, with Z values 1 to 4 and room
      // for one curve.
      final IMultiPartShapeBuffer line = line(row, 1, new int[] { 0, 2 }, xy, 1, 2, 3, 4);
      // Extent {0, 0, 6, 7} is the minimum and maximum of the x and y values.
      assertArrayEquals(new double[] { 0, 0, 6, 7 }, line.getExtent(), 0);
      // Room for one curve was reserved but none was written, and the count reads 0.
      assertEquals("2 4 0 [0, 2]", line.getNumParts() + " " + line.getNumPoints() + " " + line.getNumCurves() + " "
                                   + Arrays.toString(line.getParts()));
      assertArrayEquals(xy, line.getPoints(), 0);
      assertArrayEquals(new double[] { 1, 4 }, line.getZExtent(), 0);
      assertArrayEquals(new double[] { 1, 2, 3, 4 }, line.getZs(), 0);
      // A polyline Z has no M values, so its M extent is refused, and five points do not fit a
      // buffer sized for four.
      refused(line::getMExtent);
      refused(() -> line.setPoints(new double[10]));
      // packCurves leaves the buffer shorter than its allocated length.
      final int reserved = line.shapeBuffer().length;
      line.packCurves();
      assertTrue(line.shapeBuffer().length < reserved);
      assertEquals(ShapeType.Type.shapePolylineZ, line.getShapeType().getType());
      assertEquals(GeometryType.esriGeometryPolyline, line.getGeometryType());
      row.setGeometry(line);
      t.insert(row);
      // The stored geometry comes back with identical bytes.
      assertArrayEquals(line.shapeBuffer(), ((IMultiPartShapeBuffer) t.search("*", "", true).next().getGeometry()).shapeBuffer());

      // Raw bytes of type 1 followed by 3 and 4 read as the point (3, 4).
      assertArrayEquals(new double[] { 3, 4 }, row.newPointShapeBuffer(new ShapeType(1), shape(1, 3, 4)).getPoint(), 0);
      assertEquals(0, row.newPointShapeBuffer(new ShapeType(9)).getZ(), 0);
      // Points (1,2) and (3,4) are written straight into the little-endian bytes from offset 40
      // and then wrapped; the extent {1, 2, 3, 4} confirms that they landed as points.
      final byte[] two = row.newMultiPointShapeBuffer(new ShapeType(8), 2).shapeBuffer();
      ByteBuffer.wrap(two).order(ByteOrder.LITTLE_ENDIAN).putDouble(40, 1).putDouble(48, 2).putDouble(56, 3).putDouble(64, 4);
      final IMultiPointShapeBuffer many = row.newMultiPointShapeBuffer(new ShapeType(8), two);
      many.calculateExtent();
      assertArrayEquals(new double[] { 1, 2, 3, 4 }, many.getExtent(), 0);
      // Type 20 is multipoint Z, so three points bring three Z values.
      final IMultiPointShapeBuffer sized = row.newMultiPointShapeBuffer(new ShapeType(20), 3);
      assertEquals(3, sized.getZs().length);
      // A sized buffer is not empty; after setEmpty it is, allocate resizes it to exactly 100
      // bytes, and with 0 bytes left the shape type can no longer be read.
      assertFalse(sized.isEmpty());
      sized.setEmpty();
      assertTrue(sized.isEmpty() && sized.allocate(100) && sized.shapeBuffer().length == 100 && sized.allocate(0));
      refused(sized::getShapeType);
    });
  }

  /** A textured multipatch is stored and read back byte for byte, with its getters. */
  @Test
  public void multipatch() throws Exception {
    onDomain(() -> {
      final ITable t = featureClass("m", "MultiPatch");
      final IRow row = t.createRowObject();
      // A multipatch sized for three points reports three.
      assertEquals(3, row.newMultiPatchShapeBuffer(new ShapeType(32), 1, 3, 0, 0, 0).getNumPoints());
      // The textured multipatch bytes from TestSupport are stored, read back unchanged, and then
      // checked through each getter.
      row.setGeometry(row.newMultiPatchShapeBuffer(new ShapeType(MULTIPATCH_TYPE), TestSupport.multipatch()));
      t.insert(row);
      final IMultiPatchShapeBuffer p = (IMultiPatchShapeBuffer) t.search("*", "", true).next().getGeometry();
      assertArrayEquals(TestSupport.multipatch(), p.shapeBuffer());
      assertArrayEquals(new double[] { 10, 20, 12, 22 }, p.getExtent(), 0);
      assertArrayEquals(new int[] { 0, 3 }, p.getParts());
      // The second descriptor is 2 | 1 << 16, that is 65538.
      assertArrayEquals(new int[] { 6, 2 | 1 << 16 }, p.getPartDescriptors());
      assertArrayEquals(new double[] { 1, 7 }, p.getZExtent(), 0);
      assertEquals(7, p.getZs()[6], 0);
      assertEquals(1, p.getNormals()[20], 0);
      // The two Num holders are reused, first for the texture call and then for the material call.
      final Num n = new Num(), k = new Num();
      // The output arrays are sized for this data: two texParts entries, three material offsets,
      // 14 texture floats and 26 material bytes.
      final int[] texParts = new int[2], offsets = new int[3];
      final float[] coords = new float[14];
      p.getTextures(n, k, texParts, coords);
      assertEquals("7 2 [0, 3] 0.8125", (int) n.value + " " + (int) k.value + " " + Arrays.toString(texParts) + " " + coords[13]);
      final byte[] data = new byte[26];
      p.getMaterials(n, k, offsets, data);
      // Two materials whose offsets {0, 4, 26} end at the data length of 26 bytes.
      assertEquals("2 1 [0, 4, 26] -1 -40",
                   (int) n.value + " " + (int) k.value + " " + Arrays.toString(offsets) + " " + data[1] + " " + data[19]);
    });
  }

  /** The table extent, the envelope's values and states, and the search with an envelope. */
  @Test
  public void envelope() throws Exception {
    onDomain(() -> {
      final ITable t = featureClass("e", "Polyline");
      assertTrue(t.getExtent().isEmpty());
      // Two lines, at 0 and at 10: (0,0)-(2,4) with Z 1 and 5, and (10,10)-(12,14) with Z 11 and
      // 15.
      for (final double at : new double[] { 0, 10 }) {
        final IRow row = t.createRowObject();
        row.setGeometry(line(row, 0, new int[] { 0 }, new double[] { at, at, at + 2, at + 4 }, at + 1, at + 5));
        t.insert(row);
      }
      // Their union is X 0..12, Y 0..14 and Z 1..15, as toString shows.
      final IEnvelope e = t.getExtent();
      assertFalse(e.isEmpty());
      assertEquals("Envelope: [0.0, 12.0] [0.0, 14.0] [1.0, 15.0]", e.toString());
      // The box x 1..5, y 3..9 meets only the first line's bounds (x 0..2, y 0..4), so only OID 1
      // comes back.
      e.set(1, 3, 5, 9, 0, 0);
      assertEquals("[1]", oids(t.search("*", "", e, true)));
      // A box around both lines returns both, also when only OBJECTID is asked for; the where
      // clause then narrows the result to OID 2.
      e.set(-1, -1, 20, 20, 0, 0);
      assertEquals("[1, 2]", oids(t.search("OBJECTID", "", e, true)));
      assertEquals("[2]", oids(t.search("*", "OBJECTID > 1", e, true)));
      // An empty envelope has NaN bounds and matches no row.
      e.setEmpty();
      assertTrue(e.isEmpty() && Double.isNaN(e.zMax()));
      assertEquals("[]", oids(t.search("*", "", e, true)));
    });
  }

  /** A row without geometry reads a plain empty buffer; each class refuses the types of the others; the has… answers. */
  @Test
  public void typesAndFlags() throws Exception {
    onDomain(() -> {
      final ITable t = featureClass("f", "Point");
      final IRow row = t.createRowObject();
      // The row goes in without any geometry.
      t.insert(row);
      final IShapeBuffer none = t.search("*", "", true).next().getGeometry();
      // Such a row reads back as a plain ShapeBuffer, empty and of type esriGeometryNull.
      assertEquals("ShapeBuffer true esriGeometryNull", none.getClass().getSimpleName() + " " + none.isEmpty() + " " + none.getGeometryType());
      final ShapeType point = new ShapeType(1), line = new ShapeType(3), unknown = new ShapeType(77);
      // Four bytes holding only a polyline type code.
      final byte[] bytes = shape(3);
      // Every factory refuses both the unknown code and the kind of another factory, in the sized
      // form and the byte form alike.
      for (final GeodatabaseException e : new GeodatabaseException[] { refused(() -> row.newPointShapeBuffer(unknown)),
          refused(() -> row.newMultiPatchShapeBuffer(unknown, bytes)), refused(() -> row.newPointShapeBuffer(line)),
          refused(() -> row.newPointShapeBuffer(line, bytes)), refused(() -> row.newMultiPointShapeBuffer(point, 1)),
          refused(() -> row.newMultiPointShapeBuffer(line, bytes)), refused(() -> row.newMultiPartShapeBuffer(point, 1, 1, 0, 0)),
          refused(() -> row.newMultiPartShapeBuffer(point, bytes)), refused(() -> row.newMultiPatchShapeBuffer(line, 1, 1, 0, 0, 0)),
          refused(() -> row.newMultiPatchShapeBuffer(line, bytes)) }) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Illegal type"));
      }
      final IShapeBuffer b = row.newPointShapeBuffer(point);
      // Seven flags per code, in the order Z, M, IDs, curves, normals, textures, materials: 3 has
      // none, 10 and 32 have Z, 21 has M, 15 and 31 have Z and M, and the test multipatch has Z
      // with normals, textures and materials.
      assertEquals("0000000 1000000 0100000 1100000 1000000 1100000 1000111 ", has(b, 3, 10, 21, 15, 32, 31, MULTIPATCH_TYPE));
      // With the general code 50, each high bit turns on exactly one flag, bit i setting position
      // i; e.g. 0x20000000 gives "0001000".
      final int[] bits = { 0x80000000, 0x40000000, 0x10000000, 0x20000000, 0x08000000, 0x04000000, 0x01000000 };
      for (int i = 0; i < bits.length; i++) {
        assertEquals("0000000".substring(0, i) + "1" + "000000".substring(i) + " ", has(b, 50 | bits[i]));
      }
    });
  }

  /**
   * A fresh geodatabase folder per name keeps the tests apart; the feature class is "F" at "\F"
   * with the given geometry.
   */
  static ITable featureClass(final String name, final String shape) throws Exception {
    return new Driver().createGeodatabase(new File(TestSupport.tempDir(), name + ".gdb"))
                       .createTable(TestSupport.table("F", "\\F", shape, ""), "Feature Class");
  }

  /**
   * Builds a polyline Z (type 10) with one point per Z value, so xy must hold two numbers per Z;
   * calculateExtent runs last so the extent covers the filled points.
   */
  static IMultiPartShapeBuffer line(final IRow row, final int curves, final int[] parts, final double[] xy, final double... zs)
      throws GeodatabaseException {
    final IMultiPartShapeBuffer b = row.newMultiPartShapeBuffer(new ShapeType(10), parts.length, zs.length, curves, 0);
    b.setParts(parts);
    b.setPoints(xy);
    b.setZs(zs);
    b.calculateExtent();
    return b;
  }

  /**
   * A little-endian int type followed by each double, e.g. shape(1, 3, 4) takes 4 + 16 = 20 bytes.
   */
  static byte[] shape(final int type, final double... values) {
    final ByteBuffer bb = ByteBuffer.allocate(4 + 8 * values.length).order(ByteOrder.LITTLE_ENDIAN).putInt(type);
    for (final double v : values) {
      bb.putDouble(v);
    }
    return bb.array();
  }

  /**
   * Seven 0/1 digits per raw code in has… order, each group followed by a space.
   */
  static String has(final IShapeBuffer b, final int... raws) {
    String s = "";
    for (final int raw : raws) {
      final ShapeType t = new ShapeType(raw);
      for (final boolean h : new boolean[] { b.hasZs(t), b.hasMs(t), b.hasIDs(t), b.hasCurves(t), b.hasNormals(t), b.hasTextures(t),
          b.hasMaterials(t) }) {
        s += h ? "1" : "0";
      }
      s += " ";
    }
    return s;
  }

  /**
   * Drains the cursor until next returns null.
   */
  static String oids(final IEnumRows rows) throws GeodatabaseException {
    final List<Integer> oids = new ArrayList<>();
    for (IRow r; (r = rows.next()) != null;) {
      oids.add(r.getOID());
    }
    return oids.toString();
  }
}
