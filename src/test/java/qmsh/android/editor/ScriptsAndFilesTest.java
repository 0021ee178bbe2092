/*
 * Exercises script management through the editor: Scripts-tab rows, Open and Save in the file
 * browser, session restore across activity restarts, and ScriptManager's text form. The tests
 * drive the UI by menu entries, by Ctrl shortcuts sent straight to the code view's key listener,
 * and by taps at dp positions inside rows. Row sizes and child orders in FileBrowser and the
 * script rows therefore fix where the helpers hit. Settings changed for a test are set back in
 * finally blocks.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static qmsh.android.editor.EditorHarness.dialogOk;
import static qmsh.android.editor.EditorHarness.menu;
import static qmsh.android.editor.EditorHarness.selectTab;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Scripts tab, the file browser, session persistence and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ScriptsAndFilesTest {

    /**
     * The text a script from New starts with.
     */
    static final String DEFAULT_TEXT = "// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n";

    // ---------------------------------------------------------------- helpers

    private static int dp(float dp) {
        return QMSHEditor.dpToPx(dp);
    }

    private static String text(QMSHEditor editor) {
        return editor.codeEditor.editText.getText();
    }

    /**
     * A Ctrl shortcut typed on the editor (hardware keyboard mode). The key goes to the editor's
     * key listener: under legacy graphics the code view measures 0 px tall and cannot take focus.
     */
    private static void ctrl(QMSHEditor editor, int keyCode) {
        View view = editor.codeEditor.editText;
        // View keeps its listeners in the private mListenerInfo object. Reflection reads the
        // registered OnKeyListener from it, so the key reaches the listener without focus.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        // Sends a key-down with META_CTRL_ON set, then idles the harness so the work the shortcut
        // posted gets to run.
        keys.onKey(view, keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
        EditorHarness.idle();
    }

    private static View fileList(FileBrowser browser) {
        return ((ViewGroup) browser.crumbScroller.getChildAt(0)).getChildAt(0);
    }

    private static void tapEntry(FileBrowser browser, int row) {
        // Rows are 30 dp tall, and the tap lands 10 dp from the left at mid-row; row 2, for
        // example, is hit at y = 75 dp.
        EditorHarness.tap(fileList(browser), dp(10), row * dp(30) + dp(15));
    }

    private static ViewGroup crumbs(FileBrowser browser) {
        return (ViewGroup) ((ViewGroup) browser.pathRow.getChildAt(0)).getChildAt(0);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Covers New, switching scripts by their row labels, the unsaved count, the text form, the
     * details dialog and closing an unsaved script.
     */
    @Test
    public void scriptsTabNewSwitchDetailsAndClose() {
        QMSHEditor editor = EditorHarness.start();
        ScriptManager scripts = editor.scriptManager;
        ScriptEntry first = scripts.activeScript;
        EditorHarness.setScript(editor, "return sphere;\n");
        // Sets a caret of 6 in the first script, to check that the caret is kept per script.
        editor.codeEditor.setCursorPosition(6);

        menu(editor, "New");
        ScriptEntry second = scripts.activeScript;
        assertNotSame(first, second);
        assertEquals("untitled", second.title);
        assertEquals(ScriptEntry.EntrySource.DEFAULT, second.source);
        assertEquals(DEFAULT_TEXT, text(editor));
        editor.codeEditor.setCursorPosition(3);

        // switching by the row labels keeps each script's text and caret
        selectTab(editor, QMSHEditor.TAB_SCRIPTS);
        first.label.performClick();
        assertSame(first, scripts.activeScript);
        assertEquals("return sphere;\n", text(editor));
        assertEquals(6, editor.codeEditor.cursorPosition);
        second.label.performClick();
        assertEquals(DEFAULT_TEXT, text(editor));
        assertEquals(3, editor.codeEditor.cursorPosition);

        // the unsaved state: only the edited script
        assertEquals(1, scripts.countUnsaved());
        String project = scripts.serialize();
        // Each script gets a record with its caret, its saved flag, and source and original blocks
        // numbered by position. The edited first script is marked SAVED:false and keeps the
        // default text as its original.
        assertTrue(project, project.contains("#CURSOR:6;\n#SAVED:false;\n#BEGIN_SOURCE_0;\nreturn sphere;\n#END_SOURCE_0;\n#BEGIN_ORIGINAL_0;\n" + DEFAULT_TEXT));
        // The saved second script has no ORIGINAL block: its source block runs straight into
        // END_SCRIPT_1.
        assertTrue(project, project.contains("#CURSOR:3;\n#SAVED:true;\n#BEGIN_SOURCE_1;\n" + DEFAULT_TEXT + "#END_SOURCE_1;\n#END_SCRIPT_1;"));

        // details: the badge square
        EditorHarness.tap(first.container, dp(20), dp(20));
        assertEquals("Script Details", editor.infoTitle.getText().toString());
        assertTrue(editor.infoBody.getText().toString().contains("Type: → DEFAULT\nSize: → 15 bytes"));
        editor.closeOverlay();

        // close: the right square of an inactive row; unsaved, so it asks first
        EditorHarness.tap(first.container, first.container.getWidth() - dp(20), dp(20));
        assertEquals("Confirm Script Close", editor.infoTitle.getText().toString());
        assertEquals(2, scripts.scriptCount);
        dialogOk(editor);
        // OK removes the entry and detaches its row, taking the only unsaved script with it.
        assertEquals(1, scripts.scriptCount);
        assertFalse(scripts.scripts.contains(first));
        assertNull(first.container.getParent());
        assertEquals(0, scripts.countUnsaved());
    }

    /**
     * Covers Open through folder rows and breadcrumbs, Save to a file's own path or to a new name
     * in the browser's folder, and failures to read or write.
     */
    @Test
    public void fileBrowserOpensAndSavesScripts() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        FileBrowser browser = editor.fileBrowser;
        ScriptManager scripts = editor.scriptManager;
        File root = browser.rootDir;
        File sub = new File(root, "sub");
        assertTrue(sub.mkdirs());
        write(new File(root, "a.qmsh"), "return cube;\n");
        File b = new File(sub, "b.qmsh");
        write(b, "return cone;\n");
        try {
            // Option 4 is 1 for this test and goes back to 0 in finally.
            editor.settingsPanel.applyOption(4, 1);

            // Open (Ctrl+O): a folder row opens the folder, a breadcrumb goes back
            ctrl(editor, KeyEvent.KEYCODE_O);
            assertTrue(EditorHarness.shown(browser.headerRow));
            // The root lists a.qmsh and then sub by name, so row 1 is the folder.
            assertEquals(2, browser.entryCount);
            tapEntry(browser, 1);
            assertEquals(1, browser.entryCount);
            ViewGroup crumbs = crumbs(browser);
            assertEquals("sub/", ((CenteredText) crumbs.getChildAt(crumbs.getChildCount() - 1)).getText().toString());
            // The last crumb is the current folder, and the one before it goes back to the root.
            crumbs.getChildAt(crumbs.getChildCount() - 2).performClick();
            assertEquals(2, browser.entryCount);
            // Back in sub, row 0 is b.qmsh.
            tapEntry(browser, 1);

            // a file row opens the file as a FILE script
            tapEntry(browser, 0);
            ScriptEntry opened = scripts.activeScript;
            assertEquals(ScriptEntry.EntrySource.FILE, opened.source);
            assertEquals("file", opened.body);
            assertEquals(b.getAbsolutePath(), opened.summary);
            assertEquals("return cone;\n", text(editor));
            assertFalse(EditorHarness.shown(browser.headerRow));
            // "return cone;\n" is 13 bytes.
            assertTrue(EditorHarness.channel(editor, 4).contains("OPENED : " + b.getAbsolutePath() + " (13 bytes);"));

            // Save (Ctrl+S) writes a FILE script to its path
            EditorHarness.setScript(editor, "return cone.sx(2);\n");
            ctrl(editor, KeyEvent.KEYCODE_S);
            assertEquals("return cone.sx(2);\n", read(b));
            assertEquals(0, scripts.countUnsaved());
            assertTrue(EditorHarness.channel(editor, 4).contains("SAVED : " + b.getAbsolutePath()));

            // New (Ctrl+N), then Save (menu): title.qmsh in the browser's folder, now a FILE script
            ctrl(editor, KeyEvent.KEYCODE_N);
            ScriptEntry fresh = scripts.activeScript;
            assertEquals("untitled", fresh.title);
            menu(editor, "Save");
            // The new script has no path, so Save writes title.qmsh into sub, the folder the
            // browser last showed. The script then becomes a FILE script titled by its file name.
            File saved = new File(sub, "untitled.qmsh");
            assertEquals(DEFAULT_TEXT, read(saved));
            assertEquals(ScriptEntry.EntrySource.FILE, fresh.source);
            assertEquals("untitled.qmsh", fresh.title);
            assertEquals(saved.getAbsolutePath(), fresh.summary);

            // a second new script takes the next free name; the first one's file keeps its text
            ctrl(editor, KeyEvent.KEYCODE_N);
            EditorHarness.setScript(editor, "return torus;\n");
            menu(editor, "Save");
            // untitled.qmsh already exists, so the second save takes untitled-2.qmsh and leaves
            // the first file's text unchanged.
            assertEquals("untitled-2.qmsh", scripts.activeScript.title);
            assertEquals("return torus;\n", read(new File(sub, "untitled-2.qmsh")));
            assertEquals(DEFAULT_TEXT, read(saved));
            scripts.selectScript(fresh, true);

            // a write failure (a folder in the way) shows an error and changes nothing
            assertTrue(saved.delete() && saved.mkdir());
            EditorHarness.setScript(editor, "return torus;\n");
            ctrl(editor, KeyEvent.KEYCODE_S);
            assertEquals("Error - the file could not be written: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
            // tag still holds the last saved text, so the failed write changed nothing.
            assertEquals(DEFAULT_TEXT, fresh.tag);
            assertTrue(EditorHarness.channel(editor, 4).contains("SAVE FAILED : " + saved.getAbsolutePath()));

            // a read failure (the file went away after the listing) opens nothing
            menu(editor, "Open");
            // The listing was taken while b.qmsh existed, and b sorts before the untitled files.
            // Deleting it now makes the tap on row 0 fail to read.
            assertTrue(b.delete());
            int count = scripts.scriptCount;
            tapEntry(browser, 0);
            assertEquals("Error - the file could not be read: b.qmsh", ShadowToast.getTextOfLatestToast());
            assertEquals(count, scripts.scriptCount);
            assertSame(fresh, scripts.activeScript);
            assertTrue(EditorHarness.channel(editor, 4).contains("OPEN FAILED : " + b.getAbsolutePath()));
        } finally {
            editor.settingsPanel.applyOption(4, 0);
        }
    }

    private static ActivityController<QMSHEditor> launch() {
        // Takes a new activity through creation to the resumed, visible state.
        return Robolectric.buildActivity(QMSHEditor.class).setup();
    }

    private static void quit(ActivityController<QMSHEditor> activity) {
        // Quit asks for confirmation, and OK must finish the activity before the controller tears
        // it down.
        menu(activity.get(), "Quit");
        dialogOk(activity.get());
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
    }

    @Test
    public void sessionRestoredPerPersistencePolicy() {
        // Option 13 picks the persistence policy: 1 is On-Destroy, 2 is Always and 0 is Never.
        // Each restart builds a new activity that reads what the last one left.
        ActivityController<QMSHEditor> activity = launch();
        try {
            // On-Destroy: an implicit close comes back, a Quit does not
            activity.get().settingsPanel.applyOption(13, 1);
            EditorHarness.setScript(activity.get(), "a = cube;\nreturn a;\n");
            EditorHarness.runScript(activity.get());
            // Destroying the activity without Quit is the implicit close that On-Destroy restores.
            activity.pause().stop().destroy();
            activity = launch();
            assertEquals("a = cube;\nreturn a;\n", text(activity.get()));
            // the last assembled mesh comes back, not the start-up default (240 vertices)
            assertEquals(48, activity.get().meshPanelHolder.geometryView.surfaceRenderer.vertexCount);
            assertTrue(EditorHarness.channel(activity.get(), 4).contains("SESSION RESTORED"));
            quit(activity);
            activity = launch();
            assertEquals(DEFAULT_TEXT, text(activity.get()));
            assertTrue(EditorHarness.channel(activity.get(), 1).contains("SESSION CLEARED"));
            assertEquals(240, activity.get().meshPanelHolder.geometryView.surfaceRenderer.vertexCount);

            // Always: even a Quit comes back
            activity.get().settingsPanel.applyOption(13, 2);
            EditorHarness.setScript(activity.get(), "// C\n");
            quit(activity);
            activity = launch();
            assertEquals("// C\n", text(activity.get()));

            // Never
            activity.get().settingsPanel.applyOption(13, 0);
            activity.pause().stop().destroy();
            activity = launch();
            assertEquals(DEFAULT_TEXT, text(activity.get()));
        } finally {
            activity.get().settingsPanel.applyOption(13, 1);
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void serializeLoadRoundTripAndABadBlockChangesNothing() {
        // Round-trips the text form through load. A project that lacks one BEGIN marker makes load
        // return false and leaves the scripts as they were.
        QMSHEditor editor = EditorHarness.start();
        ScriptManager scripts = editor.scriptManager;
        scripts.openExternal("ext.qmsh", "return cube;\n");
        EditorHarness.setScript(editor, "return cone;\n");
        ScriptEntry ext = scripts.activeScript;
        // A hand-built FILE entry with a two-line subtitle and a ';' in its path checks that these
        // values survive the text form.
        ScriptEntry file = new ScriptEntry(ScriptEntry.EntrySource.FILE);
        file.title = "f.qmsh";
        file.subtitle = "two\nlines";
        file.summary = "/x/f;1.qmsh";
        file.tag = file.footer = "return torus;\n";
        file.index = 4;
        scripts.addScriptRow("file", file.title, file);
        scripts.saveActive();
        String project = scripts.serialize();

        // Dropping the third script's BEGIN marker makes load fail; the three rows and the active
        // one stay.
        assertFalse(scripts.load(project.replace("#BEGIN_SOURCE_2;\n", "")));
        assertEquals(3, scripts.scriptCount);
        assertEquals(3, scripts.scripts.size());
        assertSame(ext, scripts.activeScript);

        // the active row is replaced by the loaded rows; the saved active one is selected
        assertTrue(scripts.load(project));
        // load replaces the active row with the three loaded rows: 3 − 1 + 3 = 5.
        assertEquals(5, scripts.scriptCount);
        assertFalse(scripts.scripts.contains(ext));
        ScriptEntry active = scripts.activeScript;
        assertEquals(ScriptEntry.EntrySource.EXTERNAL, active.source);
        assertEquals("ext.qmsh", active.title);
        assertEquals("return cube;\n", active.tag);
        // The loaded active entry keeps its saved text in tag, while the editor shows the edited
        // source.
        assertEquals("return cone;\n", text(editor));
        assertNull(scripts.scripts.get(2).subtitle);
        ScriptEntry loaded = scripts.scripts.get(4);
        assertEquals(ScriptEntry.EntrySource.FILE, loaded.source);
        assertEquals("two\nlines", loaded.subtitle);
        assertEquals("/x/f;1.qmsh", loaded.summary);
        assertEquals("file", loaded.body);
        assertEquals(4, loaded.index);
        assertEquals("return torus;\n", loaded.tag);
        // Exactly one loaded row counts as unsaved.
        assertEquals(1, scripts.countUnsaved());
    }

    @Test
    public void fileBrowserListsByNameIgnoringCaseWithFolderMarks() throws Exception {
        // Checks the listing order, the marks for folders and moving between folders.
        QMSHEditor editor = EditorHarness.start();
        FileBrowser browser = editor.fileBrowser;
        File root = browser.rootDir;
        for (String name : new String[] {"b.txt", "A.qmsh", "a2"}) write(new File(root, name), name);
        assertTrue(new File(root, "C").mkdir());

        // the header icons do nothing before a first listing; the home block below the list lists rootDir
        browser.headerRow.getChildAt(2).performClick();
        assertEquals(0, browser.entryCount);
        ViewGroup list = (ViewGroup) browser.crumbScroller.getChildAt(0);
        ((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick();
        // The home block is gone once the root has been listed, leaving only the file list.
        assertEquals(1, list.getChildCount());
        assertEquals(4, browser.entryCount);

        // what the list paints: folders are marked with '/' and their own (bold) paint, not listed first
        EditorHarness.Drawn drawn = new EditorHarness.Drawn(fileList(browser));
        // Order ignores case and puts folder C last by name, with a trailing '/'.
        assertEquals("[A.qmsh, a2, b.txt, C/]", drawn.texts.toString());
        // The file rows 0 and 2 share a paint, and the folder row 3 uses another.
        assertTrue(drawn.paints.get(0) == drawn.paints.get(2) && drawn.paints.get(0) != drawn.paints.get(3));

        tapEntry(browser, 1);
        // A tap on a file row records its name as selected.
        assertEquals("a2", browser.selectedName);
        tapEntry(browser, 3);
        // Entering the empty folder C leaves no entries. Header icon 0 then returns to the root's
        // four.
        assertEquals(0, browser.entryCount);
        browser.headerRow.getChildAt(0).performClick();
        assertEquals(4, browser.entryCount);
    }
}
