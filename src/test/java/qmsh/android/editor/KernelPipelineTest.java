/*
 * Tests the editor's script-run pipeline under Robolectric: each test sets a script through
 * EditorHarness, starts a run, waits until the system channel (channel 1) shows the run's end,
 * then checks the viewer's vertex counts, the channel texts and the files in the work directory.
 * Parallel runs start Android services, which Robolectric only records; host and serve build and
 * start each recorded service so the worker and post steps really run, and count the worker starts
 * that culling leaves. EditorState setters and KERNEL.setExecuteMode are static, so any test that
 * changes them puts the defaults back in finally for the tests after it.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qmsh.android.editor.EditorHarness.clickable;
import static qmsh.android.editor.EditorHarness.find;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Running a script, parallel scripts, abort, and the parse/parameter/mesh-file rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class KernelPipelineTest {

    /**
     * Two sub-elements that share a GLOBAL_PREFIX: L returns a cube (48 vertices in the viewer)
     * and R a sphere moved by tx(2) (72 vertices); the braced return sets the order of the
     * viewer's children.
     */
    static final String PARALLEL = "#PARALLEL;\nGLOBAL_PREFIX{ INT unused = 0; };\nQMSH left(L){ a = cube; return a; };\n"
            + "QMSH right(R){ a = sphere; b = a.tx(2); return b; };\nreturn{ left(L), right(R) };\n";

    @Test
    public void runScriptFromTheRunDialog() {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        View progress = find(editor.contentRoot, v -> v instanceof ShimmerView);
        try {
            EditorState.setSnapEnabled(true);
            EditorState.setTouchEnabled(true);
            EditorHarness.setScript(editor, "INT n = 2;\nDBL h = -0.5;\na = cube;\nreturn a;\n");
            // Each run adds two "ASSEMBLY " lines to the system channel (started, then complete or
            // failed), so waiting for before + 2 waits for this run's end, not an earlier one.
            final int before = ends(editor);
            runFromDialog(editor, "Basic-CSG-Mesh");
            // The shimmer shows as soon as the dialog starts the run and is checked again once the
            // run has ended.
            assertTrue(EditorHarness.shown(progress));
            EditorHarness.await(() -> ends(editor) >= before + 2);

            assertFalse(EditorHarness.shown(progress));
            assertEquals(KERNEL.ExecuteMode.BASIC_CSG_MESH, KERNEL.getExecuteMode());
            // The cube shows as 48 vertices; the failed runs below must leave this count
            // unchanged.
            assertEquals(48, viewer.surfaceRenderer.vertexCount);
            assertTrue(EditorHarness.texts(viewer.infoPanel).contains("extent(w:2.5,h:2.5,d:1)"));
            String kernel = EditorHarness.channel(editor, 3), system = EditorHarness.channel(editor, 1);
            // The kernel channel counts the two lines before "a = cube;" as statements and also as
            // parameters, since both are declarations.
            assertTrue(kernel, kernel.contains("STAND-IN ASSEMBLY : 2 STATEMENT(S), 2 PARAMETER(S)") && kernel.contains("ELAPSED"));
            assertTrue(system, system.matches("(?s).*\\d\\d:\\d\\d:\\d\\d \u2192 ASSEMBLY STARTED : untitled \\[basic_csg_mesh\\];.*gl-inject.*ASSEMBLY COMPLETE : \\d+ ms;.*"));

            EditorState.setTouchEnabled(false);
            EditorHarness.setScript(editor, "a = cube.rgb(0,0.5,1;\nreturn a;\n");
            editor.runScript();
            // With touch turned off and the run started by runScript, the shimmer stays hidden.
            assertFalse(EditorHarness.shown(progress));
            EditorHarness.await(() -> EditorHarness.channel(editor, 1).contains("ASSEMBLY FAILED"));
            assertTrue(EditorHarness.channel(editor, 5).contains("SCRIPT {\nLINE 1 : UNCLOSED '(';"));
            assertEquals(48, viewer.surfaceRenderer.vertexCount);

            // "x" is no value an INT can take, so the parameter block reports an INIT error, not a
            // script error.
            EditorHarness.setScript(editor, "INT n = 2;\nINT k = x;\nreturn cube;\n");
            EditorHarness.runScript(editor);
            assertTrue(EditorHarness.channel(editor, 5).contains("PARAMETERS {\n\u2192 ERROR : | INIT |\n};"));
        } finally {
            EditorState.setSnapEnabled(false);
            EditorState.setTouchEnabled(true);
            KERNEL.setExecuteMode(KERNEL.ExecuteMode.PURE_UNION_MESH);
        }
    }

    @Test
    public void parallelScriptThroughBothExecutorsWithCulling() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        try {
            // Grid off and zoom level 0 here; with these the parallel run below starts no service,
            // which the null peek checks.
            EditorState.setGridVisible(false);
            EditorState.setZoomLevel(0);
            EditorHarness.setScript(editor, PARALLEL);
            EditorHarness.runScript(editor);
            assertEquals(MeshViewPanel.LoadState.MULTI, viewer.loadState);
            assertEquals(2, viewer.surfaceRenderer.children.length);
            assertEquals(48, viewer.surfaceRenderer.children[0].vertexCount);
            assertEquals(72, viewer.surfaceRenderer.children[1].vertexCount);
            assertNull(app().peekNextStartedService());

            // Simultaneous: the inputs are written before the services start, so they can be read here.
            EditorState.setZoomLevel(1);
            // This value reaches the sub-element input as "#memory_limit:320mb;", next to the
            // execute mode chosen in the dialog.
            EditorState.setMaxTextureSize(320);
            int before = ends(editor);
            runFromDialog(editor, "Optimal-CSG-Mesh");
            EditorHarness.await(() -> app().peekNextStartedService() != null);
            // Sub-element 1 is R, the second name in the return braces; its input holds R's body
            // under "// logic".
            String input = new String(Files.readAllBytes(new File(editor.workDir, "parallel/qmsh_editor_assemble_1").toPath()), StandardCharsets.UTF_8);
            assertTrue(input, input.contains("#execute_mode:optimal_csg_mesh;\n#memory_limit:320mb;\n")
                    && input.contains("// logic\na = sphere;\nb = a.tx(2);\nreturn b;\n};"));
            // Both sub-elements are new, so both go to a worker service.
            assertEquals(2, host(editor, before));
            assertTrue(EditorHarness.channel(editor, 1).contains("PARALLEL ASSEMBLY COMPLETE : 2 sub-element(s)"));
            assertTrue(EditorHarness.channel(editor, 3).contains("SUB-ELEMENT 1 : STAND-IN ASSEMBLY : 3 STATEMENT(S)"));
            assertEquals(72, viewer.surfaceRenderer.children[1].vertexCount);

            // Culling: only the changed sub-element goes to a service again.
            EditorState.setGridVisible(true);
            // Only R's body changes, so only R is assembled again; L keeps its 48-vertex mesh and
            // R now has 96.
            EditorHarness.setScript(editor, PARALLEL.replace("a.tx(2);", "a.tx(3); c = b;"));
            before = ends(editor);
            editor.runScript();
            assertEquals(1, host(editor, before));
            assertEquals(48, viewer.surfaceRenderer.children[0].vertexCount);
            assertEquals(96, viewer.surfaceRenderer.children[1].vertexCount);
        } finally {
            // Settings go back to the defaults the other tests expect, including the execute mode
            // the dialog changed.
            EditorState.setGridVisible(true);
            EditorState.setZoomLevel(0);
            EditorState.setMaxTextureSize(128);
            KERNEL.setExecuteMode(KERNEL.ExecuteMode.PURE_UNION_MESH);
        }
    }

    @Test
    public void parallelReRunKeepsPanelAndSubElementMeshInStep() {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        ParameterView pv = editor.meshPanelHolder.parameterPane;
        try {
            EditorState.setZoomLevel(1);
            // Each sub-element declares a ranged parameter: w (2, 1 to 9) in L and d (3, 1 to 9)
            // in R.
            EditorHarness.setScript(editor, "#PARALLEL;\nQMSH left(L){ INT w(2, 1, 9); return cube; };\n"
                    + "QMSH right(R){ INT d(3, 1, 9); return cube; };\nreturn{ left(L), right(R) };\n");
            int before = ends(editor);
            editor.runScript();
            assertEquals(2, host(editor, before));
            // L's max button: L alone is assembled again, with w = 9
            EditorHarness.selectTab(editor, QMSHEditor.TAB_VIEWER);
            ((ViewGroup) pv.seekBars[0].getParent()).getChildAt(2).performClick();
            // The await ends only once L's new mesh has come back with 9 in stats[13].
            EditorHarness.await(() -> viewer.surfaceMeshes[0].stats[13] == 9);
            ShadedMesh left = viewer.surfaceMeshes[0], right = viewer.surfaceMeshes[1];

            // synchronisation on: L keeps w = 9, so both culled meshes stay
            before = ends(editor);
            // Nothing in the script changed and L keeps w = 9, so no worker starts and both meshes
            // are the very same objects as before.
            editor.runScript();
            assertEquals(0, host(editor, before));
            assertEquals("9", pv.valueViews[0].getText().toString());
            assertSame(left, viewer.surfaceMeshes[0]);
            assertSame(right, viewer.surfaceMeshes[1]);

            // off: the script's w = 2 shows and L is assembled again with it
            editor.settingsPanel.applyOption(11, 1);
            before = ends(editor);
            editor.runScript();
            // The script's w = 2 now differs from the culled L, so L alone goes to a worker; R
            // stays the same object.
            assertEquals(1, host(editor, before));
            assertEquals("2", pv.valueViews[0].getText().toString());
            assertEquals(2, viewer.surfaceMeshes[0].stats[13], 1e-9);
            assertSame(right, viewer.surfaceMeshes[1]);
        } finally {
            EditorState.setZoomLevel(0);
            editor.settingsPanel.applyOption(11, 0);
        }
    }

    @Test
    public void abortDuringParallelAssemblyGivesNoMeshAndNextRunIsUnaborted() {
        QMSHEditor editor = EditorHarness.start();
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        try {
            EditorState.setZoomLevel(1);
            EditorHarness.setScript(editor, PARALLEL);
            editor.runScript();
            // The host runs the first worker and its post service; the second worker stays pending.
            final Intent[] workers = new Intent[2];
            final int[] n = {0};
            EditorHarness.await(() -> {
                // Takes the two worker starts off the queue without serving them, so neither runs
                // until serve is called below.
                for (Intent i; n[0] < 2 && (i = app().getNextStartedService()) != null; ) workers[n[0]++] = i;
                return n[0] == 2;
            });
            // Serving the first worker makes it start its post service, which the next await waits
            // for and which is then served too.
            serve(workers[0]);
            EditorHarness.await(() -> app().peekNextStartedService() != null);
            serve(app().getNextStartedService());
            assertTrue(EditorHarness.channel(editor, 3).contains("SUB-ELEMENT 0 : ASSEMBLY COMPLETE;"));

            // Aborting while the second worker is still pending ends the run without a mesh for
            // sub-element 0.
            KERNEL.abort();
            EditorHarness.await(() -> EditorHarness.channel(editor, 1).contains("ASSEMBLY FAILED : sub-element 0 gave no mesh;"));
            assertEquals(MeshViewPanel.LoadState.SINGLE, viewer.loadState);
            // The viewer shows a single mesh of 240 vertices, the count of the default sample's
            // ten 24-vertex boxes that the mesh-file test reads.
            assertEquals(240, viewer.surfaceRenderer.vertexCount);

            EditorHarness.setScript(editor, "a = cube;\nreturn a;\n");
            // A new run after the abort completes and shows the cube, so the abort did not carry
            // over.
            EditorHarness.runScript(editor);
            assertEquals(48, viewer.surfaceRenderer.vertexCount);
        } finally {
            EditorState.setZoomLevel(0);
        }
    }

    @Test
    public void parallelSplitAndSubElementErrorsReachTheErrorLog() {
        QMSHEditor editor = EditorHarness.start();
        String left = "#PARALLEL;\nQMSH left(L){ a = cube; return a; };\n";
        // "a = 1;" outside any QMSH block is not allowed at root scope in a #PARALLEL script.
        EditorHarness.setScript(editor, left + "a = 1;\nreturn{ left(L) };\n");
        EditorHarness.runScript(editor);
        assertTrue(EditorHarness.channel(editor, 5).contains("SUPERFLUOUS STATEMENTS AT ROOT-OPERATIVE-SCOPE"));
        // A parallel script must return a braced list; a bare call is rejected.
        EditorHarness.setScript(editor, left + "return left(L);\n");
        EditorHarness.runScript(editor);
        assertTrue(EditorHarness.channel(editor, 5).contains("INVALID-PARALLEL-RETURN-ERROR;"));
        EditorHarness.setScript(editor, left + "return{ };\n");
        EditorHarness.runScript(editor);
        assertTrue(EditorHarness.channel(editor, 5).contains("ERROR-IN-PARALLEL-ASSEMBLY : EMPTY (ZERO-LENGTH) RETURN!"));

        // R's body lacks its last ';' and U names no QMSH definition (no parse result at all).
        EditorHarness.setScript(editor, left + "QMSH right(R){ a = sphere };\nreturn{ left(L), right(R), up(U) };\n");
        EditorHarness.runScript(editor);
        String errors = EditorHarness.channel(editor, 5);
        // Errors are grouped per sub-element under an issue count; U has no QMSH block, so it has
        // no parse result at all.
        assertTrue(errors, errors.contains("Issue-Count: 2\nSCRIPT(R) {\nLINE 1 : MISSING ';';\n};\nSCRIPT(U) {\n(no parse result)\n};"));
        assertTrue(EditorHarness.channel(editor, 1).contains("ASSEMBLY FAILED : sub-element errors (see Errors);"));
        // The failed run leaves the 240-vertex default mesh in the viewer.
        assertEquals(240, editor.meshPanelHolder.geometryView.surfaceRenderer.vertexCount);
    }

    @Test
    public void scriptParserSplitsInReturnOrderWithPrefixAndSuffix() {
        // Prefix, L, a POST block and R, in that order; POST comes before R in the text, yet it
        // still closes each sub-element's script.
        String defs = "GLOBAL_PREFIX{ INT w = 2; };\nQMSH left(L){ a = cube; return a; };\nPOST{ c = 1; };\nQMSH right(R){ b = sphere; return b; };\n";
        // Rows follow the return order (R first), not the order in which the definitions appear.
        String[][] rows = new ScriptParser(sections("#PARALLEL;\n", defs, "return{ right(R), left(L) };\n")).getSubElements();
        assertEquals(2, rows.length);
        assertEquals("R", rows[0][0]);
        // Each row's script is the prefix body, the sub-element body and the POST body, joined by
        // newlines.
        assertEquals("INT w = 2;\nb = sphere; return b;\nc = 1;", rows[0][1]);
        assertEquals("INT w = 2;\na = cube; return a;\nc = 1;", rows[1][1]);
        // Without the directive the same text is a plain script: nothing to split.
        ScriptParser plain = new ScriptParser(sections("", defs, "return{ right(R), left(L) };\n"));
        assertEquals(ScriptParser.ParseMode.SEQUENTIAL, plain.mode);
        assertNull(plain.getSubElements());
    }

    /** The seven tagged sections, as the kernel's parse leaves them. */
    private static String sections(String directives, String functions, String operations) {
        // Slots 0, 2 and 3 hold directives, functions and operations; the other four sections stay
        // empty.
        String[] content = {directives, "", functions, operations, "", "", ""};
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            String tag = ScriptParser.SECTIONS[i];
            // Each section becomes "<tag>\n" + content + "</tag>\n", with tags taken in
            // ScriptParser.SECTIONS order.
            b.append('<').append(tag).append(">\n").append(content[i]).append("</").append(tag).append(">\n");
        }
        return b.toString();
    }

    @Test
    public void declarationsConvertEachFormAndReportFailures() {
        // Covers the paren form with a value only, with options and a label, and with min, max,
        // kind, hint and label; the assignment form; a blank line; and the brace form {value, min,
        // max}.
        Script good = new Script("INT n(5);\nSTR s(\"a,b\", \"opt\", \"Label\");\nDBL h(2.5, 0.5, 4.0, \"slider\", \"hint\", \"Height\");\n"
                + "LNG k = 10L;\n\nBLN f(true);\nCHR c = '\\'';\nDBL b{1.0, 0.0, 2.0};\n");
        assertNull(good.error);
        Declaration[] d = good.declarations;
        // The blank line gives no declaration, so eight lines yield seven.
        assertEquals(7, d.length);
        assertEquals(5, d[0].value);
        // toDeclaration writes only the first value; options and label are kept apart, as
        // d[1].label shows.
        assertEquals("STR s = \"a,b\";", d[1].toDeclaration());
        assertEquals("Label", d[1].label);
        assertEquals(0.5, d[2].min);
        assertEquals(4.0, d[2].max);
        assertEquals("Height", d[2].label);
        // The long suffix is dropped: "10L" is written back as 10.
        assertEquals("LNG k = 10;", d[3].toDeclaration());
        assertEquals("BLN f = true;", d[4].toDeclaration());
        assertEquals("CHR c = '\\'';", d[5].toDeclaration());
        assertEquals(1.0, d[6].value);
        // fraction places value within [min, max]: (1.0 - 0.0) / (2.0 - 0.0) = 0.5.
        assertEquals(0.5, d[6].fraction(), 0.0);

        // Each bad line gives one error line: a double for an INT, an empty STR, an MSH
        // declaration, and an unknown type XYZ, which adds TYPE before INIT.
        Script bad = new Script("INT x = 1.5;\nSTR e = \"\";\nMSH m = cube;\nXYZ q = 1;\n");
        assertTrue(bad.hasError());
        assertEquals("\u2192 ERROR : | INIT |\n\u2192 ERROR : | INIT |\n\u2192 ERROR : | INIT |\n"
                + "\u2192 ERROR : | TYPE | INIT |\n", bad.error);
    }

    @Test
    public void meshFileReaderReadsKernelOutputAndRejectsText() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        // The work directory's plain assemble file, the one a non-parallel run leaves.
        File out = new File(editor.workDir, "qmsh_editor_assemble");
        // The default sample left 10 boxes of 24 vertices there.
        ShadedMesh mesh = KERNEL.MeshFileReader.readMesh(out);
        // 720 positions are 240 vertices of three coordinates each, ten boxes of 24.
        assertEquals(720, mesh.positions.length);
        assertEquals(360, mesh.groupIds.length);
        assertEquals(720, mesh.texCoords.length);
        assertEquals(0.6, mesh.colors[956], 1e-9);
        assertEquals(14.5, mesh.stats[12], 1e-9);
        // A failed assembly leaves its framed input at the path.
        AbstractReader.writeText("1;\n\n{\nreturn cube;\n};\n", out);
        // readMesh returns null for a text file, so a failed assembly never loads as a mesh.
        assertNull(KERNEL.MeshFileReader.readMesh(out));
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static int ends(QMSHEditor editor) {
        // Counts every "ASSEMBLY " in the system channel, so it also counts "PARALLEL ASSEMBLY
        // COMPLETE" lines.
        return EditorHarness.count(EditorHarness.channel(editor, 1), "ASSEMBLY ");
    }

    /** Tab bar "Run", an execution-mode row, then the dialog's "Run" (a click, so the run starts unidled). */
    private static void runFromDialog(QMSHEditor editor, String mode) {
        // Child 2 of the content root holds the tab bar's "Run"; a tap rather than performClick
        // drives the touch path.
        EditorHarness.tap(clickable(find(editor.contentRoot.getChildAt(2), "Run")), 5, 5);
        View row = clickable(find(editor.contentRoot, mode));
        EditorHarness.tap(row, 5, 5);
        // The dialog's own "Run" is looked up under the chosen row's parent, so it is not mixed up
        // with the tab bar's "Run".
        clickable(find((View) row.getParent(), "Run")).performClick();
    }

    /** The host's part for one recorded service start. */
    private static void serve(Intent intent) {
        try {
            // Builds the recorded service class with its intent, then runs onCreate and
            // onStartCommand with flags 0 and start id 1, as Android would on the host.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs each recorded service start until the run's end line; returns the worker starts. */
    private static int host(QMSHEditor editor, int before) {
        final int[] workers = {0};
        EditorHarness.await(() -> {
            // Serving one service can start another (a worker starts its post service), so the
            // loop drains the queue and the await repeats it until the run's two end lines are in.
            for (Intent i; (i = app().getNextStartedService()) != null; serve(i)) {
                // Only QMSHParallel starts are counted as workers; post services are served but
                // not counted.
                if (i.getComponent().getClassName().contains("QMSHParallel")) workers[0]++;
            }
            return ends(editor) >= before + 2;
        });
        return workers[0];
    }
}
