/*
 * Holds renderable geometry in direct, native-order NIO buffers and draws it through either the
 * OpenGL ES 1.x fixed-function pipeline (draw) or the GLES 2.0 shader pipeline (drawWithShader). A
 * mesh is either a leaf with its own vertex, colour, normal and 16-bit index buffers, or a
 * container whose own buffers are emptied and whose segments or children are drawn recursively.
 * When an input's vertex count crosses the split limits, it is cut into segments small enough for
 * unsigned-short indices. Prebuilt segment tables can also be loaded directly through setSegments,
 * setSegmentedTriangles and setSegmentedMesh. Level-of-detail variants are kept either as three
 * segmented wireline meshes or as three index buffers over one vertex buffer, and selectLod
 * switches between them. setColours rewrites colour buffers in place, routing full-mesh colours to
 * each segment through its indexMap.
 */
package qmsh.android.editor;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

final class Mesh 
{
	//---------------------------------------------------------------------

	static final class MeshType 
	{
		/**
		 * Type codes start at 1 and each follows the previous, so POINTS..RESERVED are 1..4; the
		 * type picks the primitive in both draw paths.
		 */
		public static final int POINTS = 1;
		public static final int WIREFRAME = POINTS + 1;
		public static final int TRIANGLES = WIREFRAME + 1;
		public static final int RESERVED = TRIANGLES + 1;

		private static final int[] ALL_TYPES = { POINTS, WIREFRAME, TRIANGLES, RESERVED };
		/**
		 * Returns a copy, so callers cannot change the shared ALL_TYPES array.
		 */
		public static int[] values() {
			return ALL_TYPES.clone();
		}

		protected MeshType() { }
	};

	/**
	 * Vertex count thresholds at which a mesh is split into segments.
	 */
	static final int MESH_POINTS_SPLIT_ON_INDEX_SIZE = 65336;
	/**
	 * The edge and triangle limits are checked only after a whole line or triangle is added. A
	 * wireline segment can therefore reach 65333 + 2 = 65335 distinct vertices, and a triangle
	 * segment 65331 + 3 = 65334. Both stay inside the 0..65535 range of unsigned-short indices and
	 * do not pass the point limit, so a finished segment is never split again.
	 */
	static final int MESH_EDGES_SPLIT_ON_INDEX_SIZE = 65334;
	static final int MESH_TRIANGLES_SPLIT_ON_INDEX_SIZE = 65332;

	/**
	 * Fixed at construction from the type code; at most one is true, and none is true for
	 * RESERVED.
	 */
	public final boolean isTriangles;
	public final boolean isWireframe;
	public final boolean isPoints;

	/**
	 * Floats in the vertex buffer divided by 3; zero until buffers are set, and both draw paths
	 * skip a leaf while this or indexCount is zero.
	 */
	int vertexCount;
	/**
	 * Number of shorts drawn from the index buffer; with array-based LOD variants it follows the
	 * active LOD.
	 */
	int indexCount;
	/**
	 * Passed as attribute locations to glVertexAttribPointer by drawWithShader; the caller assigns
	 * them before drawing, and each starts at 0.
	 */
	public int positionAttrib;
	public int colourAttrib;
	public int normalAttrib;

	/**
	 * Views over the direct byte buffers below: vertices and normals hold 3 floats per vertex,
	 * colours 4 (RGBA), and indices one short per element. setWireline creates neither colours nor
	 * normals.
	 */
	private FloatBuffer vertices;
	private FloatBuffer colours;
	private FloatBuffer normals;
	private ShortBuffer indices;
	/**
	 * Per-mesh transform read by both draw paths: translation, per-axis scale multiplied by
	 * scaleUniform, and rotations in degrees about X, Y and Z. Containers overwrite these fields
	 * on their segments and children while drawing.
	 */
	public double translateX = 0.0, translateY = 0.0, translateZ = 0.0;
	public double scaleUniform = 1.0, scaleX = 1.0, scaleY = 1.0, scaleZ = 1.0;
	public double rotateX = 0.0, rotateY = 0.0, rotateZ = 0.0;
	public boolean visible = true;
	/**
	 * Backing direct buffers of the views above; drawWithShader rewinds them together with the
	 * views before handing the views to GL.
	 */
	private ByteBuffer vertexBytes;
	private ByteBuffer colourBytes;
	private ByteBuffer normalBytes;
	private ByteBuffer indexBytes;

	/**
	 * Always replaced in the constructor; RESERVED would draw nothing, since it matches no
	 * primitive case in either draw path.
	 */
	private int meshType = MeshType.RESERVED;

	/**
	 * When segments is non-null, both draw paths draw only the segments and ignore children and
	 * this mesh's own buffers; children are used only when segments is null.
	 */
	public Mesh[] segments = null;
	public Mesh[] children = null;

	// Flat colour used when drawing wireframe meshes
	private float colorR = 0.5F;
	private float colorG = 0.5F;
	private float colorB = 0.5F;
	private float colorA = 1.0F;

	/* Optional per-vertex map back into original mesh vertex indices
	 * (one entry per vertex in local buffers). Used when segmenting
	 * large meshes for colour updates. */
	private int[] indexMap;

	// Scratch array for colour updates
	private float[] scratchColours;

	/**
	 * Creates a triangle mesh with no buffers; it draws nothing until setBuffers fills it, as
	 * setSegmentedTriangles and setSegmentedMesh do.
	 */
	public static Mesh createTriangles() {
		return new Mesh(MeshType.TRIANGLES);
        }
  
	/**
	 * The three flags are derived once here, so they always match the type passed in.
	 */
	private Mesh(int type) {
		meshType = type;
		isTriangles = meshType == MeshType.TRIANGLES;
		isWireframe = meshType == MeshType.WIREFRAME;
		isPoints = meshType == MeshType.POINTS;
	}

	/**
	 * Builds one wireline segment per entry from a packed table and makes this mesh their
	 * container. segmentVertexCounts holds each segment's vertex count at index s + 1, then from
	 * segmentCount + 1 onward the source vertex numbers of all segments back to back. Example:
	 * segmentCount 2 with {x, 3, 2, a, b, c, d, e} gives segment 0 vertices a, b, c and segment 1
	 * vertices d, e; element 0 is not read.
	 */
	private Mesh setSegments(double[] coords, int segmentCount, int[] segmentVertexCounts, int[] segmentIndexCounts, short[] packedIndices) 
	{
		Mesh[] segs = new Mesh[segmentCount];
		// The source vertex list begins just past the per-segment counts, which occupy indices
		// 1..segmentCount.
		int vertexPtr = segmentCount + 1;
		int indexPtr = 0;

		for (int s = 0; s < segmentCount; s++) 
		{
			int vc = segmentVertexCounts[s + 1];
			float[] bVerts = new float[vc * 3];

			for (int v = 0; v < vc; v++) 
			{
				// Source vertex number times 3 is the offset of its x coordinate in coords.
				int src = segmentVertexCounts[vertexPtr + v] * 3;
				int dst = v * 3;

				bVerts[dst + 0] = (float)coords[src + 0];
				bVerts[dst + 1] = (float)coords[src + 1];
				bVerts[dst + 2] = (float)coords[src + 2];
			}
			vertexPtr += vc;

			int ic = segmentIndexCounts[s + 1];
			short[] bIndices = new short[ic];
			// Index runs have different lengths, so indexPtr carries the running sum of earlier
			// segments' counts into packedIndices.
			System.arraycopy(packedIndices, indexPtr, bIndices, 0, ic);
			indexPtr += ic;

			Mesh m = createEmptyWireline();
			segs[s] = m;

			// Buffers are filled here directly, not through setWireline, so the indices are copied
			// as given and must already refer to this segment's local vertex order.
			m.segments = null;
			m.indexCount = 0;
			m.vertexCount = 0;

			// Byte order is set before asFloatBuffer because a view takes the buffer's order when
			// it is created. put advances the view's position, and GL reads from the current
			// position, so both buffers are rewound to 0.
			ByteBuffer vbb = ByteBuffer.allocateDirect(bVerts.length * 4);
			m.vertexBytes = vbb;
			vbb.order(ByteOrder.nativeOrder());
			m.vertices = vbb.asFloatBuffer();
			m.vertices.put(bVerts);
			vbb.position(0);
			m.vertices.position(0);

			ByteBuffer ibb = ByteBuffer.allocateDirect(bIndices.length * 2);
			m.indexBytes = ibb;
			ibb.order(ByteOrder.nativeOrder());
			m.indices = ibb.asShortBuffer();
			m.indices.put(bIndices);
			ibb.position(0);
			m.indices.position(0);

			m.vertexCount = bVerts.length / 3;
			m.indexCount = bIndices.length;
		}

		// setWireline empties this mesh's own buffers and sets segments to null, so segments must
		// be assigned after this call, not before.
		setWireline(new double[0], new int[0]);
		this.segments = segs;
		return this;
	}

	/**
	 * Goes through loadWireline, so an input of more than MESH_POINTS_SPLIT_ON_INDEX_SIZE vertices
	 * comes back as a container of segments.
	 */
	public static Mesh createWireline(double[] coords, int[] indices) {
		return new Mesh(MeshType.WIREFRAME).loadWireline(coords, indices);
	}

	public static Mesh createTriangles(double[] coords, int[] indices, double[] colours, double[] normals) {
		return new Mesh(MeshType.TRIANGLES).loadTriangles(coords, indices, colours, normals);
	}

	/**
	 * Has no buffers and a vertexCount of 0, so draw skips it until buffers or segments are set.
	 */
	public static Mesh createEmptyWireline() {
		return new Mesh(MeshType.WIREFRAME);
	}

	private Mesh loadWireline(double[] coords, int[] indices) {
		// Splits only when the vertex count is strictly greater than the limit, so 65336 vertices
		// still go into one buffer; loadTriangles splits at equal or greater.
		if ((coords.length / 3) > MESH_POINTS_SPLIT_ON_INDEX_SIZE) {
                    return partitionWireline(coords, indices);
                }
		else {
                    return setWireline(coords, indices);
                }
    }

	/**
	 * Writes from the colour view's position, which the builders and this method leave at 0, so
	 * each call overwrites from the first vertex. An array longer than the buffer makes put throw.
	 */
	private void updateColours(float[] colourData) {
		System.out.println("Updating Mesh Colours...");
		colours.put(colourData);
		colourBytes.position(0);
		colours.position(0);
	}

	private Mesh partitionWireline(double[] coords, int[] indices) {
		// Clearing first and storing the split afterwards keeps the new segments, since
		// setWireline nulls segments.
		setWireline(new double[0], new int[0]);
		System.out.println("PARTITIONING WIRELINE MESH...");
		this.segments = splitWireline(coords, indices);
		return this;
	}

	private Mesh partitionTriangles(double[] coords, int[] indices, double[] colours,
            double[] normals) {
        setTriangles(new double[0], new int[0], new double[0], new double[0]);
        System.out.println("PARTITIONING TRIANGLE MESH...");
        this.segments = splitTriangles(coords, indices, colours, normals);
        return this;
	}
	
	/**
	 * Coordinates are narrowed to float and indices to short. An index above 32767 wraps negative
	 * (40000 becomes -25536), but GL reads the shorts as unsigned and still sees 40000, so usable
	 * indices run 0..65535. Calling this on a container turns it back into a leaf.
	 */
	private Mesh setWireline(double[] coords, int[] indices) {
		segments = null;

		float[] bLines = new float[coords.length];
		for (int i = 0; i < bLines.length; i++) {
                    bLines[i] = (float) coords[i];
                }

		// Counts are zeroed while the buffers are rebuilt and set at the end from the new arrays.
		vertexCount = indexCount = 0;

		short[] bIndexBuffer = new short[indices.length];
		for (int i = 0; i < bIndexBuffer.length; i++) {
                    bIndexBuffer[i] = (short) indices[i];
                }

		ByteBuffer vbb = ByteBuffer.allocateDirect(bLines.length * 4);
		vertexBytes = vbb;
		vbb.order(ByteOrder.nativeOrder());
  
		this.vertices = vbb.asFloatBuffer();
		this.vertices.put(bLines);

		vbb.position(0);
		this.vertices.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(bIndexBuffer.length * 2);
		indexBytes = ibb;
		ibb.order(ByteOrder.nativeOrder());
		this.indices = ibb.asShortBuffer();
		this.indices.put(bIndexBuffer);
		ibb.position(0);
		this.indices.position(0);

		vertexCount = bLines.length / 3;
		indexCount = indices.length;
		return this;
	}

	/**
	 * Same steps as setWireline plus colour and normal buffers. Colours need 4 floats per vertex
	 * and normals 3, matching the pointers set in both draw paths; for example, 10 vertices need
	 * 30 coords, 40 colours and 30 normals.
	 */
	private Mesh setTriangles(double[] coords, int[] indices, double[] colours, double[] normals) {
		segments = null;

		vertexCount = indexCount = 0;
		float[] bVerts = new float[coords.length];
		float[] bColours = new float[colours.length];
		float[] bNormals = new float[normals.length];
		for (int i = 0; i < bVerts.length; i++) {
                    bVerts[i] = (float) coords[i];
                }
		for (int i = 0; i < bColours.length; i++) {
                    bColours[i] = (float) colours[i];
                }
		for (int i = 0; i < bNormals.length; i++) {
                    bNormals[i] = (float) normals[i];
                }

		short[] bIndexBuffer = new short[indices.length];
		for (int i = 0; i < bIndexBuffer.length; i++) {
                    bIndexBuffer[i] = (short) indices[i];
                }

		ByteBuffer vbb = ByteBuffer.allocateDirect(bVerts.length * 4);
		vertexBytes = vbb;
		vbb.order(ByteOrder.nativeOrder());
		this.vertices = vbb.asFloatBuffer();
		this.vertices.put(bVerts);
		vbb.position(0);
		this.vertices.position(0);

		ByteBuffer nbb = ByteBuffer.allocateDirect(bColours.length * 4);
		colourBytes = nbb;
		nbb.order(ByteOrder.nativeOrder());
		this.colours = nbb.asFloatBuffer();
		this.colours.put(bColours);
		nbb.position(0);
		this.colours.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(bNormals.length * 4);
		normalBytes = tbb;
		tbb.order(ByteOrder.nativeOrder());
		this.normals = tbb.asFloatBuffer();
		this.normals.put(bNormals);
		tbb.position(0);
		this.normals.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(bIndexBuffer.length * 2);
		indexBytes = ibb;
		ibb.order(ByteOrder.nativeOrder());
		this.indices = ibb.asShortBuffer();
		this.indices.put(bIndexBuffer);
		ibb.position(0);
		this.indices.position(0);

		vertexCount = bVerts.length / 3;
		indexCount = indices.length;
		return this;
	}

	/**
	 * Walks the line list two indices at a time, renumbering each referenced source vertex to a
	 * local index in first-seen order. A segment closes when its distinct vertex count reaches
	 * MESH_EDGES_SPLIT_ON_INDEX_SIZE or the last line is read. A vertex used in two segments is
	 * copied into both. indices must have even length, and empty indices give an empty array.
	 * Example: {7, 3, 3, 9} gives vertex list {7, 3, 9} and local indices {0, 1, 1, 2}.
	 */
	private static final Mesh[] splitWireline(double[] coords, int[] indices)
	{
		ArrayList<Mesh> segments = new ArrayList<Mesh>();
		int i = 0, ii;
		IntList indexBuffer = new IntList();
		HashSet<Integer> indexSet = new HashSet<Integer>();
		IntList vertexIndices = new IntList();
		IntList mappedIndexBuffer = new IntList();
		HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		boolean newIndex;
		for (i = 0; i < indices.length; i += 2)
		{
			for (int j = 0; j < 2; j++)
			{
				int index = indices[i + j];
				indexBuffer.add(index);
				// HashSet.add returns true only for a vertex not yet in this segment; that vertex
				// takes the next local number, which indexMap records for later references to it.
				if ((newIndex = indexSet.add(index)))
				{
					vertexIndices.add(index);
				}
				if (newIndex)
				{
					mappedIndexBuffer.add(vertexIndices.size - 1);
					indexMap.put(index, vertexIndices.size - 1);
				}
				else
				{
					mappedIndexBuffer.add((int) indexMap.get(index));
				}
			}
			// Checked only after both ends of a line are added, which keeps every line inside one
			// segment and lets a segment pass the limit by at most one vertex.
			if (indexSet.size() >= MESH_EDGES_SPLIT_ON_INDEX_SIZE || i + 2 == indices.length)
			{
				System.out.println("CURRENT_SEGMENT_SIZE: " + indexSet.size());
				System.out.println("CURRENT_IDBUFFER_LEN: " + indexBuffer.size);

				double[] temp = new double[indexSet.size() * 3];
				int[] temp2 = new int[indexBuffer.size];
				for (ii = 0; ii < indexBuffer.size; ii++)
				{
					temp2[ii] = mappedIndexBuffer.values[ii];
				}
				for (ii = 0; ii < vertexIndices.size; ii++)
				{
					// Each local vertex copies the three coordinates at its source number times 3.
					temp[0 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 0]);
					temp[1 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 1]);
					temp[2 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 2]);
				}
				// A segment holds at most 65335 vertices, not over the 65336 point limit, so
				// createWireline builds it as a leaf instead of splitting again.
				segments.add(Mesh.createWireline(temp, temp2));
				// Emptying the per-segment collections restarts local numbering at 0 for the next
				// segment.
				indexBuffer.size = 0;
				indexSet.clear();
				vertexIndices.size = 0;
				mappedIndexBuffer.size = 0;
				indexMap.clear();
			}
		}

		// These totals are only printed; a mismatch between summed segment indices and the input
		// length does not change the result.
		int totalSegmentIndices = 0;
		for (i = 0; i < segments.size(); i++)
		{
			totalSegmentIndices += ((Mesh) segments.get(i)).indexCount;
		}
		if (totalSegmentIndices != indices.length)
		{
			System.out.println("Discontinuity in Indices Split : " + indices.length + " >> " + totalSegmentIndices);
		}
		int totalSegmentVertices = 0;
		for (i = 0; i < segments.size(); i++)
		{
			totalSegmentVertices += ((Mesh) segments.get(i)).vertexCount;
		}
		// The segment total can exceed the input vertex count, because shared vertices are copied
		// into every segment that uses them.
		System.out.println("Vertex Partitioning Ratio : " + (coords.length / 3) + " >> " + totalSegmentVertices);

		Mesh[] ret = segments.toArray(new Mesh[0]);
		return ret;
	}

	/**
	 * Same renumbering as splitWireline, but three indices at a time with the
	 * MESH_TRIANGLES_SPLIT_ON_INDEX_SIZE limit, so a triangle is never divided. Each local vertex
	 * also takes its 3 normal floats and 4 colour floats from the source arrays. indices length
	 * must be a multiple of 3.
	 */
	private static final Mesh[] splitTriangles(double[] coords, int[] indices, double[] colours, double[] normals)
	{
		ArrayList<Mesh> segments = new ArrayList<Mesh>();
		int i = 0, ii;
		IntList indexBuffer = new IntList();
		HashSet<Integer> indexSet = new HashSet<Integer>();
		IntList vertexIndices = new IntList();
		IntList mappedIndexBuffer = new IntList();
		HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
		boolean newIndex;
		for (i = 0; i < indices.length; i += 3)
		{
			for (int j = 0; j < 3; j++)
			{
				int index = indices[i + j];
				indexBuffer.add(index);
				if ((newIndex = indexSet.add(index)))
				{
                                    vertexIndices.add(index);
				}
				if (newIndex)
				{
                                    mappedIndexBuffer.add(vertexIndices.size - 1);
                                    indexMap.put(index, vertexIndices.size - 1);
				}
				else
				{
                                    mappedIndexBuffer.add((int) indexMap.get(index));
				}
			}
			if (indexSet.size() >= MESH_TRIANGLES_SPLIT_ON_INDEX_SIZE || i + 3 == indices.length)
			{
				System.out.println("CURRENT_SEGMENT_SIZE: " + indexSet.size());
				System.out.println("CURRENT_IDBUFFER_LEN: " + indexBuffer.size);

				double[] temp = new double[indexSet.size() * 3];
				int[] temp2 = new int[indexBuffer.size];
				// temp3 gets normals (3 per vertex) and temp4 gets colours (4 per vertex); they
				// are passed to createTriangles in colours, normals order.
				double[] temp3 = new double[temp.length];
				double[] temp4 = new double[indexSet.size() * 4];
				for (ii = 0; ii < indexBuffer.size; ii++)
				{
					temp2[ii] = mappedIndexBuffer.values[ii];
				}
				for (ii = 0; ii < vertexIndices.size; ii++)
				{
					temp[0 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 0]);
					temp[1 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 1]);
					temp[2 + ii * 3] = (coords[((vertexIndices.values[ii]) * 3) + 2]);
					temp3[0 + ii * 3] = (normals[((vertexIndices.values[ii]) * 3) + 0]);
					temp3[1 + ii * 3] = (normals[((vertexIndices.values[ii]) * 3) + 1]);
					temp3[2 + ii * 3] = (normals[((vertexIndices.values[ii]) * 3) + 2]);
					temp4[0 + ii * 4] = (colours[((vertexIndices.values[ii]) * 4) + 0]);
					temp4[1 + ii * 4] = (colours[((vertexIndices.values[ii]) * 4) + 1]);
					temp4[2 + ii * 4] = (colours[((vertexIndices.values[ii]) * 4) + 2]);
					temp4[3 + ii * 4] = (colours[((vertexIndices.values[ii]) * 4) + 3]);
				}
				// A segment holds at most 65334 vertices, below the 65336 at which loadTriangles
				// splits, so each segment is built as a leaf.
				Mesh m = Mesh.createTriangles(temp, temp2, temp4, temp3);
				// Keeps the local-to-source vertex map, which setColours uses to fetch each
				// segment's colours from a full-mesh colour array.
				m.indexMap = vertexIndices.toArray();
				segments.add(m);
				indexBuffer.size = 0;
				indexSet.clear();
				vertexIndices.size = 0;
				mappedIndexBuffer.size = 0;
				indexMap.clear();
			}
		}

		int totalSegmentIndices = 0;
		for (i = 0; i < segments.size(); i++)
		{
			totalSegmentIndices += ((Mesh) segments.get(i)).indexCount;
		}
		if (totalSegmentIndices != indices.length)
		{
			System.out.println("Discontinuity in Indices Split : " + indices.length + " >> " + totalSegmentIndices);
		}
		int totalSegmentVertices = 0;
		for (i = 0; i < segments.size(); i++)
		{
			totalSegmentVertices += ((Mesh) segments.get(i)).vertexCount;
		}
		System.out.println("Vertex Partitioning Ratio : " + (coords.length / 3) + " >> " + totalSegmentVertices);

		Mesh[] ret = segments.toArray(new Mesh[0]);
		return ret;
	}
	public final Mesh setLods
	(
		double[] coords, 
		int lod0Count, 
		int[] lod0VertexCount, 
		int[] lod0IndexBuffer, 
		short[] lod0Indices, 
		int lod1Count, 
		int[] lod1VertexCount, 
		int[] lod1IndexBuffer, 
		short[] lod1Indices, 
		int lod2Count, 
		int[] lod2VertexCount, 
		int[] lod2IndexBuffer, 
		short[] lod2Indices, 
		int activeLod
	) 
	{
		// Each LOD is a segmented wireline mesh over the shared coords, with its tables laid out
		// as setSegments expects.
		Mesh l0 = Mesh.createEmptyWireline().setSegments( coords, lod0Count, lod0VertexCount, lod0IndexBuffer, lod0Indices );
		Mesh l1 = Mesh.createEmptyWireline().setSegments( coords, lod1Count, lod1VertexCount, lod1IndexBuffer, lod1Indices );
		Mesh l2 = Mesh.createEmptyWireline().setSegments( coords, lod2Count, lod2VertexCount, lod2IndexBuffer, lod2Indices );

		// activeLod must be 0, 1 or 2, since it indexes lodMeshes below.
		this.activeLod = activeLod;

		// make shallow nulls; create array of wireline meshes referencing
		// segment meshes for LOD selection
		this.lodVertexBytes = null;
		// Nulling the array-based LOD fields and setting lodMeshes sends selectLod down its
		// segment-switching branch.
		this.lodIndexBuffers = null;
		this.lodIndexCounts = null;
		this.lodMeshes = new Mesh[]{ l0, l1, l2 };

		// loadWireline on empty arrays empties this mesh's buffers and nulls segments, so the
		// active LOD's segments are attached after it.
		loadWireline(new double[0], new int[0]);
		this.segments = this.lodMeshes[activeLod].segments;
		return this;
	}

	public final Mesh setSegmentedTriangles
	(
			double[] coords, 
			double[] colours, 
			int segmentCount, 
			int[] segmentedVertexCounts, 
			float[] normals
	)
	{
		// Builds triangle segments from a vertex table laid out as in setSegments, with no index
		// table: each segment draws its vertices in order, so every three consecutive vertices
		// form one triangle. Coordinates and colours are fetched per source vertex (3 and 4
		// floats), while normals are read sequentially.
		Mesh[] segs = new Mesh[segmentCount];
		int ptr = segmentCount + 1;
		int normalPtr = 0;

		for (int s = 0; s < segmentCount; s++)
		{
			int segTriCount = segmentedVertexCounts[s + 1];
			float[] bCoords = new float[segTriCount * 3];
			float[] bColours = new float[segTriCount * 4];
			float[] bNormals = new float[bCoords.length];
			int[] bIndexes = new int[segTriCount];
			for (int v = 0; v < segTriCount; v++)
			{
				int vertIdx = segmentedVertexCounts[ptr + v];
				int sIdx = v * 3;
				int cIdx = v * 4;
				int vIdx = vertIdx * 3;
				int colIdx = vertIdx * 4;
				bCoords[sIdx + 0] = (float) coords[vIdx + 0];
				bCoords[sIdx + 1] = (float) coords[vIdx + 1];
				bCoords[sIdx + 2] = (float) coords[vIdx + 2];
				bColours[cIdx + 0] = (float) colours[colIdx + 0];
				bColours[cIdx + 1] = (float) colours[colIdx + 1];
				bColours[cIdx + 2] = (float) colours[colIdx + 2];
				bColours[cIdx + 3] = (float) colours[colIdx + 3];
				// normalPtr counts vertices across all segments and is rounded down to a multiple
				// of 3, so vertices 0-2 read normals[0..2] and vertices 3-5 read normals[3..5].
				// normals thus holds one normal per triangle, and the count is not reset between
				// segments.
				int nIdx = ((normalPtr / 3) * 3);
				bNormals[sIdx + 0] = normals[nIdx + 0];
				bNormals[sIdx + 1] = normals[nIdx + 1];
				bNormals[sIdx + 2] = normals[nIdx + 2];
				normalPtr++;
				bIndexes[v] = vertIdx;
			}
			ptr += segTriCount;
			// Indices 0..segTriCount-1 in order, one per vertex, so each segment's indexCount
			// equals its vertexCount.
			short[] bPosIndexes = new short[segTriCount];
			for (int idx = 0; idx < segTriCount; idx++)
			{
				bPosIndexes[idx] = (short) idx;
			}
			segs[s] = Mesh.createTriangles();
			segs[s].setBuffers(bCoords, bPosIndexes, bColours, bNormals);
			segs[s].indexMap = bIndexes;
		}

		// Same clear-then-assign order as setSegments, so the new segments survive.
		setTriangles(new double[0], new int[0], new double[0], new double[0]);
		this.segments = segs;
		return this;
	}

	public final Mesh setSegmentedMesh
	(
			double[] coords, 
			double[] colours, 
			double[] normals, 
			int segmentCount, 
			int[] segmentedVertexCounts,
			int[] segmentedIndexCounts, 
			short[] packedIndexBuffers
	)
	{
		// Like setSegmentedTriangles, but normals are fetched per source vertex like the
		// coordinates. Each segment takes its own run of shorts from packedIndexBuffers, sized by
		// segmentedIndexCounts[s + 1], and these indices must refer to the segment's local vertex
		// order. Example: counts {x, 4, 6} give the first 4 shorts to segment 0 and the next 6 to
		// segment 1.
		Mesh[] segs = new Mesh[segmentCount];
		int vertexPtr = segmentCount + 1;
		int indexPtr = 0;

		for (int s = 0; s < segmentCount; s++)
		{
			int segTriCount = segmentedVertexCounts[s + 1];
			float[] bCoords = new float[segTriCount * 3];
			float[] bColours = new float[segTriCount * 4];
			float[] bNormals = new float[bCoords.length];
			int[] bIndexes = new int[segTriCount];
			for (int v = 0; v < segTriCount; v++)
			{
				int vIdx = segmentedVertexCounts[vertexPtr + v];
				int srcColIdx = vIdx * 4;
				int srcIdx = vIdx * 3;
				int dstIdx = v * 3;
				int dstColIdx = v * 4;

				bCoords[dstIdx + 0] = (float)coords[srcIdx + 0];
				bCoords[dstIdx + 1] = (float)coords[srcIdx + 1];
				bCoords[dstIdx + 2] = (float)coords[srcIdx + 2];
				bColours[dstColIdx + 0] = (float)colours[srcColIdx + 0];
				bColours[dstColIdx + 1] = (float)colours[srcColIdx + 1];
				bColours[dstColIdx + 2] = (float)colours[srcColIdx + 2];
				bColours[dstColIdx + 3] = (float)colours[srcColIdx + 3];
				bNormals[dstIdx + 0] = (float)normals[srcIdx + 0];
				bNormals[dstIdx + 1] = (float)normals[srcIdx + 1];
				bNormals[dstIdx + 2] = (float)normals[srcIdx + 2];
				// The same source vertex number as vIdx, kept so setColours can map full-mesh
				// colours to this segment.
				bIndexes[v] = segmentedVertexCounts[vertexPtr + v];
			}
			vertexPtr += segTriCount;
			int icount = segmentedIndexCounts[s + 1];
			short[] bPosIndexes = new short[icount];
			System.arraycopy(packedIndexBuffers, indexPtr, bPosIndexes, 0, icount);
			indexPtr += icount;
			segs[s] = Mesh.createTriangles();
			segs[s].setBuffers(bCoords, bPosIndexes, bColours, bNormals);
			segs[s].indexMap = bIndexes;
		}

		setTriangles(new double[0], new int[0], new double[0], new double[0]);
		this.segments = segs;
		return this;
	}

	public final Mesh setLodVariants(double[] coords, int[] lod0Indices, int[] lod1Indices, int[] lod2Indices, int activeLod)
	{
		// Narrows coordinates to float and each LOD's indices to short, where values above 32767
		// wrap but GL reads them back as unsigned, then delegates.
		float[] bc = new float[coords.length];
		for (int i = 0; i < bc.length; i++) bc[i] = (float)coords[i];
		short[] b0 = new short[lod0Indices.length];
		for (int i = 0; i < b0.length; i++) b0[i] = (short)lod0Indices[i];
		short[] b1 = new short[lod1Indices.length];
		for (int i = 0; i < b1.length; i++) b1[i] = (short)lod1Indices[i];
		short[] b2 = new short[lod2Indices.length];
		for (int i = 0; i < b2.length; i++) b2[i] = (short)lod2Indices[i];
		return setLodVariantBuffers(bc, b0, b1, b2, activeLod);
	}

	/* Array-based lod variants: no segments, only explicit buffers */
	public final Mesh setLodVariantBuffers(float[] bCoords, short[] lod0, short[] lod1, short[] lod2, int activeLod)
	{
		// Stores one vertex buffer and three index buffers that all draw from it. No colours or
		// normals are created, and nulling segments makes both draw paths treat this mesh as a
		// leaf. activeLod must be 0, 1 or 2.
		segments = null;
		// create vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(bCoords.length * 4);
		vertexBytes = vbb;
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		vertices.put(bCoords);
		vbb.position(0);
		vertices.position(0);

		// create index buffers
		ByteBuffer ibb0 = ByteBuffer.allocateDirect(lod0.length * 2);
		ibb0.order(ByteOrder.nativeOrder());
		ShortBuffer sb0 = ibb0.asShortBuffer();
		sb0.put(lod0);
		ibb0.position(0);
		sb0.position(0);

		ByteBuffer ibb1 = ByteBuffer.allocateDirect(lod1.length * 2);
		ibb1.order(ByteOrder.nativeOrder());
		ShortBuffer sb1 = ibb1.asShortBuffer();
		sb1.put(lod1);
		ibb1.position(0);
		sb1.position(0);

		ByteBuffer ibb2 = ByteBuffer.allocateDirect(lod2.length * 2);
		ibb2.order(ByteOrder.nativeOrder());
		ShortBuffer sb2 = ibb2.asShortBuffer();
		sb2.put(lod2);
		ibb2.position(0);
		sb2.position(0);

		// store lod variants
		this.activeLod = activeLod;
		// lodVertexBytes receives the three index byte buffers. selectLod swaps indexBytes,
		// indices and indexCount together from these arrays, and a null lodMeshes sends it down
		// that branch.
		this.lodVertexBytes = new ByteBuffer[]{ ibb0, ibb1, ibb2 };
		this.lodIndexBuffers = new ShortBuffer[]{ sb0, sb1, sb2 };
		this.lodIndexCounts = new int[]{ lod0.length, lod1.length, lod2.length };
		this.lodMeshes = null;

		// set active buffers appropriately
		this.indexBytes = this.lodVertexBytes[activeLod];
		this.indices = this.lodIndexBuffers[activeLod];
		this.vertexCount = bCoords.length / 3;
		this.indexCount = this.lodIndexCounts[activeLod];
		return this;
	}

	/* LOD variants: keep up to 3 index mappings per mesh and switch buffer pointer */
	private int activeLod = -1;
	private ByteBuffer[] lodVertexBytes = null;
	private ShortBuffer[] lodIndexBuffers = null;
	private int[] lodIndexCounts = null;
	private Mesh[] lodMeshes = null; // wireline Mesh objects for LOD0..2 referencing segment meshes

	/**
	 * Containers with children forward the choice to each child and keep no LOD state of their
	 * own. Otherwise lod must be 0, 1 or 2, and choosing the current LOD again does nothing.
	 */
	public final void selectLod(int lod) {
		// if this is a parent container, delegate selection to children
		if (children != null) {
			for (int i = 0; i < children.length; ++i) children[i].selectLod(lod);
			return;
		}

		if (activeLod < 0) return; // no LOD variants assigned
		if (activeLod == lod) return;
		this.activeLod = lod;

		// If we have lodMeshes (created by setLods), select segments from those
		// wireline meshes so the drawing path (which draws segments) reflects the
		// chosen LOD. Otherwise fall back to shallow active buffers.
		if (lodMeshes != null)
		{
			// assign segments referencing chosen LOD wireline mesh's segments
			this.segments = lodMeshes[lod].segments;
		}
		else
		{
			// Only the index side changes; the vertex buffer and vertexCount are shared by all
			// three LODs.
			this.indexBytes = this.lodVertexBytes[lod];
			this.indices = this.lodIndexBuffers[lod];
			this.indexCount = this.lodIndexCounts[lod];
		}
	}

	/**
	 * Main Draw Function.
	 */
	public final void draw(GL10 gl) 
	{
		// A container pushes the matrix stack, applies its own transform, resets every segment's
		// transform to identity values and then draws them. The container's transform therefore
		// applies once, and any transform set directly on a segment is discarded.
		if( visible && segments != null ) 
		{
			gl.glPushMatrix();
			gl.glTranslatef( (float) translateX, (float) translateY, (float) translateZ );
			gl.glScalef( (float) (scaleX * scaleUniform), (float) (scaleY * scaleUniform), (float) (scaleZ * scaleUniform) );
			// Each call post-multiplies the current matrix, so a vertex is rotated about Z first,
			// then Y, then X, then scaled, then translated.
			gl.glRotatef( (float) rotateX, 1, 0, 0);
			gl.glRotatef( (float) rotateY, 0, 1, 0);
			gl.glRotatef( (float) rotateZ, 0, 0, 1);

			for(int m=0; m < segments.length; m++) 
			{
				Mesh mesh = segments[m];

				mesh.translateX = 0.0;
				mesh.translateY = 0.0;
				mesh.translateZ = 0.0;
				mesh.scaleX = 1.0;
				mesh.scaleY = 1.0;
				mesh.scaleZ = 1.0;
				mesh.scaleUniform = 1.0;
				mesh.rotateX = 0.0;
				mesh.rotateY = 0.0;
				mesh.rotateZ = 0.0;
			}
			for(int m=0; m < segments.length; m++) 
			{
				segments[m].draw(gl);
			}

			gl.glPopMatrix();
		}
		else if( visible && children != null ) 
		{
			gl.glPushMatrix();

			// Apply transformations of parent node first
			gl.glTranslatef( (float) translateX, (float) translateY, (float) translateZ );
			gl.glScalef( (float) (scaleX * scaleUniform), (float) (scaleY * scaleUniform), (float) (scaleZ * scaleUniform) );
			gl.glRotatef( (float) rotateX, 1, 0, 0);
			gl.glRotatef( (float) rotateY, 0, 1, 0);
			gl.glRotatef( (float) rotateZ, 0, 0, 1);

			for(int m=0; m < children.length; m++) 
			{
				Mesh mesh = children[m];

				// Children are reset to identity transforms just like segments, so a transform
				// assigned to a child is lost on every fixed-function draw.
				mesh.translateX = 0.0;
				mesh.translateY = 0.0;
				mesh.translateZ = 0.0;
				mesh.scaleX = 1.0;
				mesh.scaleY = 1.0;
				mesh.scaleZ = 1.0;
				mesh.scaleUniform = 1.0;
				mesh.rotateX = 0.0;
				mesh.rotateY = 0.0;
				mesh.rotateZ = 0.0;
			}

			// Now draw child nodes
			for(int m=0; m < children.length; m++) 
			{
				children[m].draw(gl);
			}
			gl.glPopMatrix();
		}
		else if( !visible ) 
		{
			// Every invisible mesh ends here, since both container branches above require visible.
			return;
		}
		else if( vertexCount > 0 && indexCount > 0 ) 
		{
			// Lighting?
			if( meshType == MeshType.TRIANGLES ) 
			{
				// Lighting is switched per leaf and left in that state after drawing, so the next
				// leaf sets its own.
				gl.glEnable( GL10.GL_LIGHTING );
			} 
			else if( meshType == MeshType.WIREFRAME ) 
			{
				gl.glDisable( GL10.GL_LIGHTING );
			}

			gl.glPushMatrix();
			// Segments built with an indexMap skip their own transform and rely only on the
			// container's matrix on the stack.
			if( indexMap == null ) 
			{
				gl.glTranslatef( (float) translateX, (float) translateY, (float) translateZ );
				gl.glScalef( (float) (scaleX * scaleUniform), (float) (scaleY * scaleUniform), (float) (scaleZ * scaleUniform) );
				gl.glRotatef( (float) rotateX, 1, 0, 0);
				gl.glRotatef( (float) rotateY, 0, 1, 0);
				gl.glRotatef( (float) rotateZ, 0, 0, 1);
			}

			// Active Render pipeline depending on the mesh type to be drawn..
			if( meshType == MeshType.TRIANGLES ) 
			{
				gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
				gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, this.vertices );

				gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
				gl.glColorPointer( 4, GL10.GL_FLOAT, 0, this.colours );

				gl.glEnableClientState( GL10.GL_NORMAL_ARRAY );
				gl.glNormalPointer( GL10.GL_FLOAT, 0, this.normals );
			} 
			else if( meshType == MeshType.WIREFRAME ) 
			{
				// Wireframes send positions only; the flat colour set below colours every line.
				gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
				gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, this.vertices );

				gl.glColor4f( colorR, colorG, colorB, colorA ); // rgba
			}

			// Draw Current Mesh Buffered Data..
			int tempVertCount = vertexCount;
			int tempElemCount = indexCount;

			switch( meshType ) 
			{
			case MeshType.TRIANGLES:
				gl.glDrawElements( GL10.GL_TRIANGLES, tempElemCount, GL10.GL_UNSIGNED_SHORT, this.indices );
				break;
			case MeshType.WIREFRAME:
				gl.glDrawElements( GL10.GL_LINES, tempElemCount, GL10.GL_UNSIGNED_SHORT, this.indices );
				break;
			case MeshType.POINTS:
				// POINTS draws vertexCount vertices in array order without the index buffer,
				// though the gate above still requires indexCount > 0.
				gl.glDrawArrays( GL10.GL_POINTS, 0, tempVertCount );
				break;
			default:
				break;
			}

			if( meshType == MeshType.TRIANGLES )
			{
				// Client arrays are disabled again so the next leaf does not draw with this mesh's
				// pointers still enabled.
				gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
				gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
				gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
			}
			else if( meshType == MeshType.WIREFRAME )
			{
				gl.glDisableClientState( GL10.GL_VERTEX_ARRAY );
			}
			gl.glPopMatrix();
		}
	}


	/**
	 * Main Draw Function using the GLES 2.0 shader pipeline.
	 */
	public final void drawWithShader( PhysicsState RENDER_STATE ) 
	{
		if( visible && segments != null ) 
		{
			// The shader path has no matrix stack, and each leaf builds its matrix from
			// RENDER_STATE.modelMatrix, so segments receive the container's transform instead of identity.
			// Alternating draw and drawWithShader overwrites segment transforms either way.
			for(int m=0; m < segments.length; m++) 
			{
				Mesh mesh = segments[m];
				mesh.translateX = translateX;
				mesh.translateY = translateY;
				mesh.translateZ = translateZ;
				mesh.scaleX = scaleX;
				mesh.scaleY = scaleY;
				mesh.scaleZ = scaleZ;
				mesh.scaleUniform = scaleUniform;
				mesh.rotateX = rotateX;
				mesh.rotateY = rotateY;
				mesh.rotateZ = rotateZ;
			}
			for(int m=0; m < segments.length; m++) 
			{
				segments[m].drawWithShader( RENDER_STATE );
			}
		}
		else if( visible && children != null )
		{
			// Children get the container's transform by copy, not by composition, so a child's own
			// transform is replaced, and a nested container passes the same values further down.
			for(int m=0; m < children.length; m++) 
			{
				Mesh mesh = children[m];
				mesh.translateX = translateX;
				mesh.translateY = translateY;
				mesh.translateZ = translateZ;
				mesh.scaleX = scaleX;
				mesh.scaleY = scaleY;
				mesh.scaleZ = scaleZ;
				mesh.scaleUniform = scaleUniform;
				mesh.rotateX = rotateX;
				mesh.rotateY = rotateY;
				mesh.rotateZ = rotateZ;
			}
			for(int m=0; m < children.length; m++) 
			{
				children[m].drawWithShader( RENDER_STATE );
			}
		}
		else if( !visible ) 
		{
			return;
		}
		else if( vertexCount > 0 && indexCount > 0 ) 
		{
			// Allocated on the first leaf draw and reused afterwards, one matrix per mesh.
			if( modelMatrix == null ) 
			{
				modelMatrix = new float[16];
			}
			// Starts from RENDER_STATE.modelMatrix on every draw, so transforms do not accumulate
			// across frames.
			System.arraycopy( RENDER_STATE.modelMatrix, 0, modelMatrix, 0, 16 ); 

			// Matrix.translateM, scaleM and rotateM post-multiply like the fixed-function calls,
			// giving the same vertex order: rotate Z, Y, X, then scale, then translate.
			Matrix.translateM( modelMatrix, 0, (float) translateX, (float) translateY, (float) translateZ );
			Matrix.scaleM( modelMatrix, 0, (float) (scaleX * scaleUniform), (float) (scaleY * scaleUniform), (float) (scaleZ * scaleUniform) );
			Matrix.rotateM( modelMatrix, 0, (float) rotateX, 1, 0, 0);
			Matrix.rotateM( modelMatrix, 0, (float) rotateY, 0, 1, 0);
			Matrix.rotateM( modelMatrix, 0, (float) rotateZ, 0, 0, 1);

			// Active Render pipeline depending on the mesh type to be drawn..
			if( meshType == MeshType.TRIANGLES ) 
			{
				// glVertexAttribPointer with a client buffer reads from the buffer's current
				// position, so each view is rewound first. A TRIANGLES leaf needs colours and
				// normals, which only setTriangles and setBuffers create.
				this.vertices.position(0);
				this.vertexBytes.position(0);
				GLES20.glVertexAttribPointer( positionAttrib, 3, GLES20.GL_FLOAT, false, 0, this.vertices);
				GLES20.glEnableVertexAttribArray( positionAttrib );

				this.colours.position(0);
				this.colourBytes.position(0);
				GLES20.glVertexAttribPointer( colourAttrib, 4, GLES20.GL_FLOAT, false, 0, this.colours );
				GLES20.glEnableVertexAttribArray( colourAttrib );

				this.normals.position(0);
				this.normalBytes.position(0);
				GLES20.glVertexAttribPointer( normalAttrib, 3, GLES20.GL_FLOAT, false, 0, this.normals );
				GLES20.glEnableVertexAttribArray( normalAttrib );
			} 
			else if( meshType == MeshType.WIREFRAME ) 
			{
				this.vertices.position(0);
				this.vertexBytes.position(0);
				GLES20.glVertexAttribPointer( positionAttrib, 3, GLES20.GL_FLOAT, false, 0, this.vertices );
				GLES20.glEnableVertexAttribArray( positionAttrib );
			}

			// Draw Current Mesh Buffered Data..
			this.indices.position(0);
			this.indexBytes.position(0);

			// RENDER_STATE.mvpMatrix is used as scratch. First it holds
			// RENDER_STATE.viewMatrix × this mesh's matrix, which is sent to mvMatrixHandle. Then it
			// holds projectionMatrix × that product, which is sent to mvpMatrixHandle. The second product
			// reads the first, so the order is fixed, and the field's earlier contents are gone
			// after a leaf draw.
			Matrix.multiplyMM( RENDER_STATE.mvpMatrix, 0, RENDER_STATE.viewMatrix, 0, modelMatrix, 0 );
			GLES20.glUniformMatrix4fv( RENDER_STATE.mvMatrixHandle, 1, false, RENDER_STATE.mvpMatrix, 0 );
			Matrix.multiplyMM( RENDER_STATE.mvpMatrix, 0, RENDER_STATE.projectionMatrix, 0, RENDER_STATE.mvpMatrix, 0 );
			GLES20.glUniformMatrix4fv( RENDER_STATE.mvpMatrixHandle, 1, false, RENDER_STATE.mvpMatrix, 0 );
			// Sends the first three entries of lightPosInEyeSpace as a vec3 uniform on every leaf
			// draw.
			GLES20.glUniform3f( RENDER_STATE.lightPosHandle, RENDER_STATE.lightPosInEyeSpace[0], RENDER_STATE.lightPosInEyeSpace[1], RENDER_STATE.lightPosInEyeSpace[2] );
			
			int tempVertCount = vertexCount;
			int tempElemCount = indexCount;

			switch( meshType ) 
			{
			case MeshType.TRIANGLES:
				GLES20.glDrawElements( GLES20.GL_TRIANGLES, tempElemCount, GLES20.GL_UNSIGNED_SHORT, indices );
				break;
			case MeshType.WIREFRAME:
				GLES20.glDrawElements( GLES20.GL_LINES, tempElemCount, GLES20.GL_UNSIGNED_SHORT, indices );
				break;
			case MeshType.POINTS:
				GLES20.glDrawArrays( GLES20.GL_POINTS, 0, tempVertCount );
				break;
			default:
				break;
			}

			if( meshType == MeshType.TRIANGLES ) 
			{
				// Disabling the attribute arrays keeps a later draw from reading this mesh's
				// buffers through attributes still enabled.
				GLES20.glDisableVertexAttribArray( positionAttrib );
				GLES20.glDisableVertexAttribArray( colourAttrib );
				GLES20.glDisableVertexAttribArray( normalAttrib );
			} 
			else if( meshType == MeshType.WIREFRAME ) 
			{
				GLES20.glDisableVertexAttribArray( positionAttrib );
			}
		}
	}

	public final void setColours(float[] colours) {
		// colours is a full-mesh RGBA array with 4 floats per vertex, and a leaf copies it
		// straight into its colour buffer. A container fills each segment by looking up every
		// local vertex's source number in indexMap, which splitTriangles, setSegmentedTriangles
		// and setSegmentedMesh assign. Example: indexMap {5, 2} yields colours[20..23] followed by
		// colours[8..11].
		if (this.segments == null) {
			updateColours(colours);
                }
		else 
		{
			for (int i = 0; i < this.segments.length; i++) 
			{
				Mesh segment = this.segments[i];
				// reuse scratch array if available
				float[] tempColours = segment.scratchColours;
				if (tempColours == null) 
				{
					// Sized at 4 floats per segment vertex, matching the segment's colour buffer.
					tempColours = new float[segment.vertexCount * 4];
				}
				int ctr2 = 0;

				for (int ii = 0; ii < segment.indexMap.length; ii++) 
				{
					int mapped = segment.indexMap[ii];
					int colBase = mapped * 4;
					tempColours[ctr2++] = colours[colBase + 0];
					tempColours[ctr2++] = colours[colBase + 1];
					tempColours[ctr2++] = colours[colBase + 2];
					tempColours[ctr2++] = colours[colBase + 3];
				}

				// update only this segment's colour buffer
				segment.updateColours(tempColours);
            }
        }
    }

	public final Mesh loadTriangles(double[] coords, int[] indices, double[] colours,
            double[] normals) {
      // Splits at 65336 or more vertices, one vertex lower than loadWireline's cut-off; otherwise
      // this mesh is filled directly. Both paths replace any existing buffers.
      if ((coords.length / 3) >= MESH_POINTS_SPLIT_ON_INDEX_SIZE) {
            return partitionTriangles(coords, indices, colours, normals);
      } else {
            return setTriangles(coords, indices, colours, normals);
      }
	}

	/**
	 * Per-mesh scratch for drawWithShader: a copy of RENDER_STATE.modelMatrix with this mesh's
	 * transform applied.
	 */
	private float[] modelMatrix;

        private Mesh setBuffers(float[] coords, short[] newIndexBuffer, float[] colourMap, float[] normals) {
          
		// Takes arrays already in float and short form and copies them without conversion;
		// otherwise it does the same as setTriangles. It leaves indexMap untouched, so callers set
		// that afterwards, as the segment builders do.
		this.segments = null;
		this.indexCount = 0;
		this.vertexCount = 0;

		ByteBuffer vbb = ByteBuffer.allocateDirect(coords.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		this.vertexBytes = vbb;

		this.vertices = vbb.asFloatBuffer();
		this.vertices.put(coords);
		vbb.position(0);
		this.vertices.position(0);

		ByteBuffer nbb = ByteBuffer.allocateDirect(colourMap.length * 4);
		nbb.order(ByteOrder.nativeOrder());
		this.colourBytes = nbb;

		this.colours = nbb.asFloatBuffer();
		this.colours.put(colourMap);
		nbb.position(0);
		this.colours.position(0);

		ByteBuffer nnbb = ByteBuffer.allocateDirect(normals.length * 4);
		nnbb.order(ByteOrder.nativeOrder());
		this.normalBytes = nnbb;

		this.normals = nnbb.asFloatBuffer();
		this.normals.put(normals);
		nnbb.position(0);
		this.normals.position(0);

		ByteBuffer ibb = ByteBuffer.allocateDirect(newIndexBuffer.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		this.indexBytes = ibb;

		this.indices = ibb.asShortBuffer();
		this.indices.put(newIndexBuffer);
		ibb.position(0);
		this.indices.position(0);

		this.vertexCount = coords.length / 3;
		this.indexCount = newIndexBuffer.length;
		return this;
	}

}
