package qmsh.android.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static qmsh.android.editor.EditorHarness.channel;
import static qmsh.android.editor.EditorHarness.click;
import static qmsh.android.editor.EditorHarness.find;
import static qmsh.android.editor.EditorHarness.menu;
import static qmsh.android.editor.EditorHarness.shown;
import static qmsh.android.editor.EditorHarness.texts;
import static qmsh.android.editor.EditorHarness.touch;
import static qmsh.android.editor.MeshDataTest.colours;

import android.opengl.GLSurfaceView;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qmsh.android.editor.MeshDataTest.Parsed;
import qmsh.android.editor.MeshViewPanel.ColourScheme;

/** The geometry viewer, snapshots, export and 3D print, and the saved view state. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** The start-up mesh on the Viewer page, orbited and zoomed by touch, with its stats. */
    @Test
    public void viewerShowsTheStartMeshAndOrbitsAndZoomsByTouch() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        click(editor.contentRoot, "Viewer");
        assertTrue(shown(v.glView.activeView));
        // the kernel stand-in's default sample: 10 boxes of 24 vertices and 12 triangles
        assertEquals(240, v.surfaceRenderer.vertexCount);
        assertEquals(360, v.surfaceRenderer.indexCount);
        assertTrue(texts(v.infoPanel).startsWith("240 vertices\n360 indices\n120 triangles\nextent(w:14.5,h:1,d:1)\n"));

        // the GL thread reports the surface; a drag across its longer side turns by 720 degrees
        MeshDataTest.renderer(v.glView.activeView).onSurfaceChanged(MeshDataTest.gl(new ArrayList<>()), 480, 240);
        View gl = v.glView.activeView;
        touch(gl, MotionEvent.ACTION_DOWN, 100, 100);
        touch(gl, MotionEvent.ACTION_MOVE, 160, 130);
        touch(gl, MotionEvent.ACTION_UP, 160, 130);
        assertEquals(30 + 45, v.mainScene.rotX, 1e-9);
        assertEquals(30 + 90, v.mainScene.rotY, 1e-9);
        touch(gl, MotionEvent.ACTION_DOWN, 100, 100);
        touch(gl, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(gl, MotionEvent.ACTION_MOVE, 75, 100, 225, 100);
        assertEquals(1.5, v.mainScene.zoom, 1e-9);
        // the axes keep their size on screen
        assertEquals(1 / 1.5, v.axesRenderer.scaleUniform, 1e-9);
        String stats = texts(v.infoPanel);
        assertTrue(stats, stats.contains("zoom: 1.5 \u2192 150%\neuler(x:75\u00b0,y:120\u00b0,z:0\u00b0)\n"));
        assertTrue(stats, stats.contains("sync: -1 fps (480x240)\nglmesh: 10.08 kb\n"));
    }

    /** Topology (surface, edges, P/T/G column), shading and widgets set what the renderer draws. */
    @Test
    public void topologyShadingAndWidgetOptionsSetWhatTheRendererDraws() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        EditorHarness.setScript(editor, "a = cube;\nreturn a;\n");
        EditorHarness.runScript(editor);
        click(editor.contentRoot, "Viewer");
        click(v, "Edges");
        assertFalse(v.surfaceRenderer.visible);
        assertTrue(v.gridRenderer.visible);
        assertTrue(shown(find(v, "T")));
        // the wire lists follow the two boxes: 4 outline lines a face at P, 5 with the diagonal at T
        assertEquals(96, v.gridRenderer.indexCount);
        click(v, "T");
        assertEquals(120, v.gridRenderer.indexCount);
        click(v, "Mixed");
        assertTrue(v.surfaceRenderer.visible && v.gridRenderer.visible);
        click(v, "Surface");
        assertFalse(v.gridRenderer.visible);
        assertFalse(shown(find(v, "T")));

        // flat shading shows the kernel's per-face edge triangles instead of the smooth surface
        v.setMesh(MeshDataTest.kernelQuad(), 0);
        click(v, "Flat (Faceted)");
        assertFalse(v.surfaceRenderer.visible);
        assertTrue(v.edgeRenderer.visible);
        click(v, "Smooth (Gouraud)");
        assertTrue(v.surfaceRenderer.visible);
        assertFalse(v.edgeRenderer.visible);
        // transparent mode remaps alpha 1 to 0.75 in both uploads, and back
        click(v, "Transparent-Mode");
        assertEquals(0.75f, colours(v.surfaceRenderer.segments[0])[3], 0);
        assertEquals(0.75f, colours(v.edgeRenderer.segments[0])[3], 0);
        click(v, "Transparent-Mode");
        assertEquals(1f, colours(v.surfaceRenderer.segments[0])[3], 0);
        click(v, "Specular-Mode");
        assertTrue(v.mainScene.lightEnabled && v.captureScene.lightEnabled);

        click(v, "Axes");
        click(v, "Grids");
        click(v, "Bounds");
        assertTrue(v.axesRenderer.visible && v.pointRenderer.visible);
        assertTrue(v.boundsRenderer.visible && v.attributeRenderer.visible);
        // the bounds wrap the unit quad (extent 1, 1, 0) about its centre
        assertEquals(1.006, v.boundsRenderer.scaleX, 1e-9);
        assertEquals(0.001, v.attributeRenderer.scaleZ, 1e-9);
        assertEquals(0.5, v.boundsRenderer.translateY, 0);
        click(v, "Bounds");
        assertFalse(v.boundsRenderer.visible || v.attributeRenderer.visible);
    }

    /** About-centre orbit, view presets in both orbit modes, fit, reset and the info panel. */
    @Test
    public void orbitCentreViewPresetsFitAndResetMoveTheCamera() {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        OrbitRenderer scene = v.mainScene;
        click(editor.contentRoot, "Viewer");
        // about the origin the fit takes the farthest coordinate per axis: 14.5, 1, 1
        click(v, "Fit-Viewport");
        assertEquals(4 / Math.sqrt(14.5 * 14.5 + 2), scene.zoom, 1e-9);
        click(v, "About-Center");
        for (Mesh m : new Mesh[] {v.surfaceRenderer, v.edgeRenderer, v.gridRenderer, v.axesRenderer, v.pointRenderer}) {
            assertArrayEquals(new double[] {-7.25, -0.5, -0.5}, new double[] {m.translateX, m.translateY, m.translateZ}, 0);
        }
        assertEquals(0, v.boundsRenderer.translateX, 0);
        click(v, "Fit-Viewport");
        assertEquals(4 / Math.sqrt(7.25 * 7.25 + 0.5), scene.zoom, 1e-9);

        click(v, "Top");
        assertArrayEquals(new double[] {90, 0, 0}, new double[] {scene.rotX, scene.rotY, scene.rotZ}, 0);
        click(v, "Quaternion");
        assertEquals(1, scene.rotationMode);
        assertEquals(1, v.captureScene.rotationMode);
        click(v, "Left");
        assertArrayEquals(new double[] {90, 0, 1, 0}, new double[] {scene.quatAngle, scene.quatAxisX, scene.quatAxisY, scene.quatAxisZ}, 0);
        assertTrue(texts(v.infoPanel).contains("\u03b8(90\u00b0):[0,1,0]\n"));

        click(v, "Reset-Transform");
        assertArrayEquals(new double[] {1, 30, 30, 0}, new double[] {scene.zoom, scene.rotX, scene.rotY, scene.quatAngle}, 0);
        click(v, "About-Center");
        assertEquals(0, v.surfaceRenderer.translateX, 0);
        assertEquals(7.25, v.boundsRenderer.translateX, 0);
        click(v, "Attribute-Trace");
        assertFalse(shown(v.infoPanel));
        click(v, "Attribute-Trace");
        assertTrue(shown(v.infoPanel));
    }

    /** Each legend chip in multi and single channel, the RGB label, RGBA/Dark/Light and the legend. */
    @Test
    public void colourSchemesInBothChannelModesReachTheGpuWithTheLegend() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        String[] chips = {"elevation", "depth", "normal", "verticality", "planarity", "curvature", "quality",
            "valence-ngon", "valence-tess", "declaration-order", "operand-id", "face-id", "group-id"};
        click(editor.contentRoot, "Viewer");
        assertFalse(shown(find(v, "elevation")));
        for (boolean multi : new boolean[] {true, false}) {
            for (int i = 0; i < chips.length; i++) {
                click(v, chips[i]);
                assertEquals(ColourScheme.values()[3 + i], v.defaultScheme);
                assertEquals(3, v.colourSchemeIndex);
                assertTrue(shown(find(v, chips[i])));
                float[] gpu = colours(v.surfaceRenderer);
                assertArrayEquals(chips[i], v.renderColours, gpu, 0);
                boolean grey = true;
                for (int k = 0; k < gpu.length; k += 4) grey &= gpu[k] == gpu[k + 1] && gpu[k] == gpu[k + 2];
                // single channel is grey; multi-channel elevation spans red (y = 0) to violet
                if (!multi || i == 0) assertEquals(chips[i], !multi, grey);
            }
            click(v, "RGB");
        }
        click(v, "Dark");
        assertFalse(shown(find(v, "elevation")));
        assertEquals(0.25f, colours(v.surfaceRenderer)[0], 0);
        click(v, "Light");
        assertEquals(1f, colours(v.surfaceRenderer)[0], 0);
        click(v, "RGBA");
        // the mesh's own colours come back
        assertEquals(0.6f, colours(v.surfaceRenderer)[0], 1e-6f);
        click(v, "Function");
        assertEquals(ColourScheme.GROUPID, v.defaultScheme);
        assertTrue(shown(find(v, "group-id")));
    }

    /** Capture through the GL read-back, then Save writes the PNG and Cancel discards. */
    @Test
    @Config(qualifiers = "w1000dp-h1600dp")
    public void snapshotIsCapturedThenSavedOrCancelled() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        click(editor.contentRoot, "Viewer");
        assertTrue(v.getWidth() > 512 && v.getHeight() > 512);
        List<String> calls = new ArrayList<>();
        GL10 gl = MeshDataTest.gl(calls);
        String[] stamps = new String[2];
        for (int i = 0; i < 2; i++) {
            click(v, "Snapshot");
            assertTrue(shown(v.captureGlView));
            stamps[i] = v.captureTimestamp;
            // the capture view's GL thread draws a frame and reads it back
            GLSurfaceView.Renderer renderer = MeshDataTest.renderer(v.captureGlView.gles20View);
            renderer.onSurfaceChanged(gl, 512, 512);
            renderer.onDrawFrame(gl);
            EditorHarness.idle();
            assertFalse(shown(v.captureGlView));
            assertTrue(shown(v.bottomPanel) && editor.overlayShown9);
            click(v.bottomPanel, i == 0 ? "Save" : "Cancel");
            assertFalse(shown(v.bottomPanel) || editor.overlayShown9);
        }
        // GL rows run bottom-up: the first row read is the bitmap's last, red after the swap
        assertEquals(0xFFFF0000, v.snapshotBitmap.getPixel(0, 511));
        assertEquals(0xFF0000FF, v.snapshotBitmap.getPixel(0, 0));
        // the GL10 path: the capture scene draws the surface's 360 indices, seen from z = 10
        assertTrue(calls.toString(), calls.contains("glDrawElements 4 360"));
        assertTrue(calls.contains("lookAt z -10.0"));

        File saved = new File(editor.fileBrowser.rootDir, stamps[0] + ".png");
        assertTrue(saved.length() > 0);
        String fileLog = channel(editor, 4);
        assertTrue(fileLog, fileLog.contains("SNAPSHOT SAVED : " + saved.getAbsolutePath()));
        assertTrue(fileLog.contains("SNAPSHOT DISCARDED : " + stamps[1]));
        assertEquals(1, editor.fileBrowser.rootDir.list((dir, name) -> name.endsWith(".png")).length);
    }

    /** A view not larger than the snapshot size explains itself in the dialog. */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void snapshotOnAViewBelowTheSnapshotSizeShowsTheMessage() {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        click(editor.contentRoot, "Viewer");
        assertTrue(v.getHeight() <= 512);
        click(v, "Snapshot");
        assertTrue(editor.overlayShown10);
        assertEquals("Invalid Screen Config.", editor.infoTitle.getText().toString());
        assertTrue(editor.infoBody.getText().toString().contains("512x512"));
        assertFalse(shown(v.captureGlView) || editor.overlayShown9);
    }

    /** The menu's export rows and 3D Print write readable files; the colour flag; no mesh. */
    @Test
    public void menuExportAndPrintWriteReadableFilesNamedAfterTheScript() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        File dir = editor.fileBrowser.rootDir;
        menu(editor, "Export OBJ");
        Parsed obj = MeshDataTest.readObj(new File(dir, "untitled.obj"));
        assertEquals(240, obj.v.size());
        assertEquals(120, obj.f.size());
        // colour data on: x y z r g b a
        assertArrayEquals(new double[] {0.6, 0.6, 0.6, 1}, Arrays.copyOfRange(obj.v.get(0), 3, 7), 1e-9);
        assertTrue(channel(editor, 4).contains("EXPORTED : " + new File(dir, "untitled.obj").getAbsolutePath() + ";"));

        menu(editor, "Colour-Data Export");
        click(editor.contentRoot, "Export PLY");
        menu(editor, "Export OFF");
        Parsed ply = MeshDataTest.readPly(new File(dir, "untitled.ply"));
        Parsed off = MeshDataTest.readOff(new File(dir, "untitled.off"));
        // colour data off: positions and normals only
        assertEquals(6, ply.v.get(0).length);
        assertEquals("NOFF", off.kind);
        for (Parsed p : new Parsed[] {ply, off}) {
            assertEquals(240, p.v.size());
            assertEquals(120, p.f.size());
        }
        menu(editor, "Export STL");
        assertEquals("ascii", MeshDataTest.readStl(new File(dir, "untitled.stl")).kind);
        menu(editor, "3D Print");
        Parsed stl = MeshDataTest.readStl(new File(dir, "untitled.stl"));
        assertEquals("binary", stl.kind);
        assertEquals(120, stl.v.size());
        assertTrue(channel(editor, 4).contains("3D PRINT FILE WRITTEN : " + new File(dir, "untitled.stl").getAbsolutePath()));

        // nothing to write: the dialog warns instead
        MeshViewPanel v = editor.meshPanelHolder.geometryView;
        v.currentMesh = v.wireframeMesh = null;
        String[][] warnings = {{"Export OBJ", "Export", Messages.EXPORT_WARNING}, {"3D Print", "3D Print", Messages.PRINT_WARNING}};
        for (String[] w : warnings) {
            menu(editor, w[0]);
            assertTrue(editor.overlayShown10);
            assertEquals(w[1], editor.infoTitle.getText().toString());
            assertEquals(Html.fromHtml(w[2]).toString(), editor.infoBody.getText().toString());
            click((View) editor.infoTitle.getParent(), "Close");
        }
    }

    /** The view state written by serialize comes back in a new editor, each setting under its key. */
    @Test
    public void viewStateRoundTripsThroughSerializeAndRestore() throws Exception {
        QMSHEditor first = EditorHarness.start();
        MeshViewPanel a = first.meshPanelHolder.geometryView;
        for (String option : new String[] {"Mixed", "T", "RGB", "depth", "Dark", "Flat (Faceted)", "Transparent-Mode",
                "Specular-Mode", "Quaternion", "Left", "About-Center", "Fit-Viewport", "Orthographic", "Attribute-Trace",
                "Axes", "Grids"}) {
            click(a, option);
        }
        String saved = first.meshPanelHolder.serialize();

        QMSHEditor second = EditorHarness.start();
        MeshViewPanel b = second.meshPanelHolder.geometryView;
        second.meshPanelHolder.restore(saved);
        assertEquals(saved, second.meshPanelHolder.serialize());
        assertTrue(b.axesRenderer.visible && b.pointRenderer.visible);
        assertFalse(b.boundsRenderer.visible);
        assertTrue(b.gridRenderer.visible && !shown(b.infoPanel));
        assertEquals(a.surfaceRenderer.translateX, b.surfaceRenderer.translateX, 0);
        assertArrayEquals(colours(a.surfaceRenderer), colours(b.surfaceRenderer), 0);
        // only the three required keys: the other settings stay as they are
        assertTrue(b.applyViewportSettings("#MESH_BUILD_TIME_MILLISECONDS:5;\n#MESH_BUILD_TIME_SECONDS:0.005;\n#VIEWPORT_UNIFORM_SCALE:2;\n"));
        assertEquals(2, b.mainScene.zoom, 0);
        assertEquals(1, b.tabIndex);
        assertEquals(1, b.orbitMode);
    }

    /** At the start the viewer clears to the start theme's (Silver) background. */
    @Test
    public void viewerStartsWithTheStartThemesClearColour() throws Exception {
        MeshViewPanel v = EditorHarness.start().meshPanelHolder.geometryView;
        Field red = OrbitRenderer.class.getDeclaredField("clearRed");
        red.setAccessible(true);
        assertEquals(0.125f, red.getFloat(v.mainScene), 0);
        assertEquals(0.125f, red.getFloat(v.captureScene), 0);
    }
}
