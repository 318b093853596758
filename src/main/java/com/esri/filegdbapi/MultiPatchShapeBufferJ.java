/*
 * Parses one little-endian multipatch shape byte array into arrays for the extent, part starts,
 * part descriptors, xy points, z values, measures, ids, normals, texture coordinates and material
 * blocks, and serves them through the shape buffer interface. The constructor reads each section
 * once, in a fixed order, and count rejects any declared element count whose bytes do not fit in
 * what remains. Material offsets are measured from the byte after the offset table, and each
 * MaterialBlock reads MaterialProperty records up to the next offset. toString dumps every field
 * with long arrays shortened, toOBJ exports the geometry and materials as OBJ and MTL text, and
 * main runs both from the command line on the domain thread.
 */
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IEnvelope;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IGeodatabaseDriver;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ITable;
import com.esri.filegdb.Num;
import com.esri.filegdb.util.IFileGDBThread;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.IOUtilities;
import org.corebounce.threads.Exec;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.BufferUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;

public class MultiPatchShapeBufferJ implements IMultiPatchShapeBuffer {
	/**
	 * Number of leading groups (HEAD) and trailing groups (TAIL) of an array that toString keeps
	 * when it shortens the array.
	 */
	private final static int HEAD = 2;
	private final static int TAIL = 2;
	private IShapeBuffer.ShapeType shape;
	/**
	 * Four doubles read straight after the shape type and returned by getExtent.
	 */
	private double[] box = new double[4];
	private int numParts;
	private int numPoints;
	/**
	 * Start index into the points of each part; part i ends where part i+1 starts, and the last
	 * part ends at numPoints.
	 */
	private int[] parts;
	/**
	 * The low four bits hold the part type and the bits from 16 up hold the material index, as
	 * format and getMaterialIndex decode them.
	 */
	private int[] partDescriptors;
	/**
	 * Interleaved x,y pairs, so the length is twice numPoints.
	 */
	private double[] points;
	private double[] zExtent = new double[2];
	private double[] zs;
	private int numMs;
	private double[] mExtent = new double[2];
	private double[] ms;
	private int numIds;
	private int[] ids;
	private int numNormals;
	private float[] normals;
	private int numTex;
	private int texDim;
	/**
	 * Per-part start into the texture coordinates; it is null unless numTex > 0.
	 */
	private int[] texParts;
	private float[] texCoords;
	private int numMaterials;
	private int texCompType;
	/**
	 * numMaterials+1 byte offsets measured from the byte after this table; entries i and i+1 bound
	 * material block i.
	 */
	private int[] materials;
	private MaterialBlock[] materialBlocks;
	/**
	 * Bytes between the end of the offset table and the first material offset.
	 */
	private byte[] extra;
	/**
	 * Absolute position in buffer where material data starts, after extra; getMaterials copies
	 * from here.
	 */
	private int materialPos;
	/**
	 * The array given to the constructor, kept by reference and returned by shapeBuffer.
	 */
	private byte[] buffer;

	/**
	 * Type byte values of a MaterialProperty record; any value at or above MATERIAL_LAST is read
	 * as an unknown record that carries a length prefix.
	 */
	public static final int MATERIAL_COLOR = 1;
	public static final int MATERIAL_TEXTURE_MAP = 2;
	public static final int MATERIAL_TRANSPARENCY = 3;
	public static final int MATERIAL_SHININESS = 4;
	public static final int MATERIAL_SHARED_TEXTURE = 5;
	public static final int MATERIAL_CULL_BACKFACES = 6;
	public static final int MATERIAL_JPEG_TEXTURE_MAP = 7;
	public static final int MATERIAL_JPEG_SHARED_TEXTURE = 8;
	public static final int MATERIAL_EDGE_COLOR = 9;
	public static final int MATERIAL_EDGE_WIDTH = 10;
	public static final int MATERIAL_UNUSED = 11;
	public static final int MATERIAL_NAME = 12;
	public static final int MATERIAL_URL_TEXTURE = 13;
	public static final int MATERIAL_LAST = 14;

	/**
	 * Reads the whole file; any failure is rethrown as a GeodatabaseException that carries the
	 * cause's class name and message.
	 */
	public MultiPatchShapeBufferJ(File file) throws GeodatabaseException {
		this(readFully(file));
	}

	public MultiPatchShapeBufferJ(byte[] data) {
		this.buffer = data;
		ByteBuffer bb = ByteBuffer.wrap(data);
		// Every int, double and float in the format is little-endian, so the order has to be set
		// before the first read.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		shape = new IShapeBuffer.ShapeType(bb.getInt());
		for (int i = 0; i < box.length; i++) {
			box[i] = bb.getDouble();
		}
		numParts = bb.getInt();
		numPoints = bb.getInt();

		// Each array is sized through count first, so a corrupt count throws
		// BufferUnderflowException instead of allocating a huge array.
		parts = new int[count(bb, numParts, 4)];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = bb.getInt();
		}
		// numParts already passed count above, so it is known to be non-negative and in range.
		partDescriptors = new int[numParts];
		for (int i = 0; i < partDescriptors.length; i++) {
			partDescriptors[i] = bb.getInt();
		}
		// Each point takes 16 bytes (two doubles). For example, numPoints 3 needs 48 bytes and
		// gives an array of length 6.
		points = new double[count(bb, numPoints, 16) * 2];
		for (int i = 0; i < points.length; i++) {
			points[i] = bb.getDouble();
		}

		// The z extent is read unconditionally, while the m extent is read only when numMs > 0.
		zExtent[0] = bb.getDouble();
		zExtent[1] = bb.getDouble();
		zs = new double[count(bb, numPoints, 8)];
		for (int i = 0; i < zs.length; i++) {
			zs[i] = bb.getDouble();
		}

		// When numMs is 0, mExtent stays {0, 0}.
		numMs = bb.getInt();
		if (numMs > 0) {
			mExtent[0] = bb.getDouble();
			mExtent[1] = bb.getDouble();
		}
		ms = new double[count(bb, numMs, 8)];
		for (int i = 0; i < ms.length; i++) {
			ms[i] = bb.getDouble();
		}

		numIds = bb.getInt();
		ids = new int[count(bb, numIds, 4)];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = bb.getInt();
		}

		numNormals = bb.getInt();
		// Each normal takes 12 bytes (three floats), and the array holds three floats per normal.
		normals = new float[count(bb, numNormals, 12) * 3];
		for (int i = 0; i < normals.length; i++) {
			normals[i] = bb.getFloat();
		}

		numTex = bb.getInt();
		// The texture section exists only when numTex > 0; otherwise texDim stays 0 and texParts
		// and texCoords stay null.
		if (numTex > 0) {
			texDim = bb.getInt();
			texParts = new int[numParts];
			for (int i = 0; i < texParts.length; i++) {
				texParts[i] = bb.getInt();
			}
			// The product is taken as a long so that it cannot wrap to a small int. For example,
			// numTex 4 and texDim 2 give 8 floats, which need 32 bytes.
			texCoords = new float[count(bb, (long) numTex * texDim, 4)];
			for (int i = 0; i < texCoords.length; i++) {
				texCoords[i] = bb.getFloat();
			}
		}

		numMaterials = bb.getInt();
		if (numMaterials > 0) {
			texCompType = bb.getInt();
			// One more offset than there are materials, so that the last block also has an end
			// offset.
			materials = new int[numMaterials + 1];
			for (int i = 0; i < materials.length; i++) {
				if(bb.hasRemaining()){ // the buffer may end before all material offsets are present
				materials[i] = bb.getInt();
				}
			}
			// All material offsets are relative to this position.
			int basePosition = bb.position();
			// The first offset is also the length of the bytes that come before the first
			// material.
			if(materials[0] != 0){
			extra = new byte[count(bb, materials[0], 1)];
			bb.get(extra);
			} else {
				extra = ClassUtilities.EMPTY_byteA;
			}
			materialPos = bb.position();
			// One block for each consecutive pair of offsets. For example, offsets {0, 5, 12} give
			// block 0 over base+0..base+5 and block 1 over base+5..base+12.
			materialBlocks = new MaterialBlock[materials.length-1];
			for (int i = 0; i < materialBlocks.length; i++) {
				// Each block is positioned absolutely, so it does not depend on where the previous
				// block stopped reading.
				bb.position(basePosition + materials[i]);
				materialBlocks[i] = new MaterialBlock(bb, basePosition + materials[i+1]);
			}
		}
	}

	/**
	 * Returns n as an int when 0 <= n and n elements of elementSize bytes fit in the remaining
	 * bytes. Dividing remaining, rather than multiplying n, avoids overflow. For example, with 20
	 * bytes left and elementSize 8, at most 2 elements pass.
	 */
	private static int count(ByteBuffer bb, long n, int elementSize) {
		if (n < 0 || n > bb.remaining() / elementSize) {
			throw new BufferUnderflowException();
		}
		return (int) n;
	}

	private static byte[] readFully(File file) throws GeodatabaseException {
		try {
			return IOUtilities.readFully(file);
		} catch (Throwable t) {
			throw new GeodatabaseException(t.getClass().getName() + ":"
					+ t.getMessage());
		}
	}

	/**
	 * Writes one tab-separated line per scalar and one line per array group. texCompStyle is
	 * looked up by texCompType's ordinal, which is 0 when there are no materials.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		append(sb, "shapeType", shape.toString());
		append(sb, "box", box, 1);
		append(sb, "numParts", numParts);
		append(sb, "numPoints", numPoints);
		append(sb, "parts", parts, 1);
		append(sb, "partDescriptors", partDescriptors, 1);
		append(sb, "points", points, 2);
		append(sb, "zMin", zExtent[0]);
		append(sb, "zMax", zExtent[1]);
		append(sb, "zs", zs, 1);
		append(sb, "numMs", numMs);
		append(sb, "mMin", mExtent[0]);
		append(sb, "mMax", mExtent[1]);
		append(sb, "ms", ms, 1);
		append(sb, "numIDs", numIds);
		append(sb, "ids", ids, 1);
		append(sb, "numNormals", numNormals);
		append(sb, "normals", normals, 3);
		append(sb, "numTex", numTex);
		append(sb, "texDim", texDim);
		if(texParts != null)
		append(sb, "texParts", texParts, 1);
		if(texCoords != null && texDim > 0)
		append(sb, "texCoords", texCoords, texDim);
		append(sb, "numMaterials", numMaterials);
		append(sb, "texCompStyle", IMultiPatchShapeBuffer.TexCompStyle.values()[texCompType].name());
		if(materials != null) {
		append(sb, "materials", materials, 1);
		append(sb, "extra", extra, 1);
		// The material blocks are printed without shortening.
		append(sb, "material", materialBlocks, 1, false);
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, Object arr,
			int dim) {
		append(sb, name, arr, dim, true);
	}

	/**
	 * Takes any array through reflection and prints groups of dim elements with their group index.
	 * With prune set, it skips every group after the first HEAD and before the last TAIL. For
	 * example, length 10 with dim 1 prints entries 0, 1, 8 and 9.
	 */
	private static void append(StringBuilder sb, String name, Object arr,
			int dim, boolean prune) {
		int length = Array.getLength(arr);
		for (int i = 0; i < length; i = i + dim) {
			// prune long arrays to their first and last two entries
			if (prune && i >= dim * HEAD && i < (length - dim * TAIL)) {
				continue;
			}
			sb.append(name).append('[').append(i / dim).append(']').append('\t');
			for (int j = 0; j < dim; j++) {
				if (j > 0) {
					sb.append(',');
				}
				sb.append(format(name, ArrayUtilities.get(arr, i + j)));
			}
			sb.append('\n');
		}
	}

	/**
	 * Part descriptors are split into bit fields. For example, 0x30006 gives partType ordinal 6,
	 * levelOfDetail 0, priority 0 and material 3.
	 */
	private static String format(String name, Object value) {
		if ("partDescriptors".equals(name)) {
			int val = (int) value;
			return new StringBuilder().append("partType=")
					.append(IMultiPatchShapeBuffer.PartType.values()[val & 0xF])
					.append(",levelOfDetail=").append((val >> 6) & 0x3F)
					.append(",priority=").append((val >> 10) & 0x3F)
					.append(",material=").append((val >> 16) & 0xFFFF)
					.append(" [").append(Integer.toHexString(val))
					.append(']').toString();
		}
		// The byte is masked to 0..255 before hex formatting, so -1 prints as ff and not ffffffff.
		if(value instanceof Byte ){
			return Integer.toHexString(((byte)value)&0xff);
		}
		return value.toString();
	}

	private static void append(StringBuilder sb, String name, String val) {
		sb.append(name).append('\t').append(val).append('\n');
	}

	private static void append(StringBuilder sb, String name, int val) {
		append(sb, name, Integer.toString(val));
	}

	private static void append(StringBuilder sb, String name, double val) {
		append(sb, name, Double.toString(val));
	}

	/**
	 * The contents are fixed by the constructor, so resizing and clearing are refused.
	 */
	@Override
	public boolean allocate(int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void setEmpty() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IShapeBuffer.ShapeType getShapeType() throws GeodatabaseException {
		return shape;
	}

	/**
	 * Each has* method tests one bit of the argument's raw type, not of this buffer's own shape;
	 * this one tests the top bit.
	 */
	@Override
	public boolean hasZs(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x80000000) != 0){
			return true;
		}		
		return false;
	}

	@Override
	public boolean hasMs(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x40000000) != 0){
			return true;
		}		
		return false;
	}

	@Override
	public boolean hasIDs(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x10000000) != 0){
			return true;
		}		
		return false;
	}

	@Override
	public boolean hasCurves(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x20000000) != 0){
			return true;
		}		
		return false;
	}

	@Override
	public boolean hasNormals(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x8000000) != 0){
			return true;
		}		
		return false;
	}


	@Override
	public boolean hasTextures(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x4000000) != 0){
			return true;
		}		
		return false;
	}


	@Override
	public boolean hasMaterials(IShapeBuffer.ShapeType shape) {
		if ((shape.getRaw() & 0x1000000) != 0){
			return true;
		}		
		return false;
	}


	@Override
	public IShapeBuffer.GeometryType getGeometryType() throws GeodatabaseException {
		return getShapeType().getGeometryType();
	}

	/**
	 * Returns the constructor's array itself, not a copy.
	 */
	@Override
	public byte[] shapeBuffer() {
		return buffer;
	}

	@Override
	public void setHandle(long handle) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getHandle() {
		throw new UnsupportedOperationException();
	}

	/**
	 * This getter and the ones below return the internal arrays directly, so a caller that changes
	 * them changes this object.
	 */
	@Override
	public double[] getExtent() throws GeodatabaseException {
		return box;
	}

	@Override
	public int getNumParts() throws GeodatabaseException {
		return numParts;
	}

	@Override
	public int getNumPoints() throws GeodatabaseException {
		return numPoints;
	}

	@Override
	public int[] getParts() throws GeodatabaseException {
		return parts;
	}

	@Override
	public double[] getPoints() throws GeodatabaseException {
		return points;
	}

	@Override
	public double[] getZExtent() throws GeodatabaseException {
		return zExtent;
	}

	@Override
	public double[] getZs() throws GeodatabaseException {
		return zs;
	}

	@Override
	public double[] getMExtent() throws GeodatabaseException {
		return mExtent;
	}

	@Override
	public double[] getMs() throws GeodatabaseException {
		return ms;
	}

	@Override
	public int[] getIDs() throws GeodatabaseException {
		return ids;
	}

	/**
	 * Does nothing; the extent stays as read from the bytes.
	 */
	@Override
	public void calculateExtent() throws GeodatabaseException {
	}

	public static void main(String[] args) throws IOException,
			GeodatabaseException {
		// The binding refuses any thread but FILE_GDB_DOMAIN, so the work runs there and its
		// failures are rethrown here.
		Exception[] failure = {null};
		IFileGDBThread.FILE_GDB_DOMAIN.schedule(() -> {
			try {
				run(args);
			} catch (IOException | GeodatabaseException e) {
				failure[0] = e;
			}
		}, Exec.SYNC);
		if (failure[0] instanceof IOException) throw (IOException) failure[0];
		if (failure[0] != null) throw (GeodatabaseException) failure[0];
	}

	/**
	 * args[0] is either a .gdb directory, opened through Driver, or a single file of raw shape
	 * bytes. Only the last parsed row is kept in mp, and that row is printed and exported.
	 */
	private static void run(String[] args) throws IOException,
			GeodatabaseException {
		Activator.getDefault();
		MultiPatchShapeBufferJ mp = null;
		File dir = new File(args[0]);
		if (dir.isDirectory() && dir.getName().endsWith(".gdb")) {
			IGeodatabaseDriver driver = new Driver();
			if (driver.canHandle(dir)) {
				System.out.println("opening: " + dir);
				IGeodatabase gdb = driver.openGeodatabase(dir, false);
				System.out.println("dataset types: "
						+ TextUtilities.toString(gdb.getDatasetTypes()));
				System.out.println("datasets: "
						+ TextUtilities.toString(gdb.getChildDatasets("\\", "Feature Class")));
				for (String name : gdb.getChildDatasets("\\", "Feature Class")) {
					ITable tbl = gdb.openTable(name);
					IEnumRows rows = tbl.search("*", "", true);
					int cnt = tbl.getRowCount();
					// The loop is bounded by getRowCount rather than by what next returns.
					while (--cnt >= 0) {
						IRow row = rows.next();
						mp = new MultiPatchShapeBufferJ(row.getGeometry().shapeBuffer());
					}
					rows.close();
					IEnvelope extent = tbl.getExtent();
					System.out.println("extent: (" + extent.xMin() + ", "
							+ extent.xMax() + ") (" + extent.yMin() + ", "
							+ extent.yMax() + ") (" + extent.zMin() + ", "
							+ extent.zMax() + ")");
					gdb.closeTable(tbl);
				}
				driver.closeGeodatabase(gdb);
			}
		} else {
			mp = new MultiPatchShapeBufferJ(dir);
	}
		if(mp  != null){
			System.out.println(mp);
			mp.toOBJ(new File("R:\\candler.obj"));
		}
	}

	/**
	 * Writes the MTL file (the path plus ".mtl") first, then vertices, texture coordinates,
	 * normals and faces. OBJ indices start at 1, so every index is written plus one.
	 */
	private void toOBJ(File file) throws IOException{

		DecimalFormat DF = TextUtilities.decimalFormat("#.######");
		PrintWriter obj = new PrintWriter(file);
		try {
		String lastMat = null;

		PrintWriter mtl = new PrintWriter(new File(file.getAbsolutePath()+".mtl"));
		try {
		int cnt = 0;
		if(materialBlocks != null)
		for(MaterialBlock mb : materialBlocks){
			// Block k is named "mat"+k here, while usemtl takes its name from the descriptor's
			// material bits, so the names match only when those bits equal the block's position.
			mb.toOBJ(file, mtl, "mat"+(cnt++));
		}
		} finally {
		mtl.close();
		}
		obj.println("mtllib " + file.getName()+".mtl");
		// Every vertex is shifted so the first point sits at the origin. For example, a first
		// point (1000, 2000, 50) and a point (1003, 2001, 52) give "v 3 1 2". At least one point
		// and one z value are required.
		double xy0 = points[0];
		double xy1 = points[1];
		double z0 = zs[0];
		for (int i = 0; i < numPoints; i++) {
			obj.println("v "
					+ DF.format(points[i * 2 + 0] - xy0)
					+ " "
					+ DF.format(points[i * 2 + 1] - xy1)
					+ " "
					+ DF.format(zs[i] - z0));
		}
		// Two floats are read per texture coordinate, whatever texDim is.
		for(int i =0; i < numTex; i++){
			obj.println("vt "
					+ DF.format(texCoords[i*2+0])
					+ " "
					+ DF.format(texCoords[i*2+1]));
		}
		for (int i = 0; i < numNormals; i++) {
			obj.println("vn "
					+ DF.format(normals[i * 3 + 0])
					+ " "
					+ DF.format(normals[i * 3 + 1])
					+ " "
					+ DF.format(normals[i * 3 + 2]));
		}
		for (int part = 0; part < numParts; part++) {
			String mat = getMaterial(part);
			// usemtl is written only when the material differs from that of the previous part.
			if(!mat.equals(lastMat)){
				obj.println("usemtl " + mat);
				lastMat = mat;
			}
			// For example, parts {0, 6} with numPoints 9 give part 0 six points and part 1 three.
			int partPoints = (part + 1 < numParts ? parts[part + 1] : numPoints) - parts[part];

			// Only descriptor types 6 and 2 produce faces; every other part type is skipped.
			switch (partDescriptors[part] & 0xF) {
			case 6:
				// triangles: one face per three vertices
				for (int i = 0; i < partPoints; i += 3) {
					obj.print("f");
					int s0 = parts[part] + i;
					// The normal index equals the vertex index, and both are range-checked before
					// anything is printed.
					if(s0 >= points.length/2) throw new ArrayIndexOutOfBoundsException(s0);
					int n0 = s0;
					if(numNormals > 0 && n0 >= normals.length/3) throw new ArrayIndexOutOfBoundsException(n0);
					// Texture indices are used only when the part's texture range is non-empty,
					// meaning its start differs from the next part's start, or from numTex for the
					// last part.
					if(texParts != null && texParts[part] != (part + 1 < numParts ? texParts[part + 1] : numTex)){
						int t0 = texParts[part]+i;
						if(t0 >= texCoords.length/2) throw new ArrayIndexOutOfBoundsException(t0);
						// Writes v/vt/vn, or v/vt when there are no normals. For example, a part
						// starting at 3 with texture start 0 gives "f 4/1 5/2 6/3".
						obj.print(" "+(s0+1)+"/"+(t0+1)+(numNormals > 0 ? "/"+(n0+1) : ""));
						int s1 = s0+1;int t1 = t0+1;int n1 = s1;
						obj.print(" "+(s1+1)+"/"+(t1+1)+(numNormals > 0 ? "/"+(n1+1) : ""));
						int s2 = s0+2;int t2 = t0+2;int n2 = s2;
						obj.print(" "+(s2+1)+"/"+(t2+1)+(numNormals > 0 ? "/"+(n2+1) : ""));
					} else {
					// Without textures the form is v//vn, or v alone.
					obj.print(" "+(s0+1)+(numNormals > 0 ? "//"+(n0+1) : ""));
					int s1 = s0+1;int n1 = s1;
					obj.print(" "+(s1+1)+(numNormals > 0 ? "//"+(n1+1) : ""));
					int s2 = s0+2;int n2 = s2;
					obj.print(" "+(s2+1)+(numNormals > 0 ? "//"+(n2+1) : ""));
					}
					obj.println();
				}
				break;
			case 2:
				// the whole part as a single face
				obj.print("f");
				for(int i = 0; i < partPoints; i++){
					int s0 = parts[part]+i;
					if(s0 >= points.length/2) throw new ArrayIndexOutOfBoundsException(s0);
					int n0 = s0;
					if(numNormals > 0 && n0 >= normals.length/3) throw new ArrayIndexOutOfBoundsException(n0);
					if(texParts != null && texParts[part] != (part + 1 < numParts ? texParts[part + 1] : numTex)){
						int t0 = texParts[part]+i;
						if(t0 >= texCoords.length/2) throw new ArrayIndexOutOfBoundsException(t0);
						obj.print(" "+(s0+1)+"/"+(t0+1)+(numNormals > 0 ? "/"+(n0+1) : ""));
					} else {
					obj.print(" "+(s0+1)+(numNormals > 0 ? "//"+(n0+1) : ""));
					}
				}
				obj.println();
				break;
			default:
				break;
			}
		}
		} finally {
		obj.close();
		}
	}

	/**
	 * Uses the descriptor shifted right by 16 without a mask, so the result is negative when the
	 * top bit is set.
	 */
	private String getMaterial(int part) {
		return new StringBuilder("mat").append((this.partDescriptors[part]>>16)).toString();
	}

	public int getMaterialIndex(int part) {
		return (this.partDescriptors[part]>>16);
	}
	public int[] getPartDescriptors() throws GeodatabaseException{
		return partDescriptors;
	}

	@Override
	public float[] getNormals()
			throws GeodatabaseException {
		return normals;
	}
	/**
	 * The counts are always set. The arrays are filled only when numTex > 0 and both are given,
	 * and each copy is cut to the shorter length.
	 */
	public void getTextures(Num nTextures, Num nDimension,
			int[] texParts, float[] texCoords)
			throws GeodatabaseException {
		nTextures.value = numTex;
		nDimension.value = texDim;
		if(numTex > 0 && texParts != null && texCoords != null){
			System.arraycopy(this.texCoords, 0, texCoords, 0, Math.min(texCoords.length, this.texCoords.length));
			System.arraycopy(this.texParts, 0, texParts, 0, Math.min(texParts.length, this.texParts.length));
		}
	}

	/**
	 * materialSpecs receives the raw bytes from materialPos onward, including the material blocks;
	 * materials receives the offset table, cut to the shorter length.
	 */
	public void getMaterials(Num nMaterials, Num textureCompStyle,
			int[] materials, byte[] materialSpecs)
			throws GeodatabaseException {
		nMaterials.value = this.numMaterials;
		textureCompStyle.value = this.texCompType;
		if(this.numMaterials > 0 && materials != null && materialSpecs != null){
			System.arraycopy(this.materials, 0, materials, 0, Math.min(this.materials.length, materials.length));
			System.arraycopy(buffer, this.materialPos, materialSpecs, 0, Math.min(materialSpecs.length, getMaterialBlockSize()));
		}
	}

	/**
	 * Counts every byte from materialPos to the end of the buffer.
	 */
	public int getMaterialBlockSize() {
		return buffer.length - this.materialPos;
	}

	public MaterialBlock[] getMaterialBlocks() {
		return materialBlocks;
	}

	/**
	 * Reads MaterialProperty records while the position is before nextMat, and stops early after a
	 * MATERIAL_UNUSED record. The check runs only between records, so a single record can read
	 * past nextMat.
	 */
	public static class MaterialBlock {

		List<MaterialProperty> mps = new ArrayList<>();
		public MaterialBlock(ByteBuffer bb, int nextMat){
			while(bb.position() < nextMat){
			MaterialProperty mp = new MaterialProperty(bb);			
			mps.add(mp);
			if(mp.materialType == MATERIAL_UNUSED)
				break;
			}
		}
		
		 /**
		  * Writes newmtl and then whatever lines each property contributes.
		  */
		 public void toOBJ(File file, PrintWriter mtl, String matName) throws IOException{
			 mtl.println("newmtl "+matName);			
			 for(MaterialProperty mp : mps){
			  mp.toOBJ(file, mtl);
			 }
		 }
		
		/**
		 * Lists the properties comma-separated inside braces.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			boolean first = true;
			for (MaterialProperty mp : mps) {
				if (first) {
					first = false;
				} else {
					sb.append(',');
				}
				sb.append(mp.toString());
			}
			sb.append('}');
			return sb.toString();
		}

		public List<MaterialProperty> getProps() {
			return this.mps;
		}
	}

	/**
	 * One record: a type byte followed by a payload whose layout depends on the type; only the
	 * fields for that type are set.
	 */
	public static class MaterialProperty {
		/**
		 * A static counter shared by all instances, so texture file names keep counting up across
		 * every export in the process.
		 */
		static int texCnt;
		public int materialType;
		public byte red;
		public byte green;
		public byte blue;
		public byte bpp;
		public int width;
		public int height;
		public int size;
		public int tcType;
		public ByteBuffer texBuff;
		public ByteBuffer alphaBuff;
		public int alphaOffset;
		public byte transparency;
		public byte shininess;
		public int materialIndex;
		public boolean cullBackFaces;
		public String str;

		public MaterialProperty(ByteBuffer bb) {
			// The byte is sign-extended, so values above 127 become negative and reach the default
			// branch without reading a payload.
			materialType = bb.get();
			switch (materialType) {
			case MATERIAL_COLOR:
			case MATERIAL_EDGE_COLOR:
				// .. rgb
				red = bb.get();
				green = bb.get();
				blue = bb.get();
				break;
			case MATERIAL_TRANSPARENCY:
				transparency = bb.get();
				break;
			case MATERIAL_SHININESS:
				shininess = bb.get();
				break;
			case MATERIAL_EDGE_WIDTH:
				// The width byte is masked to be unsigned, while the texture map width and height
				// below are read as signed shorts.
				width = bb.get() & 0xFF;
				break;
			case MATERIAL_SHARED_TEXTURE:
			case MATERIAL_JPEG_SHARED_TEXTURE:
				// .. shared Texture
				materialIndex = bb.getInt();
				break;
			case MATERIAL_TEXTURE_MAP:
			case MATERIAL_JPEG_TEXTURE_MAP:
				bpp = bb.get();
				width = bb.getShort();
				height = bb.getShort();
				size = bb.getInt();
				tcType = bb.getInt();
				int oldLimit = bb.limit();
				// With bpp 4, the last four bytes of size hold alphaOffset. For example, size 1004
				// gives 1000 texture bytes followed by the offset.
				if (bpp == 4)
					size -= 4;
				if (size < 0 || size > bb.remaining())
					throw new BufferUnderflowException();
				// The limit is narrowed so that put copies exactly size bytes and leaves bb just
				// past them; it is restored below.
				bb.limit(bb.position() + size);
				texBuff = BufferUtilities.allocateDirect(size);
				texBuff.put(bb);
				if (bpp == 4) {
					bb.limit(bb.position() + 4);
					alphaOffset = bb.getInt();
				}
				bb.limit(oldLimit);
				break;
			case MATERIAL_CULL_BACKFACES:
				cullBackFaces = true;
				break;
			case MATERIAL_NAME:
			case MATERIAL_URL_TEXTURE:
				// strLen counts a final terminator byte. The string is decoded from strLen-1 bytes
				// and the position moves the full strLen, so strLen 5 gives 4 bytes of text.
				// bb.array() needs an array-backed buffer, which the constructor's wrap provides.
				int strLen = bb.getInt();
				if (strLen < 1 || strLen > bb.remaining())
					throw new BufferUnderflowException();
				str = new String(bb.array(), bb.position(), strLen-1, StandardCharsets.UTF_8);
				bb.position(bb.position()+strLen);
				break;
			case MATERIAL_UNUSED:
				break;
			default:
				// Types at or above MATERIAL_LAST are skipped by their int length; type 0 and
				// negative types read nothing.
				if (materialType >= MATERIAL_LAST) {
					strLen = bb.getInt();
					bb.position(bb.position() + strLen);
				}
			}
		}

		/**
		 * Only MATERIAL_COLOR and MATERIAL_TEXTURE_MAP write lines. Color sets Kd from the rgb
		 * bytes with fixed other coefficients; a texture map is written to a numbered .jpg next to
		 * the OBJ file and referenced by map_Kd.
		 */
		public void toOBJ(File file, PrintWriter mtl) throws IOException{
			switch (materialType) {
			case MATERIAL_COLOR:
				mtl.println("Ka 0 0 0");
				mtl.println("Kd "+col(red)+" "+col(green)+" "+col(blue));
				mtl.println("d 1.0");
				mtl.println("Tf 1.0 1.0 1.0");
				mtl.println("Ni 1.0");
				mtl.println("illum 3");
				mtl.println("Ks 0 0 0");
				mtl.println("Ns 0");
				break;
			case MATERIAL_TEXTURE_MAP:
				File texture = new File(file.getParentFile(),"texture"+(texCnt++)+".jpg");
				IOUtilities.copy(texBuff, texture);
				mtl.println("map_Kd " + texture.getName());
				break;
			}
		}
		/**
		 * Treats the byte as unsigned and scales it to 0..1. For example, -1 gives 1.0 and 0 gives
		 * 0.0.
		 */
		private static String col(byte b){
			return Float.toString((b & 0xff)/255f);
		}

		/**
		 * The type name comes from MaterialType by ordinal, and the colour components are printed
		 * as signed bytes.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(IMultiPatchShapeBuffer.MaterialType.values()[materialType]);
			switch (materialType) {
			case MATERIAL_COLOR:
			case MATERIAL_EDGE_COLOR:
				sb.append('(').append(red).append(',').append(green).append(',')
						.append(blue).append(')');
				break;
			case MATERIAL_TRANSPARENCY:
				sb.append('(').append(transparency).append(')');
				break;
			case MATERIAL_SHININESS:
				sb.append('(').append(shininess).append(')');
				break;
			case MATERIAL_EDGE_WIDTH:
				sb.append('(').append(width).append(')');
				break;
			case MATERIAL_SHARED_TEXTURE:
				// .. shared Texture
				sb.append('(').append(materialIndex).append(')');
				break;
			case MATERIAL_TEXTURE_MAP:
				sb.append('(').append(width).append('x').append(height)
						.append('x').append(bpp).append(',')
						.append(IMultiPatchShapeBuffer.TexCompStyle.values()[tcType]).append(')');
				break;
			case MATERIAL_NAME:
			case MATERIAL_URL_TEXTURE:
				sb.append('(').append(str).append(')');
				break;
			}
			return sb.toString();
		}
	}
}
