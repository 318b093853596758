/*
 * Test helpers: onDomain runs a block on the FILE_GDB_DOMAIN thread and rethrows what it threw.
 * field, table and domain build XML definition strings by plain concatenation. multipatch builds a
 * little-endian shape buffer that embeds TEXTURE. The string builders insert their arguments
 * unescaped, so an argument that contains XML markup becomes markup.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.util.IFileGDBThread;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.corebounce.threads.Exec;

/** Runs test work on FILE_GDB_DOMAIN, and builds the shape bytes and folders that tests share. */
final class TestSupport {

  interface Work {
    void run() throws Exception;
  }

  static void onDomain(final Work work) throws Exception {
    // The scheduled lambda cannot throw checked exceptions, so any Exception is caught and carried
    // out in this one-element array.
    final Exception[] failure = new Exception[1];
    IFileGDBThread.FILE_GDB_DOMAIN.schedule(() -> {
      try {
        work.run();
      }
      catch (final Exception e) {
        failure[0] = e;
      }
    }, Exec.SYNC);
    // This is read right after schedule returns, which relies on Exec.SYNC having run the work to
    // its end; Errors are not caught here.
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  /**
   * Each call creates a new, uniquely named directory, and nothing here deletes it.
   */
  static File tempDir() throws IOException {
    return Files.createTempDirectory("gdbtest").toFile();
  }

  static String field(final String name, final String type, final String more) {
    // more is inserted verbatim after IsNullable; for example, field("N", "String",
    // "<Length>50</Length>") yields a nullable esriFieldTypeString field with length 50.
    return "<Field><Name>" + name + "</Name><Type>esriFieldType" + type + "</Type><IsNullable>true</IsNullable>" + more
           + "</Field>";
  }

  /** A DETable, or a DEFeatureClass where shapeType is given, with an OID field and the fields given. */
  static String table(final String name, final String catalogPath, final String shapeType, final String fields) {
    // A null shapeType also drops the shape, Z and spatial-reference elements, so the result has
    // no SHAPE field.
    final String kind = shapeType == null ? "DETable" : "DEFeatureClass";
    return "<" + kind + "><CatalogPath>" + catalogPath + "</CatalogPath><Name>" + name + "</Name>"
           + (shapeType == null ? "" : "<ShapeType>esriGeometry" + shapeType + "</ShapeType><ShapeFieldName>SHAPE</ShapeFieldName>"
                                         + "<HasZ>true</HasZ><HasM>false</HasM><SpatialReference><WKID>2056</WKID></SpatialReference>")
           + "<Fields><FieldArray><Field><Name>OBJECTID</Name><Type>esriFieldTypeOID</Type><IsNullable>false</IsNullable>"
           + "<Length>4</Length><AliasName>OBJECTID</AliasName></Field>" + fields + "</FieldArray></Fields></" + kind + ">";
  }

  static String domain(final String name, final String description) {
    return "<Domain><DomainName>" + name + "</DomainName><FieldType>esriFieldTypeString</FieldType><Description>"
           + description + "</Description></Domain>";
  }

  static final byte[] TEXTURE = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6 };

  static final int MULTIPATCH_TYPE = 54 | 0x80000000 | 0x08000000 | 0x04000000 | 0x01000000;

  /**
   * A multipatch of two parts: a triangle with material 0 (a colour) and a ring of four points with
   * material 1 (a texture map), with normals and texture coordinates for every point.
   */
  static byte[] multipatch() {
    final ByteBuffer bb = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(MULTIPATCH_TYPE);
    // The extent is written as xmin, ymin, xmax, ymax and matches the points below, whose x runs
    // from 10 to 12 and y from 20 to 22.
    for (final double d : new double[] { 10, 20, 12, 22 }) {
      bb.putDouble(d);
    }
    bb.putInt(2).putInt(7);
    // These are part start indices: the triangle takes points 0 to 2 and the ring takes points 3
    // to 6.
    bb.putInt(0).putInt(3);
    bb.putInt(6).putInt(2 | (1 << 16));
    final double[] xy = { 10, 20, 11, 20, 10, 21, 10, 21, 12, 21, 12, 22, 10, 22 };
    for (final double d : xy) {
      bb.putDouble(d);
    }
    // The Z range is 1 to 7, followed by one Z per point with the values 1 to 7.
    bb.putDouble(1).putDouble(7);
    for (int i = 1; i <= 7; i++) {
      bb.putDouble(i);
    }
    bb.putInt(0).putInt(0);
    bb.putInt(7);
    for (int i = 0; i < 7; i++) {
      bb.putFloat(0).putFloat(0).putFloat(1);
    }
    bb.putInt(7).putInt(2).putInt(0).putInt(3);
    // There are two texture coordinates for each of the 7 points, running from 0 to 13/16.
    for (int i = 0; i < 14; i++) {
      bb.putFloat(i / 16f);
    }
    bb.putInt(2).putInt(1);
    final int colorBlock = 4;
    final int textureBlock = 14 + TEXTURE.length;
    // The material offsets put the 4-byte colour block at 0, the texture block at 4, and the end
    // at 4 + 22 = 26.
    bb.putInt(0).putInt(colorBlock).putInt(colorBlock + textureBlock);
    bb.put((byte) 1).put((byte) 255).put((byte) 128).put((byte) 0);
    // This header takes 1+1+2+2+4+4 = 14 bytes, which with the 8 TEXTURE bytes gives the 22
    // counted in textureBlock.
    bb.put((byte) 2).put((byte) 3).putShort((short) 2).putShort((short) 1).putInt(TEXTURE.length).putInt(1);
    bb.put(TEXTURE);
    // position is the number of bytes written, so only those bytes are returned, not the whole
    // 1024-byte buffer.
    final byte[] bytes = new byte[bb.position()];
    bb.flip();
    bb.get(bytes);
    return bytes;
  }
}
