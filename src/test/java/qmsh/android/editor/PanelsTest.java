package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static qmsh.android.editor.EditorHarness.child;
import static qmsh.android.editor.EditorHarness.selectTab;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import k.qmsh.android.editor.help.EditorTemplates;
import k.qmsh.android.editor.help.FunctionDocs;
import k.qmsh.android.editor.help.HelpTopics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qmsh.android.editor.EditorHarness.Drawn;

/** The Examples, Reference and Settings tabs, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    static String status(QMSHEditor editor) {
        return EditorHarness.texts((ViewGroup) editor.contentRoot.getChildAt(0));
    }

    /** A real tap where the view is drawn: through the window, so only a view on screen takes it. */
    static void tapOnScreen(QMSHEditor editor, View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        EditorHarness.tap(editor.getWindow().getDecorView(), at[0] + x, at[1] + y);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void examplesSectionAndItemOpenARunnableExampleScript() {
        QMSHEditor editor = EditorHarness.start();
        SymbolPanel examples = editor.symbolPanel;
        selectTab(editor, QMSHEditor.TAB_EXAMPLES);
        selectTab(editor, QMSHEditor.TAB_EXAMPLES);                       // again: the console hides, the page takes its room

        // A section row: the item list, the footer and the status line follow it.
        tapOnScreen(editor, examples.tabView, 10, new Drawn(examples.tabView).y("Colourisation"));
        assertEquals(EditorTemplates.sectionDescriptions[4], examples.titleLabel.getText().toString());
        assertEquals("Examples|\u2192 Colourisation|", status(editor));
        assertEquals(3 * QMSHEditor.dpToPx(30), examples.itemView.getLayoutParams().height);

        // An item, tapped where it is drawn: its script opens as an EXAMPLE script in the editor and runs.
        EditorHarness.idle();
        tapOnScreen(editor, examples.itemView, 10, new Drawn(examples.itemView).y("RGBA"));
        ScriptEntry entry = editor.scriptManager.activeScript;
        assertEquals(ScriptEntry.EntrySource.EXAMPLE, entry.source);
        assertEquals("e.g.", entry.body);
        assertEquals("col2", entry.title);
        assertEquals(EditorTemplates.exampleScripts[4][1], editor.codeEditor.editText.getText());
        assertTrue(EditorHarness.shown(editor.codeEditor.rootLayout));
        EditorHarness.runScript(editor);
        assertTrue(EditorHarness.channel(editor, 1).contains("ASSEMBLY COMPLETE"));
        assertEquals(24, editor.meshPanelHolder.geometryView.surfaceRenderer.vertexCount);
    }

    /** Every example must run: catches bad data in EditorTemplates. */
    @Test
    public void everyExampleScriptRunsToAMesh() {
        QMSHEditor editor = EditorHarness.start();
        for (int t = 0; t < EditorTemplates.exampleScripts.length; t++) {
            for (int i = 0; i < EditorTemplates.exampleScripts[t].length; i++) {
                String script = EditorTemplates.exampleScripts[t][i];
                editor.symbolPanel.symbolListener.onSymbolSelected("x" + i, EditorTemplates.sectionTitles[t], script, "");
                int before = EditorHarness.count(EditorHarness.channel(editor, 1), "COMPLETE");
                EditorHarness.runScript(editor);
                String name = EditorTemplates.exampleMenuLabels[t][i];
                assertEquals(name, "", EditorHarness.channel(editor, 5));
                assertEquals(name, before + 1, EditorHarness.count(EditorHarness.channel(editor, 1), "COMPLETE"));
                for (ShadedMesh mesh : editor.meshPanelHolder.geometryView.getDisplayMeshes()) assertTrue(name, mesh.positions.length > 0);
            }
        }
    }

    @Test
    public void referenceKeyKernelDocsJumpsIndexTextSizeAndGuides() {
        QMSHEditor editor = EditorHarness.start();
        ReferencePanel rp = editor.referencePanel;
        selectTab(editor, QMSHEditor.TAB_REFERENCE);
        try {
            // Key page: the summary carries its bold, italic and colour spans.
            Spanned key = keyText(rp);
            assertTrue(EditorHarness.shown(rp.infoPanel));
            assertTrue(key.toString().startsWith("3D CUBE\n   cube ( D:size )"));
            assertEquals(64 + 15, key.getSpans(0, key.length(), StyleSpan.class).length);
            assertTrue(key.getSpans(0, key.length(), ForegroundColorSpan.class).length > 60);

            // Kernel: the placeholder tap builds the list, then the Kernel tab shows it.
            assertNull(rp.kernelPanel);
            child(rp.rootLayout, 1, 0).performClick();
            child(rp.headerBar, 3).performClick();
            EditorHarness.idle();
            assertEquals("Reference|\u2192 Kernel Documentation|", status(editor));
            assertTrue(EditorHarness.shown(rp.kernelPanel) && !EditorHarness.shown(rp.infoPanel));
            View list = child(rp.kernelScroll, 0, 0);
            ViewGroup leftPanel = (ViewGroup) rp.kernelPanel.getParent();
            View page = leftPanel.getChildAt(0), column = child(leftPanel.getChildAt(2), 0, 0, 0);
            TextView title = (TextView) child(page, 1, 0), body = (TextView) child(page, 0, 0, 0);

            // One function's page: tap the row drawn with its name.
            Drawn rows = new Drawn(list);
            EditorHarness.tap(list, 50, rows.y("diamond") - 2);
            assertTrue(title.getText().toString().endsWith("diamond"));
            assertTrue(body.getText().toString().startsWith("diamond ("));
            assertEquals(0xFF808080, colourAt((Spanned) body.getText(), FunctionDocs.documentation[Arrays.asList(FunctionDocs.keywords).indexOf("diamond")][4]));

            // FULL: the letter D jumps to the first symbol starting with d.
            int cell = QMSHEditor.dpToPx(30);
            EditorHarness.tap(column, 10, new Drawn(column).y("D") - 2);
            int row = rp.kernelScroll.getScrollY() / cell;
            assertEquals("diamond", FunctionDocs.keywords[row]);

            // Settings row 16 (Module-Centric): the list regroups and a category jumps to its head.
            editor.settingsPanel.applyOption(16, 1);
            assertEquals(EditorState.ScreenMode.CROPPED, EditorState.getScreenMode());
            Drawn slots = new Drawn(column);
            // The category names are drawn turned by 90 degrees: their x runs down the column.
            EditorHarness.tap(column, 10, slots.at.get(slots.texts.indexOf("Colours"))[0]);
            row = rp.kernelScroll.getScrollY() / cell;
            assertEquals("hsb", FunctionDocs.keywords[ReferencePanel.symbolOrder[row]]);
            assertEquals("hsb", new Drawn(list).texts.get(2 * row + 1));

            // Index hides the list; A-Z hides the column and moves the page to the left edge.
            child(page, 1, 1).performClick();
            assertTrue(!EditorHarness.shown(rp.kernelPanel) && !rp.leftPanelOpen);
            child(rp.headerBar, 0).performClick();
            assertTrue(!EditorHarness.shown(leftPanel.getChildAt(2)));
            assertEquals(0, ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).leftMargin);

            // Text size: A+ stops at 24, A- at 10.
            for (int i = 0; i < 8; i++) child(page, 0, 1).performClick();
            assertEquals(24, Math.round(body.getTextSize() / editor.getResources().getDisplayMetrics().density));
            for (int i = 0; i < 8; i++) child(page, 0, 2).performClick();
            assertEquals(10, Math.round(body.getTextSize() / editor.getResources().getDisplayMetrics().density));

            // Guides: the list draws the article titles; a row opens its page.
            child(rp.headerBar, 4).performClick();
            EditorHarness.idle();
            View articles = child(rp.articleListPanel, 0, 0, 0);
            Drawn titles = new Drawn(articles);
            assertEquals(Arrays.asList(HelpTopics.titles), titles.texts);
            EditorHarness.tap(articles, 50, titles.y(HelpTopics.titles[3]) - 2);
            View guide = ((ViewGroup) rp.articleListPanel.getParent()).getChildAt(0);
            assertEquals(Html.fromHtml(HelpTopics.headings[3]).toString(), ((TextView) child(guide, 1, 0)).getText().toString());
            assertTrue(((TextView) child(guide, 0, 0, 0)).getText().toString().startsWith(HelpTopics.titles[3]));
        } finally {
            EditorState.setScreenMode(EditorState.ScreenMode.FULL);
        }
    }

    @Test
    public void settingsValueTapOptionInfoStepsAndExportImportRoundTrip() {
        QMSHEditor editor = EditorHarness.start();
        SettingsPanel settings = editor.settingsPanel;
        selectTab(editor, QMSHEditor.TAB_SETTINGS);
        String defaults = settings.exportSettings();
        View options = child(settings.rootLayout, 1, 0, 0, 0);
        new Drawn(options); // the hit rectangles are set by draw()
        int band = QMSHEditor.dpToPx(40), width = options.getWidth();
        try {
            // Portrait: option i has a title band and a value band; row 2's second value is Disabled.
            EditorHarness.tap(options, width * 0.75f, (2 * 2 + 1) * band + band / 2);
            assertFalse(EditorState.isTouchEnabled());
            assertTrue(settings.exportSettings().contains("2:1:ASSEMBLER_PROGRESS_ANIMATIONS:DISABLED\n"));

            // The "i" button of row 16, then the dialog's Next and Previous steps.
            EditorHarness.tap(options, width - QMSHEditor.dpToPx(25), 16 * 2 * band + band / 2);
            assertTrue(editor.overlayShown10);
            assertTrue(editor.infoBody.getText().toString().startsWith("Library-Reference Structure\n\nDetermines"));
            View buttons = child((View) editor.infoTitle.getParent(), 2);
            child(buttons, 3).performClick();
            assertTrue(editor.infoBody.getText().toString().startsWith("Editor Multi-Touch Interaction"));
            child(buttons, 0).performClick();
            assertTrue(editor.infoBody.getText().toString().startsWith("Library-Reference Structure"));
            assertTrue(editor.overlayShown10);

            // Export and import round-trip, and the imported values take effect.
            String changed = settings.exportSettings();
            assertTrue(settings.importSettings(defaults));
            assertTrue(EditorState.isTouchEnabled());
            assertEquals(defaults, settings.exportSettings());
            settings.importSettings(changed);
            assertFalse(EditorState.isTouchEnabled());
            assertEquals(changed, settings.exportSettings());
        } finally {
            settings.importSettings(defaults);
        }
    }

    @Test
    public void everyOptionReachesItsSetterAndItsDefaultIsTheStartState() throws Exception {
        QMSHEditor editor = EditorHarness.start();
        SettingsPanel settings = editor.settingsPanel;
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        Field notify = KERNEL.class.getDeclaredField("notifyOnFinish");
        notify.setAccessible(true);
        // What each option changes, row by row: the EditorState value, or the effect where no getter exists.
        List<Supplier<Object>> probes = Arrays.asList(
                EditorState::getSizeMode, EditorState::isShowAnimation, EditorState::isTouchEnabled,
                () -> viewer.glView.glesVersion, EditorState::getEditState, editor::getRequestedOrientation,
                EditorState::getMaxTextureSize, () -> viewer.fpsSync, () -> viewer.snapshotWidth,
                EditorState::isFullScreen, () -> get(notify), EditorState::isDrawEnabled,
                () -> (editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0,
                EditorState::getRenderMode, EditorState::getToolMode, EditorState::isPickModeDefault,
                EditorState::getScreenMode, EditorState::isPreviewVisible, EditorState::getZoomLevel,
                EditorState::isGridVisible, EditorState::isSnapEnabled);
        String[] lines = settings.exportSettings().split("\n");
        assertEquals(21, lines.length);
        for (int i = 0; i < lines.length; i++) {
            int star = Integer.parseInt(lines[i].split(":")[1]);
            Object start = probes.get(i).get();
            settings.applyOption(i, star == 0 ? 1 : 0);
            Object other = probes.get(i).get();
            settings.applyOption(i, star);
            assertNotEquals(lines[i], other, probes.get(i).get());
            // Row 5 only requests an orientation, which the start leaves unset.
            if (i != 5) assertEquals(lines[i], start, probes.get(i).get());
        }
    }

    @Test
    public void settingsInLandscapeUseOneBandPerOptionAndIgnoreDrags() {
        QMSHEditor editor = EditorHarness.start();
        SettingsPanel settings = editor.settingsPanel;
        selectTab(editor, QMSHEditor.TAB_SETTINGS);
        View options = child(settings.rootLayout, 1, 0, 0, 0);
        int band = QMSHEditor.dpToPx(40);
        try {
            EditorState.setOrientation(EditorState.OrientationMode.LANDSCAPE);
            EditorHarness.idle();
            assertEquals(21 * band, options.getHeight());
            new Drawn(options);
            int width = options.getWidth(), y = 19 * band + band / 2;
            // Row 19 (culling): the values share the right half; a drag from one to the other does nothing.
            EditorHarness.touch(options, MotionEvent.ACTION_DOWN, width * 0.625f, y);
            EditorHarness.touch(options, MotionEvent.ACTION_UP, width * 0.875f, y);
            assertTrue(EditorState.isGridVisible());
            EditorHarness.tap(options, width * 0.875f, y);
            assertFalse(EditorState.isGridVisible());
            // The "i" button ends the left half; the last option has no Next step.
            EditorHarness.tap(options, width / 2 - QMSHEditor.dpToPx(25), 20 * band + band / 2);
            assertTrue(editor.infoBody.getText().toString().startsWith("Performance Profiling"));
            View buttons = child((View) editor.infoTitle.getParent(), 2);
            assertTrue(EditorHarness.shown(child(buttons, 0)) && !EditorHarness.shown(child(buttons, 3)));
        } finally {
            settings.applyOption(19, 0);
            EditorState.setOrientation(EditorState.OrientationMode.PORTRAIT);
        }
    }

    private static Object get(Field field) {
        try { return field.get(null); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    @Test
    public void importSkipsUnknownKeysAndASecondPanelStartsFromTheDefaults() {
        QMSHEditor editor = EditorHarness.start();
        SettingsPanel settings = editor.settingsPanel;
        String defaults = settings.exportSettings();
        try {
            settings.applyOption(20, 0);
            assertTrue(settings.importSettings("0:2:NO_SUCH_OPTION:LIGHT\nshort:line\n18:1:PARALLEL_ASSEMBLY_EXECUTOR:SIMULTANEOUS\n"));
            assertEquals(1, EditorState.getZoomLevel());
            assertEquals(EditorState.SizeMode.MEDIUM, EditorState.getSizeMode());
            // The first panel stripped the '*' markers; a second panel still starts from them.
            assertEquals(defaults, new SettingsPanel(editor).exportSettings());
        } finally {
            settings.importSettings(defaults);
        }
    }

    // Rules of the reference ----------------------------------------------------------------

    @Test
    public void referenceDataFitsTheListPageColumnAndGuideRules() {
        QMSHEditor editor = EditorHarness.start();
        ReferencePanel rp = editor.referencePanel;
        selectTab(editor, QMSHEditor.TAB_REFERENCE);
        child(rp.rootLayout, 1, 0).performClick();
        child(rp.headerBar, 3).performClick();
        EditorHarness.idle();
        List<String> k = Arrays.asList(FunctionDocs.keywords);
        int n = k.size(), tail = n - 26;
        StringBuilder initials = new StringBuilder("AZ");
        for (int i = 0; i < n; i++) {
            // The list draws the name over the label, the page colours the title's end and the body's start.
            assertTrue(k.get(i), FunctionDocs.signatureLabels[i].startsWith(k.get(i)));
            assertTrue(k.get(i), FunctionDocs.descriptionRTFs[i].endsWith(k.get(i)));
            assertTrue(k.get(i), FunctionDocs.signatures[i].startsWith(k.get(i)));
            int[] spans = FunctionDocs.documentation[i];
            assertEquals(k.get(i), spans.length, 4 + spans[0] + spans[1] + spans[2] + spans[3]);
            for (int j = 4; j < spans.length; j += 2) assertTrue(k.get(i), spans[j] < spans[j + 1] && spans[j + 1] <= FunctionDocs.signatures[i].length());
            char initial = Character.toUpperCase(k.get(i).charAt(0));
            // The letter scan needs the run sorted by initial, whatever its case.
            if (i > 5 && i < tail) assertTrue(k.get(i), initial >= Character.toUpperCase(k.get(i - 1).charAt(0)));
            if (i >= 5 && i < tail && initials.indexOf("" + initial) < 0) initials.append(initial);
        }
        // The column shows exactly the initials of the run (lower-case names included).
        View column = child(((ViewGroup) rp.kernelPanel.getParent()).getChildAt(2), 0, 0, 0);
        Drawn cells = new Drawn(column);
        StringBuilder shown = new StringBuilder();
        for (String text : cells.texts) if (text.length() == 1 && Character.isUpperCase(text.charAt(0))) shown.append(text);
        char[] expected = initials.toString().toCharArray();
        Arrays.sort(expected);
        assertEquals(new String(expected), shown.toString());
        // Its tail cells jump to the 6 directives, the 12 entity types and the 8 parameter types.
        String[] blocks = {"#", "ET", "PT"};
        String[] heads = {"#PARALLEL", "INT", "I"};
        for (int b = 0; b < 3; b++) {
            EditorHarness.tap(column, 10, cells.y(blocks[b]) - 2);
            assertEquals(heads[b], k.get(rp.kernelScroll.getScrollY() / QMSHEditor.dpToPx(30)));
        }
        assertEquals(tail + 6, k.indexOf("INT"));
        assertEquals(tail + 18, k.indexOf("I"));
        // Guides: the list, the title bar and the page are parallel, and each page opens with its title.
        assertEquals(HelpTopics.titles.length, HelpTopics.headings.length);
        for (int i = 0; i < HelpTopics.titles.length; i++) {
            assertTrue(HelpTopics.titles[i], Html.fromHtml(HelpTopics.pages[i]).toString().startsWith(HelpTopics.titles[i]));
        }
        // The module-centric headings name the groups in groupOrder.
        String[] firsts = {"+", "cube", "t", "rgb", "l", "merge"}; // Booleans, Primitives, Transforms, Colours, Instancing, Utilities
        for (int g = 0; g < firsts.length; g++) {
            assertEquals(firsts[g], ReferencePanel.groupOrder[g], ReferencePanel.symbolGroupIndex[k.indexOf(firsts[g])]);
        }
    }

    @Test
    public void keyPageBuiltInDarkMatchesTheDarkSwitchAndNotesEndWithTheirColon() {
        QMSHEditor editor = EditorHarness.start();
        Spanned silver = keyText(editor.referencePanel);
        int italics = 0;
        for (StyleSpan span : silver.getSpans(0, silver.length(), StyleSpan.class)) {
            if (span.getStyle() != Typeface.ITALIC) continue;
            italics++;
            assertEquals(' ', silver.charAt(silver.getSpanStart(span) - 1));
            assertEquals(':', silver.charAt(silver.getSpanEnd(span) - 1));
        }
        assertEquals(15, italics);
        try {
            EditorState.setSizeMode(EditorState.SizeMode.SMALL);
            Spanned built = keyText(new ReferencePanel(editor)), switched = keyText(editor.referencePanel);
            // The "3D CUBE" heading colour: light on the dark page, whether built or switched in Dark.
            assertEquals(colourAt(switched, 0), colourAt(built, 0));
            assertNotEquals(colourAt(silver, 0), colourAt(built, 0));
        } finally {
            EditorState.setSizeMode(EditorState.SizeMode.MEDIUM);
        }
    }

    private static Spanned keyText(ReferencePanel rp) {
        return (Spanned) ((TextView) rp.infoScroll.getChildAt(0)).getText();
    }

    private static int colourAt(Spanned text, int index) {
        return text.getSpans(index, index + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
