package qmsh.android.editor;

/**
 * Small built-in meshes for the geometry viewer (axes, bounds, the fallback mesh) and the
 * triangulation of polygon and quad index lists into GL triangles.
 */
final class MeshPrimitives {

    private MeshPrimitives() {
    }

    /**
     * A unit cube, side 1 and centred at the origin, with 4 vertices of its own per face (24 in
     * all) so computed normals stay flat. Faces wind counter-clockwise seen from outside. A
     * faceLayout of 3 gives 12 triangles (faceSize 3); any other value gives the 6 quads in the
     * faceSize 0 layout {6, 4, 4, 4, 4, 4, 4, indices...}. Colours and normals are left null.
     */
    public static ShadedMesh create(int faceLayout) {
        double[] positions = new double[24 * 3];
        // Corner offsets along the two face axes u and v, in counter-clockwise order about u x v.
        final double[] du = { -0.5, 0.5, 0.5, -0.5 };
        final double[] dv = { -0.5, -0.5, 0.5, 0.5 };
        int p = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int side = 1; side >= -1; side -= 2) {
                // u x v is +axis for (axis+1, axis+2); swapping them turns the face to -axis.
                int u = side > 0 ? (axis + 1) % 3 : (axis + 2) % 3;
                int v = side > 0 ? (axis + 2) % 3 : (axis + 1) % 3;
                for (int corner = 0; corner < 4; corner++) {
                    positions[p + axis] = 0.5 * side;
                    positions[p + u] = du[corner];
                    positions[p + v] = dv[corner];
                    p += 3;
                }
            }
        }

        int[] indices;
        if (faceLayout == 3) {
            indices = new int[12 * 3];
            for (int face = 0; face < 6; face++) {
                int first = face * 4;
                int i = face * 6;
                indices[i + 0] = first;
                indices[i + 1] = first + 1;
                indices[i + 2] = first + 2;
                indices[i + 3] = first;
                indices[i + 4] = first + 2;
                indices[i + 5] = first + 3;
            }
            return new ShadedMesh(positions, indices, 3, 3);
        }
        indices = new int[1 + 6 + 24];
        indices[0] = 6;
        for (int face = 0; face < 6; face++) {
            indices[1 + face] = 4;
        }
        for (int i = 0; i < 24; i++) {
            indices[7 + i] = i;
        }
        return new ShadedMesh(positions, indices, 0, 3);
    }

    /**
     * The 12 edges of a unit cube centred at the origin as line pairs (24 indices over 8 corners
     * at +-0.5), for GL_LINES.
     */
    public static ShadedMesh createUnitBox() {
        double[] positions = new double[8 * 3];
        for (int corner = 0; corner < 8; corner++) {
            // Bit 0 picks x, bit 1 y and bit 2 z.
            positions[corner * 3 + 0] = (corner & 1) != 0 ? 0.5 : -0.5;
            positions[corner * 3 + 1] = (corner & 2) != 0 ? 0.5 : -0.5;
            positions[corner * 3 + 2] = (corner & 4) != 0 ? 0.5 : -0.5;
        }
        int[] indices = new int[24];
        int i = 0;
        for (int corner = 0; corner < 8; corner++) {
            for (int bit = 1; bit <= 4; bit <<= 1) {
                // Each edge joins two corners that differ in one bit; it is listed once, from the
                // corner with that bit clear.
                if ((corner & bit) == 0) {
                    indices[i++] = corner;
                    indices[i++] = corner | bit;
                }
            }
        }
        return new ShadedMesh(positions, indices, 2, 3);
    }

    /**
     * Fans every polygon of the faceSize 0 layout {n, size_0 .. size_n-1, indices...} into
     * triangles from its first vertex, keeping the winding: a face of size s gives s - 2
     * triangles.
     */
    public static int[] triangulatePolygons(int[] faces) {
        final int faceCount = faces[0];
        int triangleCount = 0;
        for (int f = 0; f < faceCount; f++) {
            triangleCount += Math.max(faces[1 + f] - 2, 0);
        }
        int[] triangles = new int[triangleCount * 3];
        int t = 0;
        int start = faceCount + 1;
        for (int f = 0; f < faceCount; f++) {
            final int size = faces[1 + f];
            for (int k = 1; k < size - 1; k++) {
                triangles[t++] = faces[start];
                triangles[t++] = faces[start + k];
                triangles[t++] = faces[start + k + 1];
            }
            start += size;
        }
        return triangles;
    }

    /**
     * Splits each quad (a, b, c, d) into the triangles (a, b, c) and (a, c, d).
     */
    public static int[] triangulateQuads(int[] quads) {
        final int quadCount = quads.length / 4;
        int[] triangles = new int[quadCount * 6];
        for (int q = 0; q < quadCount; q++) {
            final int a = quads[q * 4], b = quads[q * 4 + 1], c = quads[q * 4 + 2], d = quads[q * 4 + 3];
            triangles[q * 6 + 0] = a;
            triangles[q * 6 + 1] = b;
            triangles[q * 6 + 2] = c;
            triangles[q * 6 + 3] = a;
            triangles[q * 6 + 4] = c;
            triangles[q * 6 + 5] = d;
        }
        return triangles;
    }
}
