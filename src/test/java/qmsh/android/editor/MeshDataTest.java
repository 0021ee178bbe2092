/*
 * Tests the viewer's mesh upload, its colour schemes and camera matrices, and the file exporters,
 * by feeding ShadedMesh data in and reading back what reaches the renderers: Mesh counts, the
 * private colour buffers by reflection, and PhysicsState matrices. Exported files are read back by
 * small readers that assert the structure each format needs, so a bad header, a short line or an
 * out-of-range index fails the test instead of being skipped. kernelQuad gives a fixed mesh in the
 * kernel's large-mesh layout, and gl gives a GL10 proxy that records calls instead of drawing.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static qmsh.android.editor.EditorHarness.click;
import static qmsh.android.editor.EditorHarness.menu;
import static qmsh.android.editor.EditorHarness.touch;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qmsh.android.editor.MeshViewPanel.ColourScheme;

/**
 * Issue "Mesh data, renderer and exporters", checked through the code the viewer calls. The
 * static helpers here (clicks, touches, a recording GL10, plain file readers) serve ViewerTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshDataTest {

    /**
     * Exporter output goes here; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** 70,000 vertices are split at 65,332, and colours reach each segment through its index map. */
    @Test
    public void meshOver65kVerticesIsSplitAndColoursFollowTheIndexMap() throws Exception {
        MeshViewPanel v = EditorHarness.start().meshPanelHolder.geometryView;
        int n = 70000;
        double[] positions = new double[n * 3], normals = new double[n * 3], colours = new double[n * 4];
        // A strip of n - 2 triangles, triangle k using vertices k, k + 1 and k + 2, so each
        // triangle spans neighbouring vertices across any split point.
        int[] strip = new int[(n - 2) * 3];
        for (int i = 0; i < n; i++) {
            positions[3 * i] = i;
            positions[3 * i + 1] = i % 2;
            normals[3 * i + 2] = 1;
            colours[4 * i + 3] = 1;
        }
        for (int k = 0; k < n - 2; k++) {
            strip[3 * k] = k;
            strip[3 * k + 1] = k + 1;
            strip[3 * k + 2] = k + 2;
        }
        ShadedMesh mesh = new ShadedMesh(positions, strip, 3, 3);
        // The strip is also set as groupIds, so every index array the viewer reads has the same
        // length.
        mesh.groupIds = strip;
        mesh.normals = mesh.texCoords = normals;
        mesh.colors = colours;
        v.setMesh(mesh.computeStats(), 0);

        Mesh[] segments = v.surfaceRenderer.segments;
        assertEquals(2, segments.length);
        assertEquals(65332, segments[0].vertexCount);
        // 65332 + 4670 = 70002 = n + 2: the two vertices at the split are copied into both
        // segments.
        assertEquals(4670, segments[1].vertexCount);
        // No triangle is lost or doubled by the split: the segments' index counts add up to 3 ×
        // 69998 = 209994.
        assertEquals(strip.length, segments[0].indexCount + segments[1].indexCount);
        // glmesh counts the segments' buffers: 40 bytes a vertex (two are in both), 2 an index
        assertEquals((n + 2) * 40L + strip.length * 2L, v.glBytes);

        click(v, "RGB");
        click(v, "declaration-order");
        // single channel: grey i / n; the second segment starts at source vertex 65330
        assertEquals(65330f / n, colours(segments[1])[0], 1e-6f);
        assertEquals(65331f / n, colours(segments[1])[4], 1e-6f);
    }

    /** The kernel's large-mesh layout: a surface segment, edge triangles and three wireline LODs. */
    @Test
    public void kernelSegmentsEdgeTrianglesAndLodsReachTheRenderers() throws Exception {
        MeshViewPanel v = EditorHarness.start().meshPanelHolder.geometryView;
        // kernelQuad takes the kernel-layout path rather than the splitting path of the test
        // above.
        v.setMesh(kernelQuad(), 0);
        Mesh surface = v.surfaceRenderer.segments[0];
        assertEquals(4, surface.vertexCount);
        assertEquals(6, surface.indexCount);
        // the segment lists the source vertices backwards, so its first colour is vertex 3's
        assertArrayEquals(new float[] {1, 1, 0, 1}, Arrays.copyOf(colours(surface), 4), 0);
        // The edge renderer gets its six vertices from the edge-sample triangles, not from the
        // surface.
        assertEquals(6, v.edgeRenderer.segments[0].vertexCount);
        assertTrue(EditorHarness.texts(v.infoPanel).contains("glmesh: 0.17 kb"));

        click(v, "Edges");
        int[] lodIndices = new int[3];
        // lod 2, 1 and 0 click "G", "T" and "P"; each wireline is two indices an edge, so all 5
        // edges give 10, the outline 8 and the diagonal 2.
        for (int lod = 2; lod >= 0; lod--) {
            click(v, "PTG".substring(lod, lod + 1));
            lodIndices[lod] = v.gridRenderer.segments[0].indexCount;
        }
        assertArrayEquals(new int[] {10, 8, 2}, lodIndices);
        // Ends on "G", so the mesh set next must start with the diagonal LOD of 2 indices.
        click(v, "G");
        // the next mesh starts at the level chosen
        v.setMesh(kernelQuad(), 0);
        assertEquals(2, v.gridRenderer.segments[0].indexCount);
    }

    /** A #PARALLEL run: each part gets child renderers; a single mesh afterwards drops them. */
    @Test
    public void parallelPartsBecomeChildRenderersUntilASingleMeshReturns() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        EditorHarness.setScript(editor, "#PARALLEL;\nQMSH left(part_a){ return cube; };\nQMSH right(part_b){ return cube; };\n"
                + "return { left(part_a), right(part_b) };\n");
        EditorHarness.runScript(editor);
        assertEquals(MeshViewPanel.LoadState.MULTI, v.loadState);
        Mesh[] parts = v.surfaceRenderer.children;
        assertEquals(2, parts.length);
        assertEquals(2, v.gridRenderer.children.length);
        // One cube part: 24 vertices and 36 indices, i.e. 12 triangles.
        assertEquals(24, parts[1].vertexCount);
        assertEquals(36, parts[1].indexCount);
        String stats = EditorHarness.texts(v.infoPanel);
        // The info panel adds up both parts: 48 vertices, 72 indices and 24 triangles.
        assertTrue(stats, stats.startsWith("48 vertices\n72 indices\n24 triangles\n"));
        // a scheme colours every part: multi-channel elevation is red at y = 0
        click(v, "elevation");
        for (Mesh part : parts) assertArrayEquals(new float[] {1, 0, 0, 1}, Arrays.copyOf(colours(part), 4), 0);
        // one file holds both parts, the second one's indices shifted past the first
        menu(editor, "Export OFF");
        Parsed off = readOff(new File(editor.fileBrowser.rootDir, "untitled.off"));
        assertEquals(48, off.v.size());
        // Face 12 is the second cube's first triangle, since the first cube has 12; its indices
        // start at 24.
        assertArrayEquals(new int[] {24, 25, 26}, off.f.get(12));

        EditorHarness.setScript(editor, "return cube;\n");
        EditorHarness.runScript(editor);
        assertEquals(MeshViewPanel.LoadState.SINGLE, v.loadState);
        // A single mesh drops the child arrays of both renderers.
        assertNull(v.surfaceRenderer.children);
        assertNull(v.gridRenderer.children);
        assertEquals(24, v.surfaceRenderer.vertexCount);
    }

    /** Each colour channel writes the per-vertex value it names (meshdata §2f) into the upload. */
    @Test
    public void colourChannelsGiveTheirPerVertexValues() throws Exception {
        MeshViewPanel v = EditorHarness.start().meshPanelHolder.geometryView;
        // a quad 0-1-2-3 and a triangle 3-2-4 in the z = 0 plane; vertex 4 at y = 3 has normal +y
        ShadedMesh mesh = new ShadedMesh(new double[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 3, 0},
                new int[] {2, 4, 3, 0, 1, 2, 3, 3, 2, 4}, 0, 3);
        mesh.normals = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0};
        mesh.setRgb(0.5, 0.25, 1);
        mesh.segmentIds = new int[] {7, 3};
        mesh.vertexGroups = new int[] {0, 1};
        mesh.lodLevels = new int[] {1, 4};
        v.setMesh(mesh.computeStats(), 0);
        // 0 and 1 select single-channel (grey) or multi-channel colouring through useColourFlags.
        final int s = 0, m = 1;
        // {scheme, single or multi channel, vertex, r, g, b}
        Object[][] expected = {
            {ColourScheme.ELEVATION, s, 2, 1 / 3.0, 1 / 3.0, 1 / 3.0}, {ColourScheme.ELEVATION, m, 4, 0.5, 0.0, 1.0},
            {ColourScheme.DEPTH, s, 4, 0.25, 0.25, 0.25},
            {ColourScheme.NORMAL, m, 0, 0.5, 0.5, 1.0}, {ColourScheme.NORMAL, s, 4, 0.8576, 0.8576, 0.8576},
            {ColourScheme.VERTICALITY, s, 0, 1.0, 1.0, 1.0}, {ColourScheme.VERTICALITY, s, 4, 0.0, 0.0, 0.0},
            {ColourScheme.PLANARITY, s, 0, 1.0, 1.0, 1.0}, {ColourScheme.PLANARITY, s, 4, 0.0, 0.0, 0.0},
            {ColourScheme.CURVATURE, s, 4, 1.0, 1.0, 1.0},
            {ColourScheme.QUALITY, s, 0, 1.0, 1.0, 1.0}, {ColourScheme.QUALITY, s, 4, 0.0, 0.0, 0.0},
            {ColourScheme.VALENCE_NGON, s, 2, 1.0, 1.0, 1.0}, {ColourScheme.VALENCE_NGON, s, 0, 0.25, 0.25, 0.25},
            {ColourScheme.VALENCE_TESS, s, 0, 0.625, 0.625, 0.625},
            {ColourScheme.DECLARATION_ORDER, s, 4, 0.8, 0.8, 0.8}, {ColourScheme.DECLARATION_ORDER, m, 4, 0.2, 0.0, 1.0},
            {ColourScheme.OPERAND, s, 2, 0.25, 0.25, 0.25}, {ColourScheme.OPERAND, m, 0, 1.0, 0.75, 0.0},
            {ColourScheme.FACEID, s, 4, 0.5, 0.5, 0.5},
            {ColourScheme.GROUPID, s, 4, 0.5, 0.5, 0.5}, {ColourScheme.GROUPID, m, 4, 1.0, 0.75, 0.0}};
        for (Object[] e : expected) {
            v.useColourFlags = (Integer) e[1] == m;
            v.applyColourScheme((ColourScheme) e[0]);
            // renderColours holds four floats (RGBA) a vertex, so vertex v starts at v × 4.
            int i = (Integer) e[2] * 4;
            float[] rgba = {((Double) e[3]).floatValue(), ((Double) e[4]).floatValue(), ((Double) e[5]).floatValue(), 1};
            assertArrayEquals(e[0] + " " + e[1], rgba, Arrays.copyOfRange(v.renderColours, i, i + 4), 1e-4f);
        }
        // The colour buffer the surface renderer uploads is exactly renderColours.
        assertArrayEquals(v.renderColours, colours(v.surfaceRenderer), 0);
        // an equilateral triangle is the best quality, above a 3-4-5 one
        mesh = new ShadedMesh(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 5, 0, 0, 8, 0, 0, 8, 4, 0},
                new int[] {0, 1, 2, 3, 4, 5}, 3, 3);
        mesh.normals = new double[18];
        mesh.setRgb(0.5, 0.25, 1);
        v.setMesh(mesh.computeStats(), 0);
        v.useColourFlags = false;
        v.applyColourScheme(ColourScheme.QUALITY);
        // Floats 8 to 16 are vertex 2 (last of the equilateral triangle, quality white) and vertex
        // 3 (first of the 3-4-5 triangle, black).
        assertArrayEquals(new float[] {1, 1, 1, 1, 0, 0, 0, 1}, Arrays.copyOfRange(v.renderColours, 8, 16), 1e-4f);
    }

    /** After a touch orbit and pinch, the GLES20 pass uploads P·V·M; the projection follows the option. */
    @Test
    public void cameraIsProjectionViewModelAfterTouchOrbitZoomAndProjection() throws Exception {
        MeshViewPanel v = EditorHarness.start().meshPanelHolder.geometryView;
        OrbitRenderer scene = v.mainScene;
        View view = v.glView.activeView;
        // Under Robolectric no GL thread runs, so the GLES20 callbacks are called by hand.
        scene.onGles20SurfaceCreated();
        // A 400 × 200 viewport gives aspect 2, the value used in the perspective and ortho checks
        // below.
        scene.onViewportChanged(400, 200);
        click(v, "Quaternion");
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 100); // 50 / 400 * 720 = 90 degrees about y
        touch(view, MotionEvent.ACTION_UP, 150, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at x = 200, 100 px from the first.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(view, MotionEvent.ACTION_MOVE, 50, 100, 250, 100); // spread 100 -> 200: zoom 2
        // The matrices are computed during a draw, so one frame must run before they are read.
        scene.onGles20DrawFrame();

        PhysicsState c = scene.camera;
        float[] p = new float[16], look = new float[16], model = new float[16];
        // Field of view 60 degrees, aspect 400 / 200 = 2, near 0.1, far 1000.
        Matrix.perspectiveM(p, 0, 60, 2, 0.1f, 1000);
        // The eye is at (0, 0, 10) looking at the origin with +y up.
        Matrix.setLookAtM(look, 0, 0, 0, 10, 0, 0, 0, 0, 1, 0);
        Matrix.setIdentityM(model, 0);
        // Scale first, then rotate, so the model matrix is S × R: the pinch zoom of 2 and the
        // orbit of 90 degrees about y.
        Matrix.scaleM(model, 0, 2, 2, 2);
        Matrix.rotateM(model, 0, 90, 0, 1, 0);
        assertArrayEquals(p, c.projectionMatrix, 1e-5f);
        assertArrayEquals(look, c.viewMatrix, 1e-5f);
        assertArrayEquals(model, c.modelMatrix, 1e-5f);
        // the last leaf drawn is the surface, whose own transform is the identity
        assertArrayEquals(product(p, look, model), c.mvpMatrix, 1e-4f);
        assertEquals(90, c.lightPosInEyeSpace[2], 1e-4f);

        click(v, "Orthographic");
        scene.onGles20DrawFrame();
        assertEquals(PhysicsState.Mode.MODE_TWO, c.projectionMode);
        // Half-width 3.5 and half-height 1.75 keep the aspect of 2; near and far are -500 and 500.
        Matrix.orthoM(p, 0, -3.5f, 3.5f, -1.75f, 1.75f, -500, 500);
        assertArrayEquals(p, c.projectionMatrix, 1e-5f);
        assertArrayEquals(product(p, look, model), c.mvpMatrix, 1e-4f);
    }

    /** Two meshes in one file: counts, the second mesh's index offset and colours read back. */
    @Test
    public void exportersWriteTwoMeshesThatPlainReadersLoad() throws Exception {
        // Mesh a is written as polygons (size 0) and gives 6 faces; mesh b, moved by 2 in x, gives
        // 12 triangles; each has 24 vertices.
        ShadedMesh a = MeshPrimitives.create(0).setRgb(1, 0.5, 0).computeNormals();
        ShadedMesh b = MeshPrimitives.create(3).translate(2, 0, 0).setColor(0, 0, 1, 0.5).computeNormals();
        double[][] pos = {a.positions, b.positions}, normals = {a.normals, b.normals}, colours = {a.colors, b.colors};
        int[][] faces = {a.indices, b.indices};
        int[] sizes = {0, 3}, strides = {3, 3};
        String dir = folder.getRoot().getPath() + "/two.";
        assertTrue(MeshExporter2.writeObj(dir + "obj", 2, pos, faces, sizes, strides, normals, colours));
        assertTrue(MeshExporter2.writeOff(dir + "off", 2, pos, faces, sizes, strides, normals, colours));
        assertTrue(MeshExporter2.writePly(dir + "ply", 2, pos, faces, sizes, strides, normals, colours, false));
        assertTrue(MeshExporter2.writePly(dir + "bin.ply", 2, pos, faces, sizes, strides, normals, colours, true));
        Parsed[] read = {readObj(new File(dir + "obj")), readOff(new File(dir + "off")),
            readPly(new File(dir + "ply")), readPly(new File(dir + "bin.ply"))};
        for (Parsed r : read) {
            assertEquals(r.kind, 48, r.v.size());
            assertEquals(r.kind, 6 + 12, r.f.size());
            // the first triangle of the second mesh is shifted past the first mesh's 24 vertices
            assertArrayEquals(r.kind, new int[] {24, 25, 26}, r.f.get(6));
        }
        assertEquals("CNOFF", read[1].kind);
        assertEquals(48, read[0].normals);
        // An OBJ "v" line here is x y z r g b a, so the colour sits at 3 to 7.
        assertArrayEquals(new double[] {1, 0.5, 0, 1}, Arrays.copyOfRange(read[0].v.get(0), 3, 7), 0);
        // A CNOFF vertex is position, normal and colour, so the colour sits at 6 to 10; vertex 24
        // is b's first.
        assertArrayEquals(new double[] {0, 0, 1, 0.5}, Arrays.copyOfRange(read[1].v.get(24), 6, 10), 0);
        for (Parsed ply : new Parsed[] {read[2], read[3]}) {
            // PLY colours are uchar: 1 → 255 and 0.5 → 127, the 127.5 rounded down.
            assertArrayEquals(new double[] {255, 127, 0, 255}, Arrays.copyOfRange(ply.v.get(0), 6, 10), 0);
            assertArrayEquals(new double[] {0, 0, 255, 127}, Arrays.copyOfRange(ply.v.get(47), 6, 10), 0);
        }

        // STL holds only triangles, so a's polygons are triangulated: 12 facets from each mesh, 24
        // in all.
        int[][] triangles = {MeshPrimitives.triangulatePolygons(a.indices), b.indices};
        assertTrue(MeshExporter2.writeStl(dir + "stl", 2, pos, triangles, strides, false));
        assertTrue(MeshExporter2.writeStl(dir + "bin.stl", 2, pos, triangles, strides, true));
        for (String name : new String[] {"stl", "bin.stl"}) {
            Parsed stl = readStl(new File(dir + name));
            assertEquals(24, stl.v.size());
            // facet 12 is the second mesh's first triangle: its first corner, then its normal
            assertArrayEquals(name, new double[] {2.5, -0.5, -0.5}, Arrays.copyOfRange(stl.v.get(12), 3, 6), 1e-6);
            assertArrayEquals(name, new double[] {1, 0, 0}, Arrays.copyOfRange(stl.v.get(12), 0, 3), 1e-6);
        }
    }

    // helpers shared with ViewerTest ------------------------------------------------------

    /**
     * Two triangles in the kernel's large-mesh layout: one surface segment that lists the source
     * vertices backwards, edge-sample triangles, and three wireline LODs (all 5 edges, the 4 outline
     * edges, the diagonal).
     */
    static ShadedMesh kernelQuad() {
        ShadedMesh m = new ShadedMesh(new double[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0}, new int[] {0, 1, 2, 0, 2, 3}, 3, 3);
        // groupIds shares the index array, as in the split test.
        m.groupIds = m.indices;
        m.normals = m.texCoords = new double[] {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        m.colors = new double[] {1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1, 1, 1, 0, 1};
        m.flags = 1;
        m.uvIndices = new int[] {0, 4, 3, 2, 1, 0};
        m.sortedIndices = new int[] {0, 6};
        m.mask = new short[] {3, 2, 1, 3, 1, 0};
        m.sampleCount = 1;
        m.lineIds = new int[] {0, 6, 0, 1, 2, 0, 2, 3};
        m.floatColors = new float[] {0, 0, 1, 0, 0, 1};
        m.version = 1;
        m.tags = new int[] {0, 4, 0, 1, 2, 3};
        m.vertexOrder = new int[] {0, 10};
        m.edgeFlags = new short[] {0, 1, 1, 2, 2, 3, 3, 0, 0, 2};
        m.primitiveKind = 1;
        m.sideIndices = new int[] {0, 4, 0, 1, 2, 3};
        m.faceIds = new int[] {0, 8};
        m.faceFlags = new short[] {0, 1, 1, 2, 2, 3, 3, 0};
        m.groupCount = 1;
        m.pickIndices = new int[] {0, 2, 0, 2};
        m.sortIndices = new int[] {0, 2};
        m.jointFlags = new short[] {0, 1};
        // The mesh is returned with its stats computed, as setMesh receives it in every test.
        return m.computeStats();
    }

    /** The colour buffer a renderer uploads. */
    static float[] colours(Mesh mesh) throws Exception {
        // The buffer is private to Mesh, so it is read by reflection.
        Field field = Mesh.class.getDeclaredField("colours");
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(mesh);
        float[] out = new float[buffer.capacity()];
        // Absolute get(i) reads the whole capacity without moving the buffer's position.
        for (int i = 0; i < out.length; i++) out[i] = buffer.get(i);
        return out;
    }

    /** The GL renderer of a view (the GL thread is never started under Robolectric). */
    static GLSurfaceView.Renderer renderer(EditorGLView view) throws Exception {
        // Reads the private renderer field so tests can call its callbacks themselves.
        Field field = EditorGLView.class.getDeclaredField("renderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    /**
     * A GL10 that records draw counts and the lookAt's z translation, and reads back pixels whose
     * first GL row (the bottom one) is red and the rest blue, as GL_RGBA bytes in an int.
     */
    static GL10 gl(final List<String> calls) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            String name = method.getName();
            // Records the primitive mode and index count of each draw.
            if (name.equals("glDrawElements")) calls.add(name + " " + args[0] + " " + args[1]);
            else if (name.equals("glMultMatrixf") && args[0] instanceof float[]) calls.add("lookAt z " + ((float[]) args[0])[(Integer) args[1] + 14]);
            else if (name.equals("glReadPixels")) {
                IntBuffer pixels = (IntBuffer) args[6];
                // args[2] is the width, so the first width pixels (the bottom row in GL order) are
                // red and the rest blue.
                for (int i = 0; i < pixels.capacity(); i++) pixels.put(i, i < (Integer) args[2] ? 0xFF0000FF : 0xFFFF0000);
            }
            Class<?> type = method.getReturnType();
            // Calls that are not handled return false, 0 or null, so methods with a result still
            // return a value.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        });
    }

    private static float[] product(float[] a, float[] b, float[] c) {
        float[] ab = new float[16], abc = new float[16];
        // Returns a × b × c, i.e. P·V·M when called with projection, view and model.
        Matrix.multiplyMM(ab, 0, a, 0, b, 0);
        Matrix.multiplyMM(abc, 0, ab, 0, c, 0);
        return abc;
    }

    // plain readers: each checks the structure it relies on ---------------------------------

    static final class Parsed {
        /**
         * An empty kind until a reader sets it to the format or header it found.
         */
        String kind = "";
        int normals;
        final List<double[]> v = new ArrayList<>();
        final List<int[]> f = new ArrayList<>();
    }

    private static double[] numbers(String[] tokens, int from) {
        double[] out = new double[tokens.length - from];
        for (int i = 0; i < out.length; i++) out[i] = Double.parseDouble(tokens[from + i]);
        return out;
    }

    private static int[] indices(String[] tokens, int from) {
        int[] out = new int[tokens.length - from];
        // An OBJ face token such as "3/3/3" keeps only the vertex index before the first '/'.
        for (int i = 0; i < out.length; i++) out[i] = Integer.parseInt(tokens[from + i].split("/")[0]);
        return out;
    }

    private static void checkIndices(Parsed p) {
        // Each face index must name a vertex read, so a wrong offset between meshes fails here.
        for (int[] face : p.f) for (int i : face) assertTrue(p.kind + " index " + i, i >= 0 && i < p.v.size());
    }

    static Parsed readObj(File file) throws Exception {
        Parsed p = new Parsed();
        p.kind = "obj";
        for (String line : Files.readAllLines(file.toPath())) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("v")) p.v.add(numbers(t, 1));
            else if (t[0].equals("vn")) p.normals++;
            else if (t[0].equals("f")) {
                int[] face = indices(t, 1);
                // OBJ indices start at 1; they are moved to 0-based to compare with the other
                // formats.
                for (int i = 0; i < face.length; i++) face[i]--;
                p.f.add(face);
            } else assertTrue(line, line.startsWith("#"));
        }
        checkIndices(p);
        return p;
    }

    static Parsed readOff(File file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) if (!line.startsWith("#")) lines.add(line.trim());
        Parsed p = new Parsed();
        p.kind = lines.get(0);
        int[] counts = indices(lines.get(1).split(" "), 0);
        // Three coordinates, plus three for a normal if the kind has N, plus four for colour if it
        // starts with C: CNOFF gives 10.
        int width = 3 + (p.kind.contains("N") ? 3 : 0) + (p.kind.startsWith("C") ? 4 : 0);
        for (int i = 0; i < counts[0]; i++) {
            p.v.add(numbers(lines.get(2 + i).split(" "), 0));
            assertEquals(p.kind, width, p.v.get(i).length);
        }
        for (int i = 0; i < counts[1]; i++) {
            int[] face = indices(lines.get(2 + counts[0] + i).split(" "), 0);
            // An OFF face starts with its corner count, so the line has one more number than that.
            assertEquals(face[0] + 1, face.length);
            p.f.add(Arrays.copyOfRange(face, 1, face.length));
        }
        // No lines may follow the faces.
        assertEquals(2 + counts[0] + counts[1], lines.size());
        checkIndices(p);
        return p;
    }

    /** ASCII or binary_little_endian PLY with double and uchar vertex properties and int face lists. */
    static Parsed readPly(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // 11 is the length of "end_header\n", so end is the first byte of the body.
        int end = text.indexOf("end_header\n") + 11;
        Parsed p = new Parsed();
        List<String> types = new ArrayList<>();
        int vertices = 0, faces = 0;
        // Scalar property types are kept in header order; they set each vertex's width and, in
        // binary, how many bytes each value takes.
        for (String line : text.substring(0, end).split("\n")) {
            String[] t = line.split(" ");
            if (t[0].equals("format")) p.kind = t[1];
            else if (t[0].equals("element") && t[1].equals("vertex")) vertices = Integer.parseInt(t[2]);
            else if (t[0].equals("element")) faces = Integer.parseInt(t[2]);
            else if (t[0].equals("property") && !t[1].equals("list")) types.add(t[1]);
            else if (t[0].equals("property")) assertEquals("property list int int vertex_index", line);
        }
        if (p.kind.equals("ascii")) {
            String[] lines = text.substring(end).split("\n");
            // The ASCII body holds exactly one line for each vertex and each face.
            assertEquals(vertices + faces, lines.length);
            for (int i = 0; i < vertices; i++) {
                p.v.add(numbers(lines[i].split(" "), 0));
                assertEquals(types.size(), p.v.get(i).length);
            }
            for (int i = 0; i < faces; i++) {
                int[] face = indices(lines[vertices + i].split(" "), 0);
                assertEquals(face[0] + 1, face.length);
                p.f.add(Arrays.copyOfRange(face, 1, face.length));
            }
        } else {
            assertEquals("binary_little_endian", p.kind);
            // The binary body starts right after the header, in little-endian order.
            ByteBuffer in = ByteBuffer.wrap(bytes, end, bytes.length - end).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < vertices; i++) {
                double[] values = new double[types.size()];
                // A uchar is masked to 0 to 255, so 255 is not read as -1.
                for (int k = 0; k < values.length; k++) values[k] = types.get(k).equals("double") ? in.getDouble() : in.get() & 0xFF;
                p.v.add(values);
            }
            for (int i = 0; i < faces; i++) {
                int[] face = new int[in.getInt()];
                for (int k = 0; k < face.length; k++) face[k] = in.getInt();
                p.f.add(face);
            }
            // Every byte of the body must have been read.
            assertEquals(0, in.remaining());
        }
        checkIndices(p);
        return p;
    }

    /** STL facets as {normal, corner 1, corner 2, corner 3}; ASCII must follow the STL grammar. */
    static Parsed readStl(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        Parsed p = new Parsed();
        // A file that starts with "solid " is read as ASCII; any other as binary.
        if (new String(bytes, 0, 6, StandardCharsets.ISO_8859_1).equals("solid ")) {
            p.kind = "ascii";
            // the exporter writes '#' notes under the solid line; a plain reader skips them
            String[] lines = new String(bytes, StandardCharsets.ISO_8859_1).trim().replaceAll("\n#[^\n]*", "").split("\n");
            assertTrue(lines[lines.length - 1].startsWith("endsolid"));
            // Apart from the solid and endsolid lines, the file must be whole facets of seven
            // lines.
            assertEquals(0, (lines.length - 2) % 7);
            for (int i = 1; i < lines.length - 1; i += 7) {
                double[] facet = new double[12];
                String[] t = lines[i].trim().split("\\s+");
                assertEquals(lines[i], "facet normal", t[0] + " " + t[1]);
                System.arraycopy(numbers(t, 2), 0, facet, 0, 3);
                assertEquals("outer loop", lines[i + 1].trim());
                for (int k = 0; k < 3; k++) {
                    t = lines[i + 2 + k].trim().split("\\s+");
                    assertEquals("vertex", t[0]);
                    System.arraycopy(numbers(t, 1), 0, facet, 3 + 3 * k, 3);
                }
                assertEquals("endloop", lines[i + 5].trim());
                assertEquals("endfacet", lines[i + 6].trim());
                p.v.add(facet);
            }
        } else {
            p.kind = "binary";
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The binary header is 80 bytes, followed by the facet count.
            in.position(80);
            int count = in.getInt();
            // Each facet is 50 bytes: twelve floats and a two-byte attribute.
            assertEquals(84 + 50 * count, bytes.length);
            for (int i = 0; i < count; i++) {
                double[] facet = new double[12];
                for (int k = 0; k < 12; k++) facet[k] = in.getFloat();
                // The attribute count is skipped; it is not part of the facet.
                in.getShort();
                p.v.add(facet);
            }
        }
        return p;
    }
}
