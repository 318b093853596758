/*
 * Read side of a multipatch: parts with descriptors, points, Z, M, IDs, normals, textures and
 * materials. getTextures and getMaterials write into arrays the caller sizes and return their
 * counts through Num holders, because a Java method cannot otherwise set a number the caller
 * passed in.
 */
package com.esri.filegdb;

public interface IMultiPatchShapeBuffer extends IShapeBuffer {

  /** The ordinal is the multipatch part type. */
  enum PartType {
    /**
     * The order fixes the codes, so new constants can only go at the end.
     */
    TriangleStrip, TriangleFan, OuterRing, InnerRing, FirstRing, Ring, Triangles
  }

  /** The ordinal is the MultiPatchShapeBufferJ.MATERIAL_* code; slot 0 is unused. */
  enum MaterialType {
    /**
     * NONE holds code 0, so each later constant's ordinal equals its code.
     */
    NONE, COLOR, TEXTURE_MAP, TRANSPARENCY, SHININESS, SHARED_TEXTURE, CULL_BACKFACES, JPEG_TEXTURE_MAP,
    JPEG_SHARED_TEXTURE, EDGE_COLOR, EDGE_WIDTH, UNUSED, NAME, URL_TEXTURE, LAST
  }

  /** The ordinal is the texture compression code. */
  enum TexCompStyle {
    Never, JPEG, JPEGPlus
  }

  double[] getExtent() throws GeodatabaseException;

  int getNumParts() throws GeodatabaseException;

  int getNumPoints() throws GeodatabaseException;

  int[] getParts() throws GeodatabaseException;

  int[] getPartDescriptors() throws GeodatabaseException;

  double[] getPoints() throws GeodatabaseException;

  double[] getZExtent() throws GeodatabaseException;

  double[] getZs() throws GeodatabaseException;

  double[] getMExtent() throws GeodatabaseException;

  double[] getMs() throws GeodatabaseException;

  int[] getIDs() throws GeodatabaseException;

  float[] getNormals() throws GeodatabaseException;

  void getTextures(Num numTex, Num texDim, int[] dataSize, float[] data) throws GeodatabaseException;

  void getMaterials(Num numMaterials, Num compType, int[] numCompBytes, byte[] materials) throws GeodatabaseException;

  void calculateExtent() throws GeodatabaseException;
}
