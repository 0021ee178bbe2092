/*
 * Holds a polygon mesh as flat arrays and turns its geometry into per-vertex RGBA colours.
 * Positions carry componentCount values per vertex. Indices hold faces in fixed groups of faceSize
 * or, when faceSize is 0, a face count, each face's size, then all vertex indices. Each public
 * ...SingleChannel or ...MultiChannel method runs one private colour pass that fills this.colors,
 * allocating it when absent, then copies it into the caller's float array. Height and depth passes
 * refresh stats through computeStats, while normal-based passes read this.normals as they stand,
 * so computeNormals must run first. Transforms edit positions in place and return this, and merge
 * joins meshes by offsetting their indices.
 */
package qmsh.android.editor;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The colour passes, transforms, computeStats and computeNormals all mutate this instance and
 * return it; only merge and copy build new instances.
 */
final class ShadedMesh extends ArrayUtils
{
    /**
     * Integer codes picked by the colour passes: FLAT writes grey levels, HUE runs a value through
     * hueToRgb, and RAMP uses a scheme specific to each pass. GREY has no branch of its own: every
     * pass except colorByIndexCount returns without writing for it, while colorByIndexCount paints
     * it 0.25 grey.
     */
    static final class Mode
    {
	public static final int FLAT = 1;
	public static final int HUE = 2;
	public static final int RAMP = 3;
	public static final int GREY = 4;

	private static final int VALUES[] = {FLAT, HUE, RAMP, GREY};

	protected Mode() { }
    }

    private static final int MODE_FLAT = Mode.FLAT;
    private static final int MODE_HUE = Mode.HUE;
    private static final int MODE_RAMP = Mode.RAMP;
    private static final int MODE_GREY = Mode.GREY;

    public String name;
    public int version;
    public int primitiveKind;
    public int flags;

    public short[] jointFlags;
    public short[] faceFlags;
    public short[] edgeFlags;
    public short[] mask;
    public short[] shortMaskA;
    public short[] shortMaskB;
    public short[] shortMaskC;

    public int[] groupIds;
    public int[] pickIds;
    public int[] edgeIds;
    public int[] selectionIds;
    public int[] tags;

    public int[] sideIndices;
    public int anchor;
    public int[] vertexOrder;

    public int sampleCount;
    public int[] pickIndices;
    public int[] lineIndices;
    /**
     * Number of doubles per vertex in positions; vertex counts are taken as positions.length /
     * componentCount, and the normal and transform code treats the first three of them as x, y and
     * z.
     */
    public int componentCount;
    /**
     * Four entries per vertex, created by the first colour pass or by setColor when null and then
     * reused, so a pass that writes nothing leaves the earlier colours in place.
     */
    public double[] colors; // RGBA per vertex
    public double[] positions; // (x, y, z) coordinates
    public float[] floatColors;
    /**
     * With faceSize > 0 this is a flat list of faceSize vertex indices per face. With faceSize 0
     * it is [faceCount, size of each face..., vertex indices of all faces in order]; for example
     * [2, 3, 4, 0, 1, 2, 2, 3, 4, 5] is a triangle followed by a quad.
     */
    public int[] indices;
    public double[] normals; // (nx, ny, nz) coordinates
    public double[] texCoords;
    /**
     * Filled by computeStats as five blocks of componentCount entries, so with three components
     * the Y minimum is stats[1] and the Y extent is stats[13].
     */
    public double[] stats; // per component: min, max, center, average, extent
    public int faceSize; // vertices per face; 0 for a list of faces of varying size
    /**
     * vertexGroups, faceGroups and lodLevels, like segmentIds, hold one value per face: merge
     * builds their defaults with one entry per face, and colorByIndexCount reads one entry per
     * face.
     */
    public int[] vertexGroups;
    public int[] faceGroups;
    public int[] lodLevels;
    public int groupCount;
    public int[] lineIds;
    public int[] faceIds;
    public int[] sortedIndices;
    public int[] segmentIds;
    public int[] sortIndices;
    public int[] uvIndices;
    public int activeIndex = -1;

    public ShadedMesh() { /* empty */ }

    /**
     * Keeps the given arrays by reference without validation; colours, normals, stats and the
     * per-face arrays start as null.
     */
    public ShadedMesh(double[] positions, int[] indices, int faceSize, int componentCount)
    {
	this.positions = positions;
	this.indices = indices;
	this.faceSize = faceSize;
	this.componentCount = componentCount;
    }

    /**
     * Scores each vertex by how far its stored normal strays from the unit normals of the
     * triangles around it, averaging the distance |faceNormal - vertexNormal| over those
     * triangles, then hands the scores to colorByScalar. Example: face normal (0, 0, 1) against
     * vertex normal (0, 1, 0) gives sqrt(2) ≈ 1.414, while matching normals give 0. this.normals
     * must already hold one triple per vertex.
     */
    private ShadedMesh colorByAverageEdgeLength(int colorMode, boolean invert)
    {
	if ( this.positions == null || this.positions.length == 0 || componentCount < 3 ) return this;

	final int positionCount = this.positions.length / componentCount;
	final int normals[] = this.indices;
	final double[] vert = this.positions;
	final double[] normal = this.normals;

	final double ramp[] = new double[positionCount];
	final int count[] = new int[positionCount];
	final double nCross[] = new double[3];

	for ( int v = 0; v < positionCount; v ++ )
	{
	    ramp[v] = 0;
	    count[v] = 0;
	}

	final int vii[];

	// Only triangle lists pass this test; for any other faceSize vii is null and the method
	// returns at the next check, before any colour is written.
	if ( faceSize != 0 && faceSize == 3 )
	{
	    vii = normals;
	}
	else
	{
	    vii = null;
	}

	if ( vii == null || vii.length == 0 ) return this;

	// Positions and normals are read with a fixed stride of three, which matches componentCount
	// only when it is 3.
	for ( int vt = 0; vt < vii.length; vt += 3 )
	{
	    final int a = vii[vt + 0];
	    final int b = vii[vt + 1];
	    final int c = vii[vt + 2];

	    // compute the normal of the triangle from the vertices
	    {
		final double a1 = vert[a * 3 + 0];
		final double a2 = vert[a * 3 + 1];
		final double a3 = vert[a * 3 + 2];
		final double b1 = vert[b * 3 + 0];
		final double b2 = vert[b * 3 + 1];
		final double b3 = vert[b * 3 + 2];
		final double c1 = vert[c * 3 + 0];
		final double c2 = vert[c * 3 + 1];
		final double c3 = vert[c * 3 + 2];

		final double a12 = b1 - a1;
		final double a22 = b2 - a2;
		final double a32 = b3 - a3;

		final double b12 = c1 - a1;
		final double b22 = c2 - a2;
		final double b32 = c3 - a3;

		// Cross product of the edges a→b and a→c; its direction follows the winding order a, b, c.
		nCross[0] = a22 * b32 - a32 * b22;
		nCross[1] = -a12 * b32 + a32 * b12;
		nCross[2] = a12 * b22 - a22 * b12;

		{
		    double sqLength = nCross[0] * nCross[0] + nCross[1] * nCross[1] + nCross[2] * nCross[2];

		    // After normalizing, sqLength holds the inverse length instead, and the next test
		    // checks that value in place of the original one; a degenerate triangle keeps its tiny
		    // squared length and fails that test, so it adds nothing.
		    if ( sqLength > 0.000000000000001d )
		    {
			final double invLength = 1 / Math.sqrt(sqLength);

			nCross[0] *= invLength;
			nCross[1] *= invLength;
			nCross[2] *= invLength;

			sqLength = invLength;
		    }

		    // process the 'good' normals
		    if ( sqLength > 0.000000000000001d )
		    {
			// Each corner gets the Euclidean distance between the unit face normal and its vertex
			// normal, from 0 for equal unit vectors to 2 for opposite ones; count records how many
			// triangles contributed.
			final double n1x = normal[a * 3 + 0];
			final double n1y = normal[a * 3 + 1];
			final double n1z = normal[a * 3 + 2];
			final double n2x = normal[b * 3 + 0];
			final double n2y = normal[b * 3 + 1];
			final double n2z = normal[b * 3 + 2];
			final double n3x = normal[c * 3 + 0];
			final double n3y = normal[c * 3 + 1];
			final double n3z = normal[c * 3 + 2];

			// compute the difference of the face normal from the vertex normals
			double diff1X = nCross[0] - n1x;
			double diff1Y = nCross[1] - n1y;
			double diff1Z = nCross[2] - n1z;
			final double s1 = Math.sqrt(diff1X * diff1X + diff1Y * diff1Y + diff1Z * diff1Z);
			ramp[a] += s1;
			count[a] ++;

			diff1X = nCross[0] - n2x;
			diff1Y = nCross[1] - n2y;
			diff1Z = nCross[2] - n2z;
			final double s2 = Math.sqrt(diff1X * diff1X + diff1Y * diff1Y + diff1Z * diff1Z);
			ramp[b] += s2;
			count[b] ++;

			diff1X = nCross[0] - n3x;
			diff1Y = nCross[1] - n3y;
			diff1Z = nCross[2] - n3z;
			final double s3 = Math.sqrt(diff1X * diff1X + diff1Y * diff1Y + diff1Z * diff1Z);
			ramp[c] += s3;
			count[c] ++;
		    }
		}
	    }
	}

	// Turns sums into means; vertices in no accepted triangle keep 0, the smallest score possible.
	for ( int i = 0; i < positionCount; i ++ )
	{
	    if ( count[i] > 0 )
	    {
		ramp[i] = ramp[i] / count[i];
	    }
	}

	return colorByScalar(colorMode, ramp, invert);
    }

    /**
     * Normalizes one scalar per vertex to [0, 1] by its min and max and writes a colour per vertex
     * according to colorMode; invert flips the normalized value first. Example: values 2, 4 and 6
     * give min 2 and spread 0.25, so they become 0, 0.5 and 1 (or 1, 0.5 and 0 inverted). A length
     * mismatch returns without change, and an all-equal array paints every vertex 0.25 grey.
     */
    private ShadedMesh colorByScalar(int colorMode, double[] fValues, boolean invert)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( fValues.length != this.positions.length / componentCount ) return this;

	final int positionCount = this.positions.length / componentCount;
	double[] colors = this.colors;

	// Colours are allocated before the min/max scan, so when colors was null even an unknown
	// colorMode leaves an all-zero array behind.
	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	// The bounds start at float infinities, which widen exactly to the double infinities, so the
	// first finite value replaces both.
	double max = Float.NEGATIVE_INFINITY;
	double min = Float.POSITIVE_INFINITY;
	double t;
	int vc;

	for ( vc = 0; vc < positionCount; vc ++ )
	{
	    t = fValues[vc];

	    if ( t < min )
	    {
		min = t;
	    }
	    if ( t > max )
	    {
		max = t;
	    }
	}

	// A single distinct value would make the spread 1/0, so that case falls back to uniform grey
	// through setColor.
	if ( min == max || max - min <= 0 )
	{
	    return setColor(0.25, 0.25, 0.25, 1);
	}

	final double spread = 1 / (max - min);
	int cc;

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( vc = 0; vc < positionCount; vc ++ )
	    {
		double green = (fValues[vc] - min) * spread;

		if ( invert )
		{
		    green = 1 - green;
		}

		colors[cc ++] = green;
		colors[cc ++] = green; // grey-scale
		colors[cc ++] = green;
		colors[cc ++] = 1;
	    }

	    return this;
	}
	else if ( colorMode == MODE_HUE )
	{
	    cc = 0;

	    final double[] rgb = new double[4];

	    for ( vc = 0; vc < positionCount; vc ++ )
	    {
		double hue = (fValues[vc] - min) * spread;

		if ( invert )
		{
		    hue = 1 - hue;
		}

		// Example: a normalized 0.5 becomes hue 0.375, that is 135 degrees, which hueToRgb turns
		// into (0, 1, 0.25).
		hueToRgb(hue * 0.75d, rgb); // limit to almost full-circle hue
		colors[cc ++] = rgb[0];
		colors[cc ++] = rgb[1];
		colors[cc ++] = rgb[2];
		colors[cc ++] = 1;
	    }

	    return this;
	}
	else if ( colorMode == MODE_RAMP )
	{
	    cc = 0;

	    for ( vc = 0; vc < positionCount; vc ++ )
	    {
		double vy = (fValues[vc] - min) * spread;

		if ( invert )
		{
		    vy = 1 - vy;
		}

		// Ramp scheme: red follows the value, green runs from 0.5 to 1 and blue stays at 1, so 0
		// gives (0, 0.5, 1) and 1 gives (1, 1, 1).
		colors[cc ++] = vy;
		colors[cc ++] = 0.5d + vy * 0.5d;
		colors[cc ++] = 1;
		colors[cc ++] = 1;
	    }

	    return this;
	}
	else
	{
	    // GREY and unknown modes end here and write nothing.
	    return this;
	}
    }

    /**
     * Colours each vertex by the average colour of the faces that use it, where a face's colour
     * comes from the rank of its sideNumbers entry among the distinct values present. sideNumbers
     * is read once per face, so it needs at least as many entries as there are faces. Missing or
     * single-valued input paints the mesh 0.25 grey.
     */
    private ShadedMesh colorByIndexCount(int mode, int[] sideNumbers)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount <= 0 ) return this;
	if ( sideNumbers == null || sideNumbers.length == 0 ) return setRgb(0.25d, 0.25d, 0.25d);

	final int positionCount = this.positions.length / componentCount;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	int max = Integer.MIN_VALUE;
	int min = Integer.MAX_VALUE;

	for ( int i = 0; i < sideNumbers.length; i++ )
	{
	    final int sideNumber = sideNumbers[i];

	    if ( sideNumber < min )
	    {
		min = sideNumber;
	    }
	    if ( sideNumber > max )
	    {
		max = sideNumber;
	    }
	}

	if ( min == max )
	{
	    return setRgb(0.25, 0.25, 0.25);
	}

	// collect available indices
	final Set<Integer> indexSet = new LinkedHashSet<Integer>();

	// The set drops duplicates; the order it keeps does not matter because the array is sorted
	// next.
	for ( int i = 0; i < sideNumbers.length; i++ )
	{
	    indexSet.add(sideNumbers[i]);
	}

	final Integer indexArray[] = indexSet.toArray(new Integer[0]);
	// sideCount is the number of distinct values and the divisor for colorValue, so ranks map to 0
	// through (sideCount - 1) / sideCount and never reach 1.
	final int sideCount = indexArray.length;

	// sort indices so that sequential color indices can be assigned
	Arrays.sort(indexArray);

        // map each value to its rank
	final Map<Integer, Integer> sideColors = new LinkedHashMap<Integer, Integer>();

	// Example: sideNumbers {7, 3, 7, 9} give the sorted distinct values {3, 7, 9} and ranks 3→0,
	// 7→1, 9→2, so faces 0 and 2 share a colour.
	for ( int i = 0; i < sideCount; i++ )
	{
	    sideColors.put(indexArray[i], i);
	}

	// Face colours are summed below, so the array must start from zero; any earlier colours are
	// discarded here.
	Arrays.fill(colors, 0d);

	// incidence counts how often each vertex appears among the vertex indices, which is exactly
	// how many face colours get added to it, so dividing by it later yields an average.
	final int[] incidence = new int[positionCount];
	final int limit;

	// In the faceSize 0 layout the vertex indices start after the count and the per-face sizes, at
	// indices[0] + 1.
	if ( faceSize == 0 )
	{
	    limit = indices[0] + 1;
	}
	else
	{
	    limit = 0;
	}

	for ( int fi = limit; fi < this.indices.length; fi++ )
	{
	    incidence[indices[fi]] ++;
	}

	final double[] hsv;

	if ( mode == MODE_HUE )
	{
	    hsv = new double[4];
	}
	else
	{
	    hsv = null;
	}

	if ( faceSize == 0 )
	{
	    final int groupCount = indices[0];
	    // fi steps through the size entries while vf points at the first vertex index of the
	    // current face and advances by that face's size.
	    int vf = groupCount + 1;

	    for ( int fi = 0; fi < groupCount; fi++ )
	    {
		final int faceVertexCount = indices[fi + 1];

		for ( int v = 0; v < faceVertexCount; v ++ )
		{
		    final int sideColor = sideColors.get(sideNumbers[fi]);
		    final int vi = indices[vf + v];
		    double red;
		    double green;
		    double blue;
		    int cc;

		    {
			final double colorValue = (double)sideColor / (double)sideCount;

			if ( mode == MODE_FLAT )
			{
			    red = green = blue = colorValue;
			}
			else if ( mode == MODE_HUE )
			{
			    hueToRgb(colorValue * 0.75d, hsv); // limit to almost full-circle hue

			    red = hsv[0];
			    green = hsv[1];
			    blue = hsv[2];
			}
			else if ( mode == MODE_RAMP )
			{
			    // RAMP picks a fixed colour from HUE_RAMP_TABLE by rank; ranks repeat every 16, so
			    // ranks 0 and 16 share a colour.
			    final int lookup = (sideColor % 16) * 4;

			    red = HUE_RAMP_TABLE[lookup + 0];
			    green = HUE_RAMP_TABLE[lookup + 1];
			    blue = HUE_RAMP_TABLE[lookup + 2];
			}
			else
			{
			    red = green = blue = 0.25d;
			}
		    }

		    // Each face adds its colour and an alpha of 1 to the vertex; a vertex in three faces
		    // ends with their mean after the final scaling.
		    cc = vi * 4;

		    colors[cc + 0] += red;
		    colors[cc + 1] += green;
		    colors[cc + 2] += blue;
		    colors[cc + 3] += 1;
		}

		vf += faceVertexCount;
	    }
	}
	else
	{
	    // g counts faces so that sideNumbers is read once per face, not once per index.
	    int g = 0;

	    for ( int fi = limit; fi < this.indices.length; fi += faceSize )
	    {
		for ( int v = 0; v < faceSize; v ++ )
		{
		    final int sii = sideColors.get(sideNumbers[g]);
		    final int vi = indices[fi + v];
		    double red;
		    double green;
		    double blue;
		    int cc;

		    {
			final double colorValue = (double)sii / (double)sideCount;

			if ( mode == MODE_FLAT )
			{
			    red = green = blue = colorValue;
			}
			else if ( mode == MODE_HUE )
			{
			    hueToRgb(colorValue * 0.75d, hsv); // limit to almost full-circle hue

			    red = hsv[0];
			    green = hsv[1];
			    blue = hsv[2];
			}
			else if ( mode == MODE_RAMP )
			{
			    final int lookup = (sii % 16) * 4;

			    red = HUE_RAMP_TABLE[lookup + 0];
			    green = HUE_RAMP_TABLE[lookup + 1];
			    blue = HUE_RAMP_TABLE[lookup + 2];
			}
			else
			{
			    red = green = blue = 0.25d;
			}
		    }

		    cc = vi * 4;

		    colors[cc + 0] += red;
		    colors[cc + 1] += green;
		    colors[cc + 2] += blue;
		    colors[cc + 3] += 1;
		}

		g ++;
	    }
	}

	// Divides the sums by incidence; used vertices end with alpha 1, while a vertex no face uses
	// is multiplied by 0 and stays transparent black.
	for ( int vi = 0; vi < positionCount; vi ++ )
	{
	    final int ia = incidence[vi];
	    final double fa = ia > 0 ? 1 / (double)ia : 0;

	    final int cc = vi * 4;

	    colors[cc + 0] *= fa;
	    colors[cc + 1] *= fa;
	    colors[cc + 2] *= fa;
	    colors[cc + 3] *= fa;
	}

	return this;
    }

    /**
     * Read only by the RAMP branch of colorByIndexCount, which takes the first three entries of a
     * row and writes its own alpha.
     */
    private static final double[] HUE_RAMP_TABLE = // RGBA colours for up to 16 distinct values
    {
	0.25d, 0.5d, 1, 1,
	1, 0.75d, 0, 1,
	0.5d, 0.75d, 0.25d, 1,
	0.75d, 0.25d, 0.5d, 1,
	0.75d, 0.25d, 0, 1,
	0.25d, 0, 0.75d, 1,
	0.25d, 0.75d, 0.5d, 1,
	0.5d, 0.75d, 1, 1,
	0.25d, 0.25d, 0.25d, 1,
	0.5d, 0.5d, 0.5d, 1,
	0.75d, 0.75d, 0.75d, 1,
	1, 1, 1, 1,
	0.5d, 0, 0.5d, 1,
	0.5d, 0.5d, 0, 1,
	0, 0, 0.5d, 1,
	0.5d, 0, 0, 1
    };

    /**
     * Maps hue in [0, 1] onto six 60-degree sectors of the colour wheel at full saturation and
     * value, ramping one channel linearly in each sector. Example: hue 0.75 is 270 degrees, in the
     * blue-to-magenta sector, giving (0.5, 0, 1). Only rgbArray[0..2] are written. Hues above 1
     * give black, and negative hues land in the first sector and clamp to pure red.
     */
    private static void hueToRgb(double hue, double[] rgbArray)
    {
	double r;
	double g;
	double b;
	final double hueDegree = hue * 360;

	// red to yellow
	if ( hueDegree < 60 )
	{
	    r = 1;
	    g = 0 + 1 * hueDegree / 60;
	    b = 0;
	}
	// yellow to green
	else if ( hueDegree < 120 )
	{
	    r = 0 + 1 * -(hueDegree - 120) / 60;
	    g = 1;
	    b = 0;
	}
	// green to cyan
	else if ( hueDegree < 180 )
	{
	    r = 0;
	    g = 1;
	    b = 0 + 1 * (hueDegree - 120) / 60;
	}
	// cyan to blue
	else if ( hueDegree < 240 )
	{
	    r = 0;
	    g = 0 + 1 * -(hueDegree - 240) / 60;
	    b = 1;
	}
	// blue to magenta
	else if ( hueDegree < 300 )
	{
	    r = 0 + 1 * (hueDegree - 240) / 60;
	    g = 0;
	    b = 1;
	}
	// magenta to red
	else if ( hueDegree <= 360 )
	{
	    r = 1;
	    g = 0;
	    b = 0 + 1 * -(hueDegree - 360) / 60;
	}
	// out of range
	else
	{
	    r = 0;
	    g = 0;
	    b = 0;
	}

	// trim for out of bounds values
	if ( r > 1 )
	{
	    r = 1;
	}
	else if ( r < 0 )
	{
	    r = 0;
	}
	if ( g > 1 )
	{
	    g = 1;
	}
	else if ( g < 0 )
	{
	    g = 0;
	}
	if ( b > 1 )
	{
	    b = 1;
	}
	else if ( b < 0 )
	{
	    b = 0;
	}

	// store result
	rgbArray[0] = r;
	rgbArray[1] = g;
	rgbArray[2] = b;
    }

    /**
     * Narrows each double to float by index; floatColors must be at least rgba.length long, and
     * any entries past that keep their values.
     */
    private static void copyToFloats(final double rgba[], final float[] floatColors)
    {
	for ( int i = 0; i < rgba.length; i ++ )
	{
	    floatColors[i] = (float)rgba[i];
	}
    }

    /**
     * Joins meshes into one new mesh whose vertices are the inputs' vertices in argument order,
     * skipping nulls, with every index shifted by the number of vertices before its mesh. Returns
     * null when there are no inputs, all inputs are null, or componentCounts differ. A shared
     * positive faceSize keeps that layout; otherwise the result uses the faceSize 0 layout.
     * Example: with meshes of 4 and 6 vertices, the second mesh's index 0 becomes 4.
     */
    public static final ShadedMesh merge(ShadedMesh ... subsets)
    {
	if ( subsets.length == 0 ) return null;

	final int subsetCount = subsets.length;

	// if all inputs are null, then merged output should be null
	{
	    boolean nullSet = true;

	    for ( int i = 0; i < subsetCount; i++ )
	    {
		if ( subsets[i] != null )
		{
		    nullSet = false;
		    break;
		}
	    }

	    if ( nullSet ) return null;
	}

	// select the first non-null one, scan for common attributes
	ShadedMesh firstMesh = null;
	int firstSubset = 0;

	// This loop ends because the check above proved that some entry is non-null.
	while ( firstMesh == null )
	{
	    firstMesh = subsets[firstSubset ++];
	}

	final int componentCount = firstMesh.componentCount;
	boolean sameComponentCount = true;

	for ( int i = 0; i < subsetCount; i++ )
	{
	    if ( subsets[i] != null && subsets[i].componentCount != componentCount )
	    {
		sameComponentCount = false;
		break;
	    }
	}

	if ( !sameComponentCount ) return null;

	final int faceSize = firstMesh.faceSize;
	boolean sameFaceCount = true;

	for ( int i = 0; i < subsetCount; i++ )
	{
	    if ( subsets[i] != null && subsets[i].faceSize != faceSize )
	    {
		sameFaceCount = false;
		break;
	    }
	}

	// An optional array survives the merge when any input has it; inputs lacking it get defaults
	// below, so the concatenated arrays stay aligned with vertices or faces.
	boolean existsNormalArrays = false;
	boolean existsColors = false;
	boolean existsSideArrays = false;
	boolean existsVertexGroups = false;
	boolean existsFaceGroups = false;
	boolean existsLodLevels = false;

	for ( int i = 0; i < subsetCount; i++ )
	{
	    if ( subsets[i] != null )
	    {
		if ( subsets[i].normals != null ) existsNormalArrays = true;
		if ( subsets[i].colors != null ) existsColors = true;
		if ( subsets[i].segmentIds != null ) existsSideArrays = true;
		if ( subsets[i].vertexGroups != null ) existsVertexGroups = true;
		if ( subsets[i].faceGroups != null ) existsFaceGroups = true;
		if ( subsets[i].lodLevels != null ) existsLodLevels = true;
	    }
	}

	final double[][] positionArrays = new double[subsetCount][];
	final double[][] normalArrays = existsNormalArrays ? new double[subsetCount][] : null;
	final double[][] colorArrays = existsColors ? new double[subsetCount][] : null;
	final int[][] sideArrays = existsSideArrays ? new int[subsetCount][] : null;
	final int[][] vertexGroups = existsVertexGroups ? new int[subsetCount][] : null;
	final int[][] faceGroups = existsFaceGroups ? new int[subsetCount][] : null;
	final int[][] lodLevels = existsLodLevels ? new int[subsetCount][] : null;
	final ShadedMesh merged;

	if ( sameFaceCount && faceSize > 0 ) // faces of the same size
	{
	    final int[][] indexArrays = new int[subsetCount][];
	    int offset = 0;

	    for ( int i = 0; i < subsetCount; i++ )
	    {
		if ( subsets[i] == null ) continue;

		final ShadedMesh subset = subsets[i];

		positionArrays[i] = subset.positions;

		// Defaults: mid-grey colours; normals computed on the spot (computeNormals also stores
		// them on that input mesh); -1 for segmentIds; 0, 1, 2 ... for vertexGroups; zeros for
		// faceGroups and lodLevels. Colours are sized by vertex count and the rest by face count.
		if ( existsColors )
		{
		    colorArrays[i] = subset.colors == null ? filledColors(subset.positions.length / subset.componentCount) : subset.colors;
		}
		if ( existsNormalArrays )
		{
		    normalArrays[i] = subset.normals == null ? subset.computeNormals().normals : subset.normals;
		}
		if ( existsSideArrays )
		{
		    sideArrays[i] = subset.segmentIds == null ? negativeIndices(subset.indices.length / faceSize) : subset.segmentIds;
		}
		if ( existsVertexGroups )
		{
		    vertexGroups[i] = subset.vertexGroups == null ? identityIndices(subset.indices.length / faceSize) : subset.vertexGroups;
		}
		if ( existsFaceGroups )
		{
		    faceGroups[i] = subset.faceGroups == null ? zeroIndices(subset.indices.length / faceSize) : subset.faceGroups;
		}
		if ( existsLodLevels )
		{
		    lodLevels[i] = subset.lodLevels == null ? zeroCounts(subset.indices.length / faceSize) : subset.lodLevels;
		}

		// The offset is added to the array returned by copyInts, not to subset.indices itself.
		indexArrays[i] = copyInts(subset.indices);

		for ( int v = 0; v < indexArrays[i].length; v++ )
		{
		    indexArrays[i][v] += offset;
		}

		// offset grows by this mesh's vertex count, using the componentCount that the earlier
		// check made common to all inputs.
		offset += positionArrays[i].length / componentCount;
	    }

	    final double positions[] = concatDoubles(positionArrays);
	    final int[] indices = concatInts(indexArrays);

	    merged = new ShadedMesh(positions, indices, faceSize, componentCount);
	}
	else
	{
	    int totalArraySizes = 0;

	    for ( int i = 0; i < subsetCount; i++ )
	    {
		if ( subsets[i] == null ) continue;

		// This counts faces. It reads the header for the faceSize 0 layout, adds nothing for point
		// meshes and divides the index length by faceSize otherwise.
		totalArraySizes += subsets[i].faceSize == 0 ? subsets[i].indices[0] : subsets[i].faceSize == 1 ? 0 : subsets[i].indices.length / subsets[i].faceSize;
	    }

	    // indexSums collects one size per face across all inputs, in order, and becomes the size
	    // table of the merged faceSize 0 header.
	    final int[] indexSums = new int[totalArraySizes];
	    final int[][] indexArrays = new int[subsetCount][];

	    int iii = 0;
	    int offset = 0;

	    for ( int i = 0; i < subsetCount; i++ )
	    {
		if ( subsets[i] == null ) continue;

		final ShadedMesh subset = subsets[i];

		positionArrays[i] = subset.positions;

		if ( existsColors )
		{
		    colorArrays[i] = subset.colors == null ? filledColors(subset.positions.length / subset.componentCount) : subset.colors;
		}
		if ( existsNormalArrays )
		{
		    normalArrays[i] = subset.normals == null ? subset.computeNormals().normals : subset.normals;
		}

		int segmentCount = 0;

		switch ( subset.faceSize )
		{
		    // face count, face sizes, then the vertex indices of all faces
		    case 0:
		    {
			final int filteredIndices[] = subset.indices;

			// The header is stripped so that only vertex indices are shifted and concatenated; the
			// face sizes go to indexSums instead.
			indexArrays[i] = new int[filteredIndices.length - filteredIndices[0] - 1];

			for ( int fi = 0; fi < indexArrays[i].length; fi++ )
			{
			    indexArrays[i][fi] = filteredIndices[filteredIndices[0] + 1 + fi] + offset;
			}

			for ( int fi = 0; fi < filteredIndices[0]; fi++ )
			{
			    indexSums[iii++] = filteredIndices[fi + 1];
			}

			segmentCount = filteredIndices[0];
			break;
		    }
		    // array of single points
		    case 1:
			// A point mesh adds vertices but no faces: it produces no index array and no size
			// entries, and segmentCount stays 0.
			break;
		    // array of fixed-size faces
		    default:
		    {
			indexArrays[i] = copyInts(subset.indices);

			for ( int fi = 0; fi < indexArrays[i].length; fi++ )
			{
			    indexArrays[i][fi] += offset;
			}

			final int faceCount = indexArrays[i].length / subset.faceSize;

			for ( int f = 0; f < faceCount; f++ )
			{
			    indexSums[iii++] = subset.faceSize;
			}

			segmentCount = subset.indices.length / subset.faceSize;
			break;
		    }
		}

		offset += positionArrays[i].length / componentCount;

		if ( existsSideArrays )
		{
		    sideArrays[i] = subset.segmentIds == null ? negativeIndices(segmentCount) : subset.segmentIds;
		}
		if ( existsVertexGroups )
		{
		    vertexGroups[i] = subset.vertexGroups == null ? identityIndices(segmentCount) : subset.vertexGroups;
		}
		if ( existsFaceGroups )
		{
		    faceGroups[i] = subset.faceGroups == null ? zeroIndices(segmentCount) : subset.faceGroups;
		}
		if ( existsLodLevels )
		{
		    lodLevels[i] = subset.lodLevels == null ? zeroCounts(segmentCount) : subset.lodLevels;
		}
	    }

	    final double[] positions = concatDoubles(positionArrays);
	    final int[] nonJoinedIndices = concatInts(indexArrays);
	    // Builds the merged header: total face count, then every face size, then all shifted
	    // vertex indices. Example: two triangles followed by one quad give [3, 3, 3, 4,
	    // ...indices].
	    final int[] indices = concatInts(new int[][] {{totalArraySizes}, indexSums, nonJoinedIndices});

	    merged = new ShadedMesh(positions, indices, 0, componentCount);
	}

	// Colours and normals are concatenated in input order, which lines up with the concatenated
	// positions because each input contributed one entry per vertex.
	if ( existsColors )
	{
	    merged.colors = concatDoubles(colorArrays);
	}
	if ( existsNormalArrays )
	{
	    merged.normals = concatDoubles(normalArrays);
	}
	if ( existsSideArrays )
	{
	    merged.segmentIds = concatInts(sideArrays);
	}
	if ( existsVertexGroups )
	{
	    merged.vertexGroups = concatInts(vertexGroups);
	}
	if ( existsFaceGroups )
	{
	    merged.faceGroups = concatInts(faceGroups);
	}
	if ( existsLodLevels )
	{
	    merged.lodLevels = concatInts(lodLevels);
	}

	return merged;
    }

    /**
     * Fills a new mesh with the arrays returned by copyDoubles and copyInts for the fields listed
     * below, plus faceSize and componentCount. Other fields, such as name, flags, the short mask
     * arrays and floatColors, keep their defaults, and activeIndex is -1.
     */
    public final ShadedMesh copy()
    {
	final ShadedMesh copy = new ShadedMesh();

	copy.positions = copyDoubles(this.positions);
	copy.indices = copyInts(this.indices);
	copy.faceSize = this.faceSize;
	copy.componentCount = this.componentCount;
	copy.normals = copyDoubles(this.normals);
	copy.colors = copyDoubles(this.colors);
	copy.stats = copyDoubles(this.stats);
	copy.vertexGroups = copyInts(this.vertexGroups);
	copy.faceGroups = copyInts(this.faceGroups);
	copy.lodLevels = copyInts(this.lodLevels);
	copy.segmentIds = copyInts(this.segmentIds);
	copy.groupIds = copyInts(this.groupIds);
	copy.texCoords = copyDoubles(this.texCoords);
	copy.pickIds = copyInts(this.pickIds);
	copy.edgeIds = copyInts(this.edgeIds);
	copy.selectionIds = copyInts(this.selectionIds);
	copy.lineIndices = copyInts(this.lineIndices);

	return copy;
    }

    /**
     * Opaque mid-grey RGBA for vertexCount vertices; merge uses it for inputs without colours.
     */
    private static double[] filledColors(int vertexCount)
    {
	final double[] colors = new double[vertexCount * 4];

	for ( int i = 0; i < colors.length; i += 4 )
	{
	    colors[i + 0] = 0.5d;
	    colors[i + 1] = 0.5d;
	    colors[i + 2] = 0.5d;
	    colors[i + 3] = 1;
	}

	return colors;
    }

    public final ShadedMesh scale(double all)
    {
	return scaleAxes(all, all, all);
    }

    /**
     * Scales the first three components of every vertex about the origin; positions must be
     * non-null and componentCount at least 3 so that each vertex has an x, y and z.
     */
    public final ShadedMesh scaleAxes(double scaleX, double scaleY, double scaleZ)
    {
	final int positionCount = this.positions.length / componentCount;

	for ( int i = 0; i < positionCount; i ++ )
	{
	    this.positions[i * componentCount + 0] *= scaleX;
	    this.positions[i * componentCount + 1] *= scaleY;
	    this.positions[i * componentCount + 2] *= scaleZ;
	}

	return this;
    }

    /**
     * Shifts only x, y and z of each vertex and leaves any further components as they are; it has
     * the same preconditions as scaleAxes.
     */
    public final ShadedMesh translate(double x, double y, double z)
    {
	final int positionCount = this.positions.length / componentCount;

	for ( int i = 0; i < positionCount; i ++ )
	{
	    this.positions[i * componentCount + 0] += x;
	    this.positions[i * componentCount + 1] += y;
	    this.positions[i * componentCount + 2] += z;
	}

	return this;
    }

    /**
     * Fills every slot of colors, allocating four per vertex when it is absent; an existing array
     * is overwritten at whatever length it has. The colour passes use this with 0.25 grey as their
     * fallback.
     */
    public final ShadedMesh setColor(double r, double g, double b, double a)
    {
	final int positionCount = this.positions.length / componentCount;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	for ( int i = 0; i < colors.length; i += 4 )
	{
	    colors[i + 0] = r;
	    colors[i + 1] = g;
	    colors[i + 2] = b;
	    colors[i + 3] = a;
	}

	return this;
    }

    /**
     * Grey levels from each vertex's Y within the mesh's Y range, copied to floatColors;
     * this.stats is recomputed as a side effect.
     */
    public final void elevationSingleChannel(float[] floatColors)
    {
	colorByY(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Same as elevationSingleChannel, but the Y value is turned into a hue.
     */
    public final void elevationMultiChannel(float[] floatColors)
    {
	colorByY(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Rotates by -90 degrees about X in place: with cos ≈ 0 and sin = -1, (x, y, z) becomes (x,
     * -z, y), so (0, 1, 0) goes to (0, 0, 1). Both inputs are read before either is written, which
     * the swap needs. Math.cos(-π/2) is about 6e-17 rather than 0, so results can carry tiny
     * rounding residue.
     */
    public final ShadedMesh rotateX90()
    {
	if ( this.componentCount < 3 ) return this;
	if ( this.positions == null ) return this;

	final int count = this.positions.length;
	final double axisAngle = -Math.PI / 2;
	final double cos = Math.cos(axisAngle);
	final double sin = Math.sin(axisAngle);

	for ( int i = 0; i < count; i += componentCount )
	{
	    final double py = this.positions[i + 1];
	    final double pz = this.positions[i + 2];

	    this.positions[i + 2] = pz * cos + py * -sin;
	    this.positions[i + 1] = pz * sin + py * cos;
	}

	return this;
    }

    public final ShadedMesh translateY(double amount)
    {
	return translate(0, amount, 0);
    }

    /**
     * Rotates by -90 degrees about Z in place: (x, y, z) becomes (y, -x, z), so (1, 0, 0) goes to
     * (0, -1, 0); both inputs are read before either is written.
     */
    public final ShadedMesh rotateZ90()
    {
	if ( this.componentCount < 3 ) return this;
	if ( this.positions == null ) return this;

	final int count = this.positions.length;
	final double axisAngle = -Math.PI / 2;
	final double cos = Math.cos(axisAngle);
	final double sin = Math.sin(axisAngle);

	for ( int i = 0; i < count; i += componentCount )
	{
	    final double px = this.positions[i];
	    final double py = this.positions[i + 1];

	    this.positions[i + 1] = px * sin + py * cos;
	    this.positions[i + 0] = px * cos + py * -sin;
	}

	return this;
    }

    public final ShadedMesh setRgb(double r, double g, double b)
    {
	return setColor(r, g, b, 1);
    }

    // per component: min, max, center, average and extent
    public final ShadedMesh computeStats()
    {
	// Scans vertex by vertex with stride componentCount. center is the midpoint of min and max,
	// average is the mean over vertices, and extent is max minus min. Example: Y values 2, 3 and 7
	// give center 4.5, average 4 and extent 5. The new array replaces this.stats.
	final double[] v = this.positions;
	final int vecLen = this.componentCount;
	final int vLen = v.length;
	final int stride = vecLen;
	final double stats[] = new double[vecLen * 5];

	for ( int i = 0; i < vecLen; i++ )
	{
	    // min
	    stats[i] = Double.POSITIVE_INFINITY;
	    // max
	    stats[i + vecLen] = Double.NEGATIVE_INFINITY;
	    // total
	    stats[i + vecLen * 3] = 0;
	}

	for ( int i = 0; i < vLen; i += stride )
	{
	    for ( int d = 0; d < vecLen; d++ )
	    {
		final double p = v[i + d];

		if ( p < stats[d] )
		{
		    stats[d] = p;
		}
		if ( p > stats[d + vecLen] )
		{
		    stats[d + vecLen] = p;
		}

		stats[vecLen * 3 + d] += p;
	    }
	}

	// vLen / stride is integer division, giving the vertex count.
	final double total = vLen / stride;
	final double invTotal = 1 / total;

	for ( int i = 0; i < vecLen; i++ )
	{
	    stats[vecLen * 2 + i] = 0.5d * (stats[i] + stats[i + vecLen]);
	    stats[vecLen * 3 + i] *= invTotal;
	    stats[vecLen * 4 + i] = stats[i + vecLen] - stats[i];
	}

	this.stats = stats;

	return this;
    }

    public final void depthSingleChannel(float[] floatColors)
    {
	colorByZ(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void depthMultiChannel(float[] floatColors)
    {
	colorByZ(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    // accumulates face normals per vertex, taken from the first three vertices of each face
    public final ShadedMesh computeNormals()
    {
	// Each face contributes its unit normal, so every face counts equally regardless of area, and
	// the sums are normalized at the end. Positions are read with a stride of three. Fixed face
	// sizes other than 3 and 4 add nothing and leave zero normals. The new array replaces
	// this.normals.
	final double[] vert = this.positions;
	final int[] faces = this.indices;
	final int faceSize = this.faceSize;
	final double[] normals = new double[vert.length];

	if ( faceSize != 0 )
	{
	    switch ( faceSize )
	    {
		case 3:
		    for ( int t = 0; t < faces.length; t += 3 )
		    {
			final int a = faces[t + 0] * 3;
			final int b = faces[t + 1] * 3;
			final int c = faces[t + 2] * 3;

			final double a1 = vert[a + 0];
			final double a2 = vert[a + 1];
			final double a3 = vert[a + 2];
			final double b1 = vert[b + 0];
			final double b2 = vert[b + 1];
			final double b3 = vert[b + 2];
			final double c1 = vert[c + 0];
			final double c2 = vert[c + 1];
			final double c3 = vert[c + 2];

			final double a12 = b1 - a1;
			final double a22 = b2 - a2;
			final double a32 = b3 - a3;

			final double b12 = c1 - a1;
			final double b22 = c2 - a2;
			final double b32 = c3 - a3;

			double nx = a22 * b32 - a32 * b22;
			double ny = -a12 * b32 + a32 * b12;
			double nz = a12 * b22 - a22 * b12;

			final double sqLength = nx * nx + ny * ny + nz * nz;

			// A face whose squared cross length is at most 1e-15 is added unnormalized, so its
			// nearly zero vector barely shifts the sum.
			if ( sqLength > 0.000000000000001d )
			{
			    final double invLength = 1 / Math.sqrt(sqLength);

			    nx *= invLength;
			    ny *= invLength;
			    nz *= invLength;
			}

			normals[a + 0] += nx;
			normals[a + 1] += ny;
			normals[a + 2] += nz;
			normals[b + 0] += nx;
			normals[b + 1] += ny;
			normals[b + 2] += nz;
			normals[c + 0] += nx;
			normals[c + 1] += ny;
			normals[c + 2] += nz;
		    }
		    break;
		case 4:
		    for ( int t = 0; t < faces.length; t += 4 )
		    {
			// The quad's normal comes from its first three corners and is added to all four.
			final int a = faces[t + 0] * 3;
			final int b = faces[t + 1] * 3;
			final int c = faces[t + 2] * 3;
			final int d = faces[t + 3] * 3;

			final double a1 = vert[a + 0];
			final double a2 = vert[a + 1];
			final double a3 = vert[a + 2];
			final double b1 = vert[b + 0];
			final double b2 = vert[b + 1];
			final double b3 = vert[b + 2];
			final double c1 = vert[c + 0];
			final double c2 = vert[c + 1];
			final double c3 = vert[c + 2];

			final double a12 = b1 - a1;
			final double a22 = b2 - a2;
			final double a32 = b3 - a3;

			final double b12 = c1 - a1;
			final double b22 = c2 - a2;
			final double b32 = c3 - a3;

			double nx = a22 * b32 - a32 * b22;
			double ny = -a12 * b32 + a32 * b12;
			double nz = a12 * b22 - a22 * b12;

			final double sqLength = nx * nx + ny * ny + nz * nz;

			if ( sqLength > 0.000000000000001d )
			{
			    final double invLength = 1 / Math.sqrt(sqLength);

			    nx *= invLength;
			    ny *= invLength;
			    nz *= invLength;
			}

			normals[a + 0] += nx;
			normals[a + 1] += ny;
			normals[a + 2] += nz;
			normals[b + 0] += nx;
			normals[b + 1] += ny;
			normals[b + 2] += nz;
			normals[c + 0] += nx;
			normals[c + 1] += ny;
			normals[c + 2] += nz;
			normals[d + 0] += nx;
			normals[d + 1] += ny;
			normals[d + 2] += nz;
		    }
		    break;
		default:
		    break;
	    }
	}
	else
	{
	    // face count, face sizes, then the vertex indices of all faces
	    final int faceCount = faces[0];
	    final int[] faceSizes = new int[faceCount];
	    final int[] faceStarts = new int[faceCount];
	    // start begins after the count and size entries, and faceStarts records where each face's
	    // vertex indices begin. Example: [2, 3, 4, ...] puts face 0 at index 3 and face 1 at index
	    // 6.
	    int start = faceCount + 1;

	    for ( int f = 0; f < faceCount; f++ )
	    {
		faceSizes[f] = faces[f + 1];
		faceStarts[f] = start;
		start += faceSizes[f];
	    }

	    for ( int f = 0; f < faceCount; f++ )
	    {
		final int fs = faceStarts[f];
		final int a = faces[fs + 0] * 3;
		final int b = faces[fs + 1] * 3;
		final int c = faces[fs + 2] * 3;

		final double a1 = vert[a + 0];
		final double a2 = vert[a + 1];
		final double a3 = vert[a + 2];
		final double b1 = vert[b + 0];
		final double b2 = vert[b + 1];
		final double b3 = vert[b + 2];
		final double c1 = vert[c + 0];
		final double c2 = vert[c + 1];
		final double c3 = vert[c + 2];

		final double a12 = b1 - a1;
		final double a22 = b2 - a2;
		final double a32 = b3 - a3;

		final double b12 = c1 - a1;
		final double b22 = c2 - a2;
		final double b32 = c3 - a3;

		double nx = a22 * b32 - a32 * b22;
		double ny = -a12 * b32 + a32 * b12;
		double nz = a12 * b22 - a22 * b12;

		final double sqLength = nx * nx + ny * ny + nz * nz;

		if ( sqLength > 0.000000000000001d )
		{
		    final double invLength = 1 / Math.sqrt(sqLength);

		    nx *= invLength;
		    ny *= invLength;
		    nz *= invLength;
		}

		for ( int v = 0; v < faceSizes[f]; v++ )
		{
		    final int vi = faces[fs + v] * 3;

		    normals[vi + 0] += nx;
		    normals[vi + 1] += ny;
		    normals[vi + 2] += nz;
		}
	    }
	}

	// normalize the accumulated vertex normals
	for ( int i = 0; i < normals.length; i += 3 )
	{
	    final double nx = normals[i + 0];
	    final double ny = normals[i + 1];
	    final double nz = normals[i + 2];
	    final double sqLength = nx * nx + ny * ny + nz * nz;

	    // A vertex that no face touches, or whose contributions cancel, keeps the zero vector
	    // rather than dividing by zero.
	    if ( sqLength != 0 )
	    {
		final double invLength = 1 / Math.sqrt(sqLength);

		normals[i + 0] *= invLength;
		normals[i + 1] *= invLength;
		normals[i + 2] *= invLength;
	    }
	}

	this.normals = normals;

	return this;
    }

    /**
     * Maps each vertex's Y onto [0, 1] over the mesh's Y range using stats from computeStats, then
     * writes grey (FLAT) or a hue (HUE); other modes write nothing. Example: a Y range of 2 to 6
     * gives extent 4, so Y 3 becomes 0.25, which is grey 0.25 or hue 67.5 degrees, (0.875, 1, 0).
     * A mesh with zero Y extent is painted 0.25 grey.
     */
    private ShadedMesh colorByY(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount < 2 ) return this;

	final int positionCount = this.positions.length / componentCount;
	final double[] vert = this.positions;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	computeStats();

	// stats[1] is the Y minimum and stats[componentCount * 4 + 1] is the Y extent.
	final double min = this.stats[0 + 1];
	if ( this.stats[this.componentCount * 4 + 1] <= 0 ) return setColor(0.25, 0.25, 0.25, 1);
	final double invRange = 1 / this.stats[this.componentCount * 4 + 1];
	int cc;

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int vc = 0; vc < positionCount; vc ++ )
	    {
		final double heightMix = (vert[this.componentCount * vc + 1] - min) * invRange;

		colors[cc ++] = heightMix;
		colors[cc ++] = heightMix;
		colors[cc ++] = heightMix;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_HUE )
	{
	    final double[] hsv = new double[4];

	    cc = 0;

	    for ( int vc = 0; vc < positionCount; vc ++ )
	    {
		hueToRgb((vert[this.componentCount * vc + 1] - min) * invRange * 0.75d, hsv); // limit to almost full-circle hue
		colors[cc ++] = hsv[0];
		colors[cc ++] = hsv[1];
		colors[cc ++] = hsv[2];
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    /**
     * Same scheme as colorByY, applied to Z, which is read from stats[2] and stats[componentCount
     * * 4 + 2]; it needs at least three components.
     */
    private ShadedMesh colorByZ(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount < 3 ) return this;

	final int positionCount = this.positions.length / componentCount;
	final double[] vert = this.positions;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	computeStats();

	final double min = this.stats[0 + 2];
	if ( this.stats[this.componentCount * 4 + 2] <= 0 ) return setColor(0.25, 0.25, 0.25, 1);
	final double invRange = 1 / this.stats[this.componentCount * 4 + 2];
	int cc;

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int vc = 0; vc < positionCount; vc ++ )
	    {
		final double heightMix = (vert[this.componentCount * vc + 2] - min) * invRange;

		colors[cc ++] = heightMix;
		colors[cc ++] = heightMix;
		colors[cc ++] = heightMix;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_HUE )
	{
	    final double[] hsv = new double[4];

	    cc = 0;

	    for ( int vc = 0; vc < positionCount; vc ++ )
	    {
		hueToRgb((vert[this.componentCount * vc + 2] - min) * invRange * 0.75d, hsv); // limit to almost full-circle hue
		colors[cc ++] = hsv[0];
		colors[cc ++] = hsv[1];
		colors[cc ++] = hsv[2];
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    /**
     * Colours by normal direction and copies the result; this.normals must already be filled,
     * because this pass does not compute them.
     */
    public final void normalMultiChannel(float[] floatColors)
    {
	colorByNormal(MODE_RAMP);
	copyToFloats(colors, floatColors);
    }

    public final void normalSingleChannel(float[] floatColors)
    {
	colorByNormal(MODE_FLAT);
	copyToFloats(colors, floatColors);
    }

    /**
     * Reads this.normals without computing them; a vertical surface comes out light and a
     * horizontal one dark.
     */
    public final void verticalitySingleChannel(float[] floatColors)
    {
	colorByNormalY(MODE_FLAT);
	copyToFloats(colors, floatColors);
    }

    public final void verticalityMultiChannel(float[] floatColors)
    {
	colorByNormalY(MODE_HUE);
	copyToFloats(colors, floatColors);
    }

    /**
     * Shifts each normal component from [-1, 1] to [0, 1]; RAMP writes the three as RGB and FLAT
     * writes their luminance. Example: normal (0, 1, 0) gives RGB (0.5, 1, 0.5) and luminance
     * 0.5·0.2126 + 1·0.7152 + 0.5·0.0722 ≈ 0.858. Normals are read with stride componentCount.
     */
    private ShadedMesh colorByNormal(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount < 3 ) return this;

	final int positionCount = this.positions.length / componentCount;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	final double[] normal = this.normals;
	int cc;

	if ( colorMode == MODE_RAMP )
	{
	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		final double r = (normal[vi * this.componentCount + 0] * 0.5d) + 0.5d;
		final double g = (normal[vi * this.componentCount + 1] * 0.5d) + 0.5d;
		final double b = (normal[vi * this.componentCount + 2] * 0.5d) + 0.5d;

		colors[cc ++] = r;
		colors[cc ++] = g;
		colors[cc ++] = b;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		final double nxx = (normal[vi * this.componentCount + 0] * 0.5d) + 0.5d;
		final double nxy = (normal[vi * this.componentCount + 1] * 0.5d) + 0.5d;
		final double nxz = (normal[vi * this.componentCount + 2] * 0.5d) + 0.5d;

		// luminance weights: R: 0.2126, G: 0.7152, B: 0.0722
		final double l = nxx * 0.2126d + nxy * 0.7152d + nxz * 0.0722d;

		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    /**
     * Scores each vertex by 1 - |ny|: a normal along ±Y gives 0, a normal in the XZ plane gives 1,
     * and a normal tilted 45 degrees from Y gives about 0.29. FLAT writes the score as grey and
     * HUE maps it through hueToRgb.
     */
    private ShadedMesh colorByNormalY(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount < 3 ) return this;

	final int positionCount = this.positions.length / componentCount;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	final double normal[] = this.normals;
	int cc;

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		final double nxy = Math.abs(normal[vi * this.componentCount + 1]);
		final double l = 1 - nxy;

		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_HUE )
	{
	    final double[] hsv = new double[4];

	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		final double nxy = Math.abs(normal[vi * this.componentCount + 1]);
		final double l = 1 - nxy;

		hueToRgb(l * 0.75d, hsv); // limit to almost full-circle hue
		colors[cc ++] = hsv[0];
		colors[cc ++] = hsv[1];
		colors[cc ++] = hsv[2];
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    // colour by the ratio of the shortest to the longest edge of each triangle
    private ShadedMesh colorByTriangleDegree(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount < 3 ) return this;
	if ( faceSize != 3 ) return this;

	// Each triangle's score is added to its three corners and averaged per vertex, so vertices in
	// no triangle score 0. Positions are read with a stride of three.
	final int positionCount = this.positions.length / componentCount;
	final int normals[] = this.indices;
	final int normalLength = normals.length;
	final double[] ramp = new double[positionCount];
	final int count[] = new int[positionCount];

	for ( int v = 0; v < positionCount; v ++ )
	{
	    ramp[v] = 0;
	    count[v] = 0;
	}

	for ( int t = 0; t < normalLength; t += 3 )
	{
	    final int a = normals[t + 0];
	    final int b = normals[t + 1];
	    final int c = normals[t + 2];

	    final double a1 = this.positions[a * 3 + 0];
	    final double a2 = this.positions[a * 3 + 1];
	    final double a3 = this.positions[a * 3 + 2];

	    final double b1 = this.positions[b * 3 + 0];
	    final double b2 = this.positions[b * 3 + 1];
	    final double b3 = this.positions[b * 3 + 2];

	    final double c1 = this.positions[c * 3 + 0];
	    final double c2 = this.positions[c * 3 + 1];
	    final double c3 = this.positions[c * 3 + 2];

	    final double d1 = b1 - a1;
	    final double d2 = b2 - a2;
	    final double d3 = b3 - a3;

	    final double l1 = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);

	    final double e1 = c1 - b1;
	    final double e2 = c2 - b2;
	    final double e3 = c3 - b3;

	    final double l2 = Math.sqrt(e1 * e1 + e2 * e2 + e3 * e3);

	    final double f1 = a1 - c1;
	    final double f2 = a2 - c2;
	    final double f3 = a3 - c3;

	    final double l3 = Math.sqrt(f1 * f1 + f2 * f2 + f3 * f3);

	    double minLength = Double.POSITIVE_INFINITY;
	    double maxLength = Double.NEGATIVE_INFINITY;

	    if ( l1 < minLength )
	    {
		minLength = l1;
	    }
	    if ( l1 > maxLength )
	    {
		maxLength = l1;
	    }

	    if ( l2 < minLength )
	    {
		minLength = l2;
	    }
	    if ( l2 > maxLength )
	    {
		maxLength = l2;
	    }

	    if ( l3 < minLength )
	    {
		minLength = l3;
	    }
	    if ( l3 > maxLength )
	    {
		maxLength = l3;
	    }

	    // The score is the shortest edge over the longest edge. For example, edges 3, 4 and 5 give
	    // 0.6. When all three edges are equal the score is 1; a triangle collapsed to a point
	    // scores 0 and no division happens.
	    final double fraction = maxLength > 0 ? minLength / maxLength : 0;

	    ramp[a] += fraction;
	    count[a] ++;

	    ramp[b] += fraction;
	    count[b] ++;

	    ramp[c] += fraction;
	    count[c] ++;
	}

	for ( int i = 0; i < positionCount; i ++ )
	{
	    if ( count[i] > 0 )
	    {
		ramp[i] = ramp[i] / count[i];
	    }
	}

	// invert is false, so equilateral triangles (score 1) get the high end of the scale, unless
	// every vertex has the same score, which gives 0.25 grey.
	return colorByScalar(colorMode, ramp, false);
    }

    // colour by the number of face references per vertex
    private ShadedMesh colorByIndexFrequency(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	// Point meshes and negative face sizes return unchanged, and a mesh without indices does too.
	if ( this.faceSize == 1 || this.faceSize < 0 ) return this;
	if ( this.indices == null || this.indices.length == 0 ) return this;

	final int positionCount = this.positions.length / componentCount;
	final int[] counts = new int[positionCount];

	for ( int i = 0; i < positionCount; i ++ )
	{
	    counts[i] = 0;
	}

	// In the faceSize 0 layout only entries after the header are counted; otherwise every index
	// counts once.
	if ( faceSize == 0 )
	{
	    for ( int i = indices[0] + 1; i < indices.length; i ++ )
	    {
		counts[indices[i]] ++;
	    }
	}
	else
	{
	    for ( int i = 0; i < indices.length; i ++ )
	    {
		counts[indices[i]] ++;
	    }
	}

	int min = Integer.MAX_VALUE;
	int max = Integer.MIN_VALUE;

	for ( int i = 0; i < positionCount; i ++ )
	{
	    final int count = counts[i];

	    if ( count < min )
	    {
		min = count;
	    }
	    if ( count > max )
	    {
		max = count;
	    }
	}

	// A uniform count leaves no range to spread, so the mesh gets 0.25 grey.
	if ( min == max )
	{
	    return setColor(0.25d, 0.25d, 0.25d, 1);
	}

	final double invRange = max - min > 0 ? 1 / (double)(max - min) : 0;
	double[] colors = this.colors;
	int cc;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		// FLAT lifts the range to [0.25, 1] so the least-used vertices show as grey rather than
		// black. Example: with counts from 0 to 6, a count of 3 gives 0.25 + 0.5 × 0.75 = 0.625.
		final double l = (((double)counts[vi] - (double)min) * invRange * 0.75d) + 0.25d;

		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_HUE )
	{
	    final double[] hsv = new double[4];

	    cc = 0;

	    for ( int vi = 0; vi < positionCount; vi ++ )
	    {
		final double lightness = ((double)counts[vi] - (double)min) * invRange;

		hueToRgb(lightness * 0.75d, hsv); // limit to almost full-circle hue

		colors[cc ++] = hsv[0];
		colors[cc ++] = hsv[1];
		colors[cc ++] = hsv[2];
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    // colour by vertex index
    private ShadedMesh colorByVertexOrder(int colorMode)
    {
	if ( this.positions == null || this.positions.length == 0 ) return this;
	if ( componentCount <= 0 ) return this;

	final int positionCount = this.positions.length / componentCount;
	// The factor is 1 / positionCount, so with four vertices the levels are 0, 0.25, 0.5 and 0.75,
	// and the last vertex never reaches 1.
	final double invVertexCount = 1 / (double)positionCount;
	double[] colors = this.colors;

	if ( colors == null )
	{
	    colors = new double[positionCount * 4];
	    this.colors = colors;
	}

	int cc;

	if ( colorMode == MODE_FLAT )
	{
	    cc = 0;

	    for ( int i = 0; i < positionCount; i ++ )
	    {
		final double l = (double)i * invVertexCount;

		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = l;
		colors[cc ++] = 1;
	    }
	}
	else if ( colorMode == MODE_HUE )
	{
	    final double[] hsv = new double[4];

	    cc = 0;

	    for ( int i = 0; i < positionCount; i ++ )
	    {
		// The 0.875 factor keeps every hue below 315 degrees, short of wrapping back to red.
		hueToRgb((double)i * invVertexCount * 0.875d, hsv); // limit the hue range
		colors[cc ++] = hsv[0];
		colors[cc ++] = hsv[1];
		colors[cc ++] = hsv[2];
		colors[cc ++] = 1;
	    }
	}

	return this;
    }

    /**
     * Returns 0, 1, ..., n - 1; merge uses it as the default vertexGroups of an input, with one
     * entry per face.
     */
    private static int[] identityIndices(final int vertexCount)
    {
	final int[] sideNumbers = new int[vertexCount];

	for ( int i = 0; i < vertexCount; i++ )
	{
	    sideNumbers[i] = i;
	}

	return sideNumbers;
    }

    /**
     * Every entry is -1; merge uses this as the default segmentIds of an input.
     */
    private static int[] negativeIndices(final int vertexCount)
    {
	final int[] sideNumbers = new int[vertexCount];

	for ( int i = 0; i < vertexCount; i++ )
	{
	    sideNumbers[i] = -1;
	}

	return sideNumbers;
    }

    /**
     * Every entry is 0, as Java already initializes it; merge uses this for faceGroups and
     * zeroCounts for lodLevels.
     */
    private static int[] zeroIndices(final int vertexCount)
    {
	final int[] sideNumbers = new int[vertexCount];

	for ( int i = 0; i < vertexCount; i++ )
	{
	    sideNumbers[i] = 0;
	}

	return sideNumbers;
    }

    private static int[] zeroCounts(final int vertexCount)
    {
	final int[] sideNumbers = new int[vertexCount];

	for ( int i = 0; i < vertexCount; i++ )
	{
	    sideNumbers[i] = 0;
	}

	return sideNumbers;
    }

    /**
     * Colours by the ranked per-face lodLevels values through colorByIndexCount.
     */
    private ShadedMesh colorByLodLevel(int colorMode)
    {
	return colorByIndexCount(colorMode, this.lodLevels);
    }

    /**
     * Grey levels from triangle shape scores, copied to floatColors; only triangle meshes get
     * recoloured here.
     */
    public final void qualitySingleChannel(float[] floatColors)
    {
	colorByTriangleDegree(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void qualityMultiChannel(float[] floatColors)
    {
	colorByTriangleDegree(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Grey ramp over the order in which vertices appear in positions.
     */
    public final void declarationOrderSingleChannel(float[] floatColors)
    {
	colorByVertexOrder(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void declarationOrderMultiChannel(float[] floatColors)
    {
	colorByVertexOrder(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Reads lodLevels rather than groupIds, through colorByLodLevel.
     */
    public final void groupIdSingleChannel(float[] floatColors)
    {
	colorByLodLevel(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void groupIdMultiChannel(float[] floatColors)
    {
	colorByLodLevel(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    private ShadedMesh colorBySegment(int colorMode)
    {
	return colorByIndexCount(colorMode, this.segmentIds);
    }

    private ShadedMesh colorByGroup(int colorMode)
    {
	return colorByIndexCount(colorMode, this.vertexGroups);
    }

    public final void operandSingleChannel(float[] floatColors)
    {
	colorBySegment(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Same source as operandSingleChannel, but RAMP mode picks the fixed HUE_RAMP_TABLE colours by
     * rank.
     */
    public final void operandMultiChannel(float[] floatColors)
    {
	colorBySegment(MODE_RAMP);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Same source as groupIdMultiChannel, but RAMP mode picks HUE_RAMP_TABLE colours by rank
     * instead of hues.
     */
    public final void groupIdMultiChannelCombined(float[] floatColors)
    {
	colorByLodLevel(MODE_RAMP);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Reads vertexGroups through colorByGroup.
     */
    public final void faceIdSingleChannel(float[] floatColors)
    {
	colorByGroup(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void faceIdMultiChannel(float[] floatColors)
    {
	colorByGroup(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * invert is true, so vertices whose normals match their triangles most closely get the high
     * end of the scale.
     */
    public final void planaritySingleChannel(float[] floatColors)
    {
	colorByAverageEdgeLength(MODE_FLAT, true);
	copyToFloats(this.colors, floatColors);
    }

    public final void planarityMultiChannel(float[] floatColors)
    {
	colorByAverageEdgeLength(MODE_HUE, true);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * invert is false, so larger deviation between vertex and face normals gives higher values.
     */
    public final void curvatureSingleChannel(float[] floatColors)
    {
	colorByAverageEdgeLength(MODE_FLAT, false);
	copyToFloats(this.colors, floatColors);
    }

    public final void curvatureMultiChannel(float[] floatColors)
    {
	colorByAverageEdgeLength(MODE_HUE, false);
	copyToFloats(this.colors, floatColors);
    }

    /**
     * Grey levels from how many index entries reference each vertex, starting at 0.25 for the
     * least-used.
     */
    public final void valenceSingleChannel(float[] floatColors)
    {
	colorByIndexFrequency(MODE_FLAT);
	copyToFloats(this.colors, floatColors);
    }

    public final void valenceMultiChannel(float[] floatColors)
    {
	colorByIndexFrequency(MODE_HUE);
	copyToFloats(this.colors, floatColors);
    }
}
