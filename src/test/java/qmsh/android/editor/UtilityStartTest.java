/*
 * Starts QMSHUtility twice from one intent, first without the "post" extra and then with it. Only
 * the second start turns on utility mode and applies the mode string, giving the basic CSG execute
 * mode, the small size and sensor landscape, and loads the data extra as an external script titled
 * from the path. The first start keeps the editor defaults and writes no utility assembly file. A
 * run of the utility script is then checked for the utility's parse file, its console line, the
 * vertex count and an extent. The execute mode is read and set through static KERNEL methods, so
 * the finally block puts PURE_UNION_MESH back whatever the assertions do.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app starts the editor as a utility with the six extras task/user/data/path/mode/post. */
@RunWith(RobolectricTestRunner.class)
public class UtilityStartTest {

    @Test
    public void utilityStartAppliesTheExtrasAndFallsBackWithoutOne() {
        String data = "INT n = 2;\nreturn cube;\n";
        // The mode extra carries several words separated by spaces in one string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QMSHUtility.class).putExtra("task", "edit")
                .putExtra("user", "host").putExtra("data", data).putExtra("path", "/sdcard/shapes/part.qmsh")
                .putExtra("mode", "BASIC_CSG_MESH DARK LANDSCAPE");
        try {
            // "post" is missing: the editor's defaults.
            QMSHUtility plain = EditorHarness.startUtility(intent);
            assertFalse(plain.utilityMode);
            assertEquals(KERNEL.ExecuteMode.PURE_UNION_MESH, KERNEL.getExecuteMode());
            assertEquals(EditorState.SizeMode.MEDIUM, EditorState.getSizeMode());
            assertEquals(ScriptEntry.EntrySource.DEFAULT, plain.scriptManager.activeScript.source);
            assertFalse(new File(plain.workDir, "qmsh_utility_assemble").exists());

            // putExtra changes the same intent and returns it, so the second start keeps the five
            // earlier extras and adds "post".
            QMSHUtility utility = EditorHarness.startUtility(intent.putExtra("post", "reply"));
            assertTrue(utility.utilityMode);
            assertEquals(KERNEL.ExecuteMode.BASIC_CSG_MESH, KERNEL.getExecuteMode());
            assertEquals(EditorState.SizeMode.SMALL, EditorState.getSizeMode());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, utility.getRequestedOrientation());
            ScriptEntry entry = utility.scriptManager.activeScript;
            assertEquals(ScriptEntry.EntrySource.EXTERNAL, entry.source);
            assertEquals("ext", entry.body);
            // The title is the last segment of the path extra, not the whole path.
            assertEquals("part.qmsh", entry.title);
            // The editor text is the data extra unchanged, newlines included.
            assertEquals(data, utility.codeEditor.editText.getText());

            // The utility's own file names: its run parses and assembles into qmsh_utility_*.
            EditorHarness.runScript(utility);
            assertTrue(new File(utility.workDir, "qmsh_utility_parse").exists());
            // The console line names the script title and the execute mode in lower case.
            assertTrue(EditorHarness.channel(utility, 1).contains("ASSEMBLY STARTED : part.qmsh [basic_csg_mesh];"));
            // 24 vertices is one box, the same count each of the 10 boxes has in the start
            // sample's 240.
            assertEquals(24, utility.meshPanelHolder.geometryView.surfaceRenderer.vertexCount);
            assertEquals(2.0, utility.meshPanelHolder.geometryView.meshExtents[13], 1e-9);
            // The editor's own parse file name must not appear once utility mode is on.
            assertFalse(new File(utility.workDir, "qmsh_editor_parse").exists());
        } finally {
            KERNEL.setExecuteMode(KERNEL.ExecuteMode.PURE_UNION_MESH);
        }
    }
}
