/*
 * Starts the editor through the harness and prints one line for each visible area: the shown page,
 * the tab bar labels, the active script, the viewer stats and console channels 1 to 5. It then
 * asserts that the editor and console pages are shown, that the exact default script is loaded,
 * that channel 1 holds the start message and that the vertex count has reached the renderer.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher start. Run alone (README) it prints what the app shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsEditorConsoleAndDefaultMesh() {
        QMSHEditor editor = EditorHarness.start();
        // All views are read only after this call, so the printed and asserted values include what
        // start-up posted.
        EditorHarness.idle();
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;

        System.out.println("=== QMSH Editor started ===");
        System.out.println("shown page : " + (EditorHarness.shown(editor.codeEditor.rootLayout) ? "Editor" : "?"));
        // Child index 2 of the content root is read as the tab bar, and its texts are the tab
        // labels.
        System.out.println("tab bar    : " + EditorHarness.texts(((android.view.ViewGroup) editor.contentRoot.getChildAt(2))));
        // Newlines are escaped so that the script and stats each print on one line.
        System.out.println("script     : " + editor.scriptManager.activeScript.title + " -> " + editor.codeEditor.editText.getText().replace("\n", "\\n"));
        System.out.println("viewer     : " + viewer.surfaceRenderer.vertexCount + " vertices on the GPU, stats: " + EditorHarness.texts(viewer.infoPanel).replace("\n", " | "));
        // Console channels are numbered from 1, not 0.
        for (int c = 1; c <= 5; c++) System.out.println("console[" + c + "] : " + EditorHarness.channel(editor, c).replace("\n", " | "));

        assertTrue(EditorHarness.shown(editor.codeEditor.rootLayout));
        assertTrue(EditorHarness.shown(editor.console.rootLayout));
        assertEquals("// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n", editor.codeEditor.editText.getText());
        assertTrue(EditorHarness.channel(editor, 1).contains("QMSH-EDITOR STARTED"));
        // The default sample comes from the kernel stand-in: 10 statements give 10 boxes of 24 vertices.
        assertEquals(240, viewer.surfaceRenderer.vertexCount);
    }
}
