/*
 * Checks how MultiPatchShapeBufferJ parses multipatch bytes and what its command-line main prints
 * and writes. One multipatch fixture from TestSupport is parsed from a byte array and from a file
 * in the temp directory, and both instances must pass the same getter checks. plain() cuts the
 * fixture down to a form without normals or textures, with zero materials or one given material
 * block. runMain captures System.out around main. checkObj reads the OBJ, MTL and texture files
 * that main writes at one fixed path, so each main test overwrites the previous one's output.
 */
package com.esri.filegdbapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ITable;
import com.esri.filegdb.Num;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MultiPatchShapeBufferJTest {

  /** Parse from bytes and from a file, the getters, textures, materials and toString. */
  @Test
  public void parsesMultipatch() throws Exception {
    final byte[] bytes = TestSupport.multipatch();
    final File file = new File(TestSupport.tempDir(), "mp.bin");
    Files.write(file.toPath(), bytes);
    // Both constructors go through the same loop body, so byte parsing and file parsing must agree
    // on every value.
    for (final MultiPatchShapeBufferJ mp : new MultiPatchShapeBufferJ[] { new MultiPatchShapeBufferJ(bytes),
                                                                          new MultiPatchShapeBufferJ(file) }) {
      assertEquals(IShapeBuffer.GeometryType.esriGeometryMultiPatch, mp.getGeometryType());
      // The has* queries take a shape type as their argument, so the instance's own type from
      // getShapeType is passed back in.
      assertTrue(mp.hasZs(mp.getShapeType()) && mp.hasNormals(mp.getShapeType()) && mp.hasMaterials(mp.getShapeType()));
      assertFalse(mp.hasMs(mp.getShapeType()) || mp.hasIDs(mp.getShapeType()));
      // Compared with the extent main prints in mainReadsGeodatabase, x runs from 10 to 12 and y
      // from 20 to 22.
      assertArrayEquals(new double[] { 10, 20, 12, 22 }, mp.getExtent(), 0);
      assertEquals(2, mp.getNumParts());
      assertEquals(7, mp.getNumPoints());
      // With 7 points and part starts {0, 3}, part 0 holds points 0 to 2 and part 1 holds points 3
      // to 6, which gives the OBJ faces "f 1 2 3" and "f 4 5 6 7".
      assertArrayEquals(new int[] { 0, 3 }, mp.getParts());
      assertEquals(1, mp.getMaterialIndex(1));
      // Points are interleaved x, y, so index 8 is the x of the fifth point, which lies on the x
      // maximum of 12.
      assertEquals(12, mp.getPoints()[8], 0);
      assertArrayEquals(new double[] { 1, 7 }, mp.getZExtent(), 0);
      assertEquals(7, mp.getZs()[6], 0);
      // 21 is 7 points times 3 components.
      assertEquals(21, mp.getNormals().length);
      // getTextures fills Num out-parameters and arrays the caller allocates; 14 floats are 7
      // points times the texture dimension of 2.
      final Num numTex = new Num(), texDim = new Num();
      final int[] texParts = new int[2];
      final float[] texCoords = new float[14];
      mp.getTextures(numTex, texDim, texParts, texCoords);
      assertEquals(7, (int) numTex.value);
      assertEquals(2, (int) texDim.value);
      assertArrayEquals(new int[] { 0, 3 }, texParts);
      // Index 13 is the last float, the second coordinate of the seventh point.
      assertEquals(13 / 16f, texCoords[13], 0);
      final Num numMaterials = new Num(), compType = new Num();
      final int[] offsets = new int[3];
      // The byte array is sized by getMaterialBlockSize so getMaterials can copy all material data
      // into it.
      final byte[] specs = new byte[mp.getMaterialBlockSize()];
      mp.getMaterials(numMaterials, compType, offsets, specs);
      assertEquals(2, (int) numMaterials.value);
      assertEquals(1, (int) compType.value);
      // Offsets hold one more entry than there are materials: block 0 spans bytes 0 to 4 and block
      // 1 spans bytes 4 to 26, that is 22 bytes.
      assertArrayEquals(new int[] { 0, 4, 26 }, offsets);
      // specs[4] is the first byte of the second block.
      assertEquals(2, specs[4]);
      // Color components appear as signed bytes here, while the MTL in checkObj shows them scaled
      // to 0..1.
      assertEquals("[{COLOR(-1,-128,0)}, {TEXTURE_MAP(2x1x3,JPEG)}]", Arrays.toString(mp.getMaterialBlocks()));
      final String text = mp.toString();
      assertTrue(text, text.contains("numParts\t2\n") && text.contains("partType=OuterRing,") && text.contains("texCompStyle\tJPEG"));
    }
    // This hand-built little-endian block goes through plain() as the only material, to cover a
    // second decoding path that yields three entries in one block.
    final ByteBuffer jpeg = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    jpeg.put((byte) 7).put((byte) 3).putShort((short) 2).putShort((short) 1).putInt(8).putInt(1).put(TestSupport.TEXTURE);
    jpeg.put((byte) 8).putInt(0).put(new byte[] { 1, 1, 2, 3 });
    assertEquals("[{JPEG_TEXTURE_MAP,JPEG_SHARED_TEXTURE,COLOR(1,2,3)}]",
                 Arrays.toString(new MultiPatchShapeBufferJ(plain(jpeg.array())).getMaterialBlocks()));
  }

  /**
   * A copy cut to 200 bytes makes the parser read past the end, and the ByteBuffer underflow
   * reaches the caller unwrapped.
   */
  @Test(expected = BufferUnderflowException.class)
  public void refusesTruncatedBuffer() {
    new MultiPatchShapeBufferJ(Arrays.copyOf(TestSupport.multipatch(), 200));
  }

  /** main on a file prints it and writes the OBJ with the faces of both parts, its MTL and the texture. */
  @Test
  public void mainWritesObjOfFile() throws Exception {
    final File file = new File(TestSupport.tempDir(), "mp.bin");
    Files.write(file.toPath(), TestSupport.multipatch());
    // main on a plain file prints the parsed buffer and then writes the OBJ files.
    final String out = runMain(file);
    assertTrue(out, out.contains("numPoints\t7"));
    checkObj();
  }

  /** main on a multipatch without normals, textures or materials prints it and writes its faces. */
  @Test
  public void mainWritesObjOfPlainMultipatch() throws Exception {
    final File file = new File(TestSupport.tempDir(), "plain.bin");
    // plain(null) writes a material count of zero, which the printout reports as numMaterials 0.
    Files.write(file.toPath(), plain(null));
    final String out = runMain(file);
    assertTrue(out, out.contains("numMaterials\t0"));
    // Without textures or normals, faces list bare vertex indices instead of v/vt/vn triples.
    final List<String> obj = Files.readAllLines(new File("R:\\candler.obj").toPath());
    assertTrue(obj.toString(), obj.contains("f 1 2 3") && obj.contains("f 4 5 6 7"));
  }

  /** The two parts of TestSupport.multipatch with Zs alone, and one material block where one is given. */
  static byte[] plain(final byte[] block) {
    // 512 bytes leave room for a block; the position tracks how much is written and sets the cut
    // at the end.
    final ByteBuffer bb = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    // putInt(0, ...) is an absolute write, so the position stays at 252 and the next relative puts
    // append after the copied bytes.
    bb.put(TestSupport.multipatch(), 0, 252).putInt(0, 54 | 0x80000000).putInt(0).putInt(0);
    if (block == null) {
      bb.putInt(0);
    }
    else {
      // A count of one, two more ints and the block length come before the block bytes.
      bb.putInt(1).putInt(1).putInt(0).putInt(block.length).put(block);
    }
    // Only the written prefix is returned, not the full 512 bytes.
    return Arrays.copyOf(bb.array(), bb.position());
  }

  /** main on a .gdb lists its feature classes, reads every multipatch, prints the extents and writes the last one. */
  @Test
  public void mainReadsGeodatabase() throws Exception {
    final File dir = new File(TestSupport.tempDir(), "p.gdb");
    TestSupport.onDomain(() -> {
      final IGeodatabaseDriver driver = new Driver();
      final IGeodatabase gdb = driver.createGeodatabase(dir);
      for (final String name : new String[] { "Roofs", "Walls" }) {
        // Two feature classes each get two rows with the same multipatch, so every stored shape
        // has the same extent.
        final ITable table = gdb.createTable(TestSupport.table(name, "\\" + name, "MultiPatch", ""), "Feature Class");
        for (int i = 0; i < 2; i++) {
          final IRow row = table.createRowObject();
          row.setGeometry(row.newMultiPatchShapeBuffer(new IShapeBuffer.ShapeType(TestSupport.MULTIPATCH_TYPE),
                                                       TestSupport.multipatch()));
          table.insert(row);
        }
        gdb.closeTable(table);
      }
      driver.closeGeodatabase(gdb);
    });
    final String out = runMain(dir);
    assertTrue(out, out.contains("datasets: [\\Roofs, \\Walls]"));
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every match,
    // even one at the very end; exactly two are expected.
    assertEquals(out, 2, out.split("extent: \\(10.0, 12.0\\) \\(20.0, 22.0\\) \\(1.0, 7.0\\)", -1).length - 1);
    assertTrue(out, out.contains("numPoints\t7"));
    checkObj();
  }

  /**
   * Runs main with System.out redirected into a buffer; the finally block restores the old stream
   * even if main throws, and UTF-8 is used for both writing and reading.
   */
  static String runMain(final File path) throws Exception {
    final PrintStream old = System.out;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      MultiPatchShapeBufferJ.main(new String[] { path.getPath() });
    }
    finally {
      System.setOut(old);
    }
    return out.toString("UTF-8");
  }

  /**
   * Asserts the output of a textured multipatch: vertex, texture and normal indices are equal and
   * 1-based, because each point has its own texture coordinate and normal.
   */
  static void checkObj() throws Exception {
    final List<String> obj = Files.readAllLines(new File("R:\\candler.obj").toPath());
    assertTrue(obj.toString(), obj.contains("f 1/1/1 2/2/2 3/3/3"));
    assertTrue(obj.toString(), obj.contains("f 4/4/4 5/5/5 6/6/6 7/7/7"));
    // usemtl mat1 matches material index 1 of part 1.
    assertTrue(obj.contains("v 2 1 4") && obj.contains("usemtl mat1"));
    final List<String> mtl = Files.readAllLines(new File("R:\\candler.obj.mtl").toPath());
    // The COLOR(-1,-128,0) block read as unsigned and divided by 255 gives 255/255 = 1.0 and
    // 128/255 ≈ 0.5019608.
    assertTrue(mtl.toString(), mtl.contains("newmtl mat0") && mtl.contains("Kd 1.0 0.5019608 0.0"));
    // substring(7) drops the "map_Kd " prefix, and get() throws if the MTL has no map_Kd line; the
    // named file must hold the fixture texture bytes unchanged.
    final String map = mtl.stream().filter(l -> l.startsWith("map_Kd ")).findFirst().get().substring(7);
    assertArrayEquals(TestSupport.TEXTURE, Files.readAllBytes(new File(map).toPath()));
  }
}
