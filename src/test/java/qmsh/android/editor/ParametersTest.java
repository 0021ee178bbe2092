/*
 * Drives the parameter controller under the viewer through the full editor under Robolectric. Each
 * test runs a script with six typed parameters and edits values through the number pad, the
 * keyboard panel, sliders, toggles and header buttons. It then waits for the background
 * UPDATE_MESH thread to end and reads the viewer's mesh height to see which values the re-assembly
 * used. The helpers reach rows, sliders and header parts by fixed child indices, so a layout
 * change in ParameterView moves what they tap. Tests that change a setting or the configuration
 * set it back in a finally block.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qmsh.android.editor.EditorHarness.background;
import static qmsh.android.editor.EditorHarness.dialogOk;

import android.content.res.Configuration;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Parameters: a script with parameters run through the editor, then the controller under the
 * viewer. The kernel stand-in builds a box as tall as the sum of the numeric values, so the
 * viewer's mesh height (meshExtents[13]) shows the values each re-assembly used.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    /**
     * One parameter of each type, and only n and h declare a range (n in [1 : 10], h in [0.5 :
     * 4.0]). The starting height is n 3 + h 2.5 + k 7 = 12.5.
     */
    static final String SCRIPT = "INT n(3, 1, 10);\nDBL h(2.5, 0.5, 4.0);\nBLN f = true;\nSTR s = \"abc\";\nCHR c = 'x';\nLNG k = 7;\nreturn cube.sy(h);\n";
    /**
     * Indices into the declaration, value-view and slider arrays, in the order SCRIPT declares the
     * parameters; the tests rely on the two orders matching.
     */
    static final int N = 0, H = 1, F = 2, S = 3, C = 4, K = 5;

    // ---------------------------------------------------------------- helpers

    /** Runs SCRIPT in the editor and shows the Viewer page, as a user would. */
    private static QMSHEditor start() {
        // Each call builds a fresh editor, and the run fills the parameter pane that the other
        // helpers index into.
        QMSHEditor editor = EditorHarness.start();
        EditorHarness.setScript(editor, SCRIPT);
        EditorHarness.runScript(editor);
        EditorHarness.selectTab(editor, QMSHEditor.TAB_VIEWER);
        return editor;
    }

    private static ParameterView pv(QMSHEditor editor) {
        return editor.meshPanelHolder.parameterPane;
    }

    private static double height(QMSHEditor editor) {
        return editor.meshPanelHolder.geometryView.meshExtents[13];
    }

    private static Declaration decl(QMSHEditor editor, int i) {
        return pv(editor).paramGroup.declarations[i];
    }

    private static String value(QMSHEditor editor, int i) {
        return pv(editor).valueViews[i].getText().toString();
    }

    /** Children of a parameter row: 0 type, 1 name, 2 value, 3 info, 4 modified bar. */
    private static View row(QMSHEditor editor, int i, int child) {
        // The value view's parent is the row, so the row's other children are reached by index
        // from it.
        return ((ViewGroup) pv(editor).valueViews[i].getParent()).getChildAt(child);
    }

    /** Children of a slider row: 0 min button, 1 slider, 2 max button, 3 modified bar. */
    private static View sliderRow(QMSHEditor editor, int i, int child) {
        return ((ViewGroup) pv(editor).seekBars[i].getParent()).getChildAt(child);
    }

    /** Header body: 0 title, 1 assemble switch, 2 "Multi-Edit", 3 reset arrow, 4 Immediate/Assemble. */
    private static View header(QMSHEditor editor, int child) {
        return ((ViewGroup) pv(editor).contentLayout.getChildAt(0)).getChildAt(child);
    }

    private static boolean updateThreadAlive() {
        // Checks every live thread by name, so a re-assembly counts as running while any thread
        // named UPDATE_MESH is alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("UPDATE_MESH") && t.isAlive()) return true;
        return false;
    }

    /** Waits until a re-assembly (if one started) has ended and its result reached the viewer. */
    private static void awaitRebuild(QMSHEditor editor) {
        // Polls until the pane no longer reports isAborting and no UPDATE_MESH thread is alive. If
        // no re-assembly started, both conditions already hold.
        EditorHarness.await(() -> !pv(editor).isAborting() && !updateThreadAlive());
    }

    private static void click(QMSHEditor editor, View view) {
        view.performClick();
        awaitRebuild(editor);
    }

    /** Types on the number pad's keys; their hit areas exist only after a draw pass. */
    private static void type(QMSHEditor editor, String keys) {
        View keypad = editor.numberPad.getChildAt(0);
        // The draw pass runs before any tap, so the key hit areas exist when the taps land.
        new EditorHarness.Drawn(keypad);
        String map = "7894561230.-";
        // Large text adds 8 dp to each key's width and height.
        int large = KeyboardLayout.largeText ? 8 : 0;
        int kw = QMSHEditor.dpToPx(48 + large), kh = QMSHEditor.dpToPx(36 + large), m = QMSHEditor.dpToPx(6);
        for (char ch : keys.toCharArray()) {
            // Keys sit in a grid of three columns, read row by row from map. For example, '0' is
            // at index 10, which gives row 3 and column 1.
            int i = map.indexOf(ch), row = i / 3, col = i % 3;
            // Taps each key's centre. Columns are kw wide with 2 px between them, rows are kh tall
            // with no gap, and the grid is inset by m plus one pixel. For '0' the x is (kw + 2) +
            // m + 1 + kw / 2.
            EditorHarness.tap(keypad, (kw + 2) * col + m + 1 + kw / 2, kh * row + m + 1 + kh / 2);
        }
    }

    private static void padText(QMSHEditor editor, String text) {
        Editable e = (Editable) editor.numberPad.displayText.getText();
        // Replaces the pad's whole entry in one step, so text the keys cannot produce, such as a
        // space or a long run of digits, can still be submitted.
        e.replace(0, e.length(), text);
    }

    private static void padDone(QMSHEditor editor) {
        // Child 1 of the pad's top row submits the entry.
        editor.numberPad.topRow.getChildAt(1).performClick();
    }

    /**
     * Checks the number pad path: a valid entry closes the pad and re-assembles, an out-of-range
     * entry is refused with a toast, and a malformed entry leaves the pad open.
     */
    @Test
    public void numberPadEditReassemblesAndReportsErrors() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        // The pane's texts list each row's type, name and value, then a summary line whose type
        // order differs from the declaration order.
        assertTrue(EditorHarness.texts(pv).contains("INT|n|3|DBL|h|2.5|BLN|f|true|STR|s|abc|CHR|c|x|LNG|k|7|"
                + "1 INT, 1 DBL, 1 LNG, 1 BLN, 1 CHR, 1 STR|"));
        assertNotNull(pv.seekBars[N]);
        assertNotNull(pv.seekBars[H]);
        // k is a LNG without a range, so it gets no slider.
        assertNull(pv.seekBars[K]);
        assertEquals(12.5, height(editor), 1e-9);

        pv.valueViews[N].performClick();
        assertTrue(NumberPadView.isActive() && EditorHarness.shown(editor.numberPad));
        assertEquals("3", editor.numberPad.displayText.getText().toString());
        // Top-row child 2 clears the entry, so typing 8 afterwards gives 8 rather than 38.
        editor.numberPad.topRow.getChildAt(2).performClick();
        type(editor, "8");
        padDone(editor);
        assertFalse(NumberPadView.isActive());
        awaitRebuild(editor);
        assertEquals("8", value(editor, N));
        // Slider progress runs from 0 at the minimum to 10000 at the maximum. Here (8 − 1) / (10 −
        // 1) × 10000 = 7777.7, and the expected 7777 drops the fraction.
        assertEquals(7777, pv.seekBars[N].getProgress());
        assertEquals(8 + 2.5 + 7, height(editor), 1e-9);

        // out of range: the value stays and nothing is re-assembled
        pv.valueViews[N].performClick();
        // Without a clear, the key appends to the shown "8", so the entry becomes 81, which is
        // above the maximum of 10.
        type(editor, "1");
        padDone(editor);
        assertEquals("Error - specified value (81) is outside parameter's valid range: → should be between [ 1 : 10 ]",
                ShadowToast.getTextOfLatestToast());
        assertEquals(8, decl(editor, N).value);
        // No re-assembly started, so the pane is not in its aborting state.
        assertFalse(pv.isAborting());

        // malformed: the pad stays open with the entry
        pv.valueViews[H].performClick();
        // Appending "." to "2.5" gives "2.5.", which is not a decimal number.
        type(editor, ".");
        padDone(editor);
        assertEquals("Error - decimal number expected.", ShadowToast.getTextOfLatestToast());
        assertTrue(NumberPadView.isActive());
        assertEquals(2.5, decl(editor, H).value);
        // Top-row child 3 closes the pad without submitting.
        editor.numberPad.topRow.getChildAt(3).performClick();
        assertFalse(NumberPadView.isActive());
    }

    /**
     * Covers the editors other than the pad: a BLN flips on a tap, STR and CHR values go through
     * the keyboard panel, a slider re-assembles on release, and the end buttons jump to the
     * bounds.
     */
    @Test
    public void toggleTextSliderAndEndButtonsReassemble() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;

        ShadedMesh before = viewer.currentMesh;
        // The height does not depend on f, so the new mesh object is what shows that a re-assembly
        // ran.
        click(editor, pv.valueViews[F]);
        assertEquals("false", value(editor, F));
        assertEquals(false, decl(editor, F).value);
        assertNotSame(before, viewer.currentMesh);

        // STR and CHR: the keyboard panel's editor (buttons: 4 DONE, 5 backspace)
        KeyboardPanel kp = editor.keyboardPanel;
        pv.valueViews[S].performClick();
        assertEquals("abc", kp.textField.getText().toString());
        // Two backspaces turn "abc" into "a".
        kp.buttonRow.getChildAt(5).performClick();
        kp.buttonRow.getChildAt(5).performClick();
        before = viewer.currentMesh;
        click(editor, kp.buttonRow.getChildAt(4));
        assertEquals("a", decl(editor, S).value);
        assertEquals("a", value(editor, S));
        assertNotSame(before, viewer.currentMesh);

        pv.valueViews[C].performClick();
        Editable field = (Editable) kp.textField.getText();
        // The field holds two characters, and the CHR takes only the first one, 'y'.
        field.replace(0, field.length(), "yz");
        click(editor, kp.buttonRow.getChildAt(4));
        assertEquals('y', decl(editor, C).value);
        assertEquals("y", value(editor, C));

        // a drag on h's slider re-assembles on release
        SeekBar bar = pv.seekBars[H];
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Progress 10000 is h's maximum of 4.0. Outside Multi-Edit, the change alone starts no
        // re-assembly, so the pane is not aborting yet.
        drag.onProgressChanged(bar, 10000, true);
        assertFalse(pv.isAborting());
        drag.onStopTrackingTouch(bar);
        awaitRebuild(editor);
        assertEquals("4", value(editor, H));
        // After the release, the height is n 3 + h 4 + k 7 = 14.
        assertEquals(3 + 4 + 7, height(editor), 1e-9);

        // the end buttons jump to min and max
        click(editor, sliderRow(editor, N, 0));
        assertEquals("1", value(editor, N));
        assertEquals(0, pv.seekBars[N].getProgress());
        assertEquals(1 + 4 + 7, height(editor), 1e-9);
        click(editor, sliderRow(editor, N, 2));
        assertEquals(10000, pv.seekBars[N].getProgress());
        assertEquals(10 + 4 + 7, height(editor), 1e-9);
    }

    /**
     * Assemble mode holds edits until the block is tapped, and Multi-Edit makes a drag re-assemble
     * while the thumb is still moving.
     */
    @Test
    public void deferredAssembleAndMultiEdit() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        ShadedMesh before = editor.meshPanelHolder.geometryView.currentMesh;

        // the "Multi-Edit" label switches to deferred Assemble mode: edits wait for the block tap
        header(editor, 2).performClick();
        // Header child 4 now reads Assemble in place of Immediate.
        assertTrue(EditorHarness.texts((ViewGroup) header(editor, 4)).contains("Assemble"));
        click(editor, sliderRow(editor, H, 2));
        click(editor, pv.valueViews[F]);
        assertEquals(4.0, decl(editor, H).value);
        // The declarations changed, yet the viewer keeps the same mesh object, so nothing was
        // re-assembled.
        assertSame(before, editor.meshPanelHolder.geometryView.currentMesh);
        click(editor, header(editor, 4));
        // A single tap on the block assembles both pending edits: 3 + 4 + 7 = 14.
        assertEquals(3 + 4 + 7, height(editor), 1e-9);

        // back to Immediate, then the block turns Multi-Edit on: a drag re-assembles while moving
        header(editor, 2).performClick();
        // The second label tap returns to Immediate. The block tap then turns Multi-Edit on, and
        // the label is hidden afterwards.
        header(editor, 4).performClick();
        assertFalse(EditorHarness.shown(header(editor, 2)));
        SeekBar bar = pv.seekBars[N];
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10000, true);
        awaitRebuild(editor);
        // There was no stop-tracking call, so the progress change alone caused the re-assembly: n
        // at 10 gives 10 + 4 + 7 = 21.
        assertEquals(10 + 4 + 7, height(editor), 1e-9);
    }

    /**
     * Checks resets behind a confirmation dialog, first for a marked row only and then for all
     * rows.
     */
    @Test
    public void resetSelectedThenAllAfterConfirm() {
        QMSHEditor editor = start();
        click(editor, sliderRow(editor, N, 2));
        click(editor, sliderRow(editor, H, 2));
        assertEquals(10 + 4 + 7, height(editor), 1e-9);

        // a name tap marks the row; the reset arrow then resets only marked rows, after OK
        row(editor, N, 1).performClick();
        // The name tap sets the declaration's modified flag, and the reset arrow acts on rows with
        // that flag.
        assertTrue(decl(editor, N).modified);
        header(editor, 3).performClick();
        assertEquals("Reset Selected Parameters", editor.infoTitle.getText().toString());
        // The dialog only asks; no value changes before OK.
        assertEquals(4.0, decl(editor, H).value);
        dialogOk(editor);
        awaitRebuild(editor);
        assertEquals("3", value(editor, N));
        assertEquals("4", value(editor, H));
        // Only n went back to 3, while h kept 4, so the height is 3 + 4 + 7 = 14.
        assertEquals(3 + 4 + 7, height(editor), 1e-9);

        row(editor, N, 1).performClick();
        header(editor, 3).performClick();
        // After the second name tap, the reset arrow offers to reset every parameter.
        assertEquals("Reset All Parameters", editor.infoTitle.getText().toString());
        dialogOk(editor);
        awaitRebuild(editor);
        assertEquals("2.5", value(editor, H));
        // Every value is back to its script value: 3 + 2.5 + 7 = 12.5.
        assertEquals(12.5, height(editor), 1e-9);
    }

    /**
     * Holds a re-assembly open in the middle of its run, taps ABORT, then lets it go on. The
     * viewer keeps its old mesh and the request flag is cleared afterwards.
     */
    @Test
    public void abortDuringReassemblyShowsNoNewMeshAndClearsTheFlag() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        // The STR value holds the re-assembly inside toDeclaration until ABORT has been tapped.
        final CountDownLatch gate = new CountDownLatch(1);
        // toString blocks only on the UPDATE_MESH thread, so reads of the value on the UI thread
        // return at once. The 30-second limit bounds the wait.
        decl(editor, S).value = new Object() {
            @Override public String toString() {
                if (Thread.currentThread().getName().equals("UPDATE_MESH")) {
                    try { gate.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
                return "abc";
            }
        };
        ShadedMesh before = viewer.currentMesh;
        pv.valueViews[F].performClick();
        // The F toggle starts a re-assembly that now waits on the gate, so the pane is in its
        // aborting state and ABORT is shown.
        assertTrue(pv.isAborting());
        View abort = EditorHarness.find(pv, "ABORT");
        assertTrue(EditorHarness.shown(abort));
        abort.performClick();
        assertTrue(editor.abortRequested);
        // The gate opens only after abortRequested is set, so the request is already in place when
        // the held run continues.
        gate.countDown();
        awaitRebuild(editor);
        assertSame(before, viewer.currentMesh);
        assertFalse(editor.abortRequested);
        // ABORT's own visibility stays VISIBLE while EditorHarness.shown reports it hidden, so
        // something other than this view's visibility hides it.
        assertEquals(View.VISIBLE, abort.getVisibility());
        assertFalse(EditorHarness.shown(abort));

        // the next change re-assembles again
        click(editor, sliderRow(editor, N, 2));
        // The earlier abort does not block later changes: n at 10 gives 10 + 2.5 + 7 = 19.5.
        assertNotSame(before, viewer.currentMesh);
        assertEquals(10 + 2.5 + 7, height(editor), 1e-9);
    }

    /**
     * Opens the info and type dialogs from a row, then collapses the pane and opens it again.
     */
    @Test
    public void infoDialogTypeInfoAndOpenParameters() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        // Row child 3 opens the info dialog, whose body quotes the declaration's source line.
        row(editor, N, 3).performClick();
        assertEquals("Parameter-Info", editor.infoTitle.getText().toString());
        String info = editor.infoBody.getText().toString();
        assertTrue(info, info.contains("Symbolic-Name: n") && info.contains("Minimum-Value: 1") && info.contains("Maximum-Value: 10")
                && info.contains("Source-Definition:\n→ INT n(3, 1, 10);"));
        assertTrue(editor.overlayShown10);
        // Row child 0 opens a dialog titled with the parameter's type.
        row(editor, H, 0).performClick();
        assertEquals("DBL", editor.infoTitle.getText().toString());

        // collapse with the expand toggle; the title opens the parameters again
        editor.closeOverlay();
        // contentLayout child 1 is the expand toggle, and the pane's child 1 is the part it hides.
        pv.contentLayout.getChildAt(1).performClick();
        assertFalse(EditorHarness.shown(pv.getChildAt(1)));
        header(editor, 0).performClick();
        assertTrue(EditorHarness.shown(pv.getChildAt(1)));
        // Once reopened, the pane is 40 dp taller than its collapsed height.
        assertEquals(pv.collapsedHeight + QMSHEditor.dpToPx(40), pv.getLayoutParams().height);
    }

    /**
     * Option 11 decides whether a re-run keeps values the user set. At 0 the user's n of 10
     * survives the run; at 1 the script's 3 returns.
     */
    @Test
    public void parameterSynchronisationKeepsUserValuesOnlyWhenEnabled() {
        QMSHEditor editor = start();
        try {
            editor.settingsPanel.applyOption(11, 0);
            click(editor, sliderRow(editor, N, 2));
            EditorHarness.runScript(editor);
            assertEquals("10", value(editor, N));
            assertEquals(10 + 2.5 + 7, height(editor), 1e-9);

            editor.settingsPanel.applyOption(11, 1);
            click(editor, sliderRow(editor, N, 0));
            EditorHarness.runScript(editor);
            assertEquals("3", value(editor, N));
            assertEquals(12.5, height(editor), 1e-9);
        } finally {
            editor.settingsPanel.applyOption(11, 0);
        }
    }

    @Test
    public void synchronisationDropsAValueTheNewRangeRefuses() {
        QMSHEditor editor = EditorHarness.start();
        // Here n's range is [1 : 8], so an entry of 7 is accepted.
        EditorHarness.setScript(editor, "INT shelves(3,1,8);\nreturn cube.sy(shelves);\n");
        EditorHarness.runScript(editor);
        EditorHarness.selectTab(editor, QMSHEditor.TAB_VIEWER);
        pv(editor).valueViews[0].performClick();
        // padText bypasses the keys and fills the entry directly.
        padText(editor, "7");
        padDone(editor);
        awaitRebuild(editor);
        // the new range [1 : 5] refuses 7: the script's value stands
        EditorHarness.setScript(editor, "INT shelves(3,1,5);\nreturn cube.sy(shelves);\n");
        EditorHarness.runScript(editor);
        assertEquals("3", value(editor, 0));
        // n is the only numeric parameter, so a value of 3 gives a height of 3.
        assertEquals(3, height(editor), 1e-9);
    }

    /**
     * Themes 0 and 2 colour the pane, its rows and the pad. Landscape shows the side strip, whose
     * right zone moves the pane.
     */
    @Test
    public void themeAndOrientationReachTheControllerAndThePad() {
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);
        Configuration config = new Configuration(editor.getResources().getConfiguration());
        try {
            editor.settingsPanel.applyOption(0, 0);
            assertEquals(0xFF202020, background(pv.contentLayout));
            assertEquals(0xFF484848, background((View) pv.valueViews[N].getParent()));
            // The pad's colours come from KeyboardLayout's per-theme tables at the same index as
            // the chosen theme.
            assertEquals(KeyboardLayout.themeBackgroundColors[0], background(editor.numberPad));
            assertEquals(KeyboardLayout.themeRowColors[0], background(editor.numberPad.topRow));
            editor.settingsPanel.applyOption(0, 2);
            assertEquals(0xFFC0C0C0, background(pv.contentLayout));
            assertEquals(0xFFF8F8F8, background((View) pv.valueViews[N].getParent()));
            assertEquals(KeyboardLayout.themeBackgroundColors[2], background(editor.numberPad));

            // landscape shows the side strip; its right zone switches to the DETAIL side panel
            config.orientation = Configuration.ORIENTATION_LANDSCAPE;
            editor.onConfigurationChanged(config);
            assertTrue(EditorHarness.shown(pv.paramsSurface));
            // A tap one pixel inside the strip's right edge hits the right zone. The pane then
            // moves to panelLeftMargin, and the mesh area takes the same width.
            EditorHarness.tap(pv.paramsSurface, pv.paramsSurface.getWidth() - 1, 1);
            assertEquals(pv.panelLeftMargin, ((RelativeLayout.LayoutParams) pv.getLayoutParams()).leftMargin);
            assertEquals(pv.panelLeftMargin, editor.meshPanelHolder.meshLayoutParams.width);
        } finally {
            // Restores theme 1 and portrait. The checks after the finally block confirm the strip
            // is gone and the margin is back to 0.
            editor.settingsPanel.applyOption(0, 1);
            config.orientation = Configuration.ORIENTATION_PORTRAIT;
            editor.onConfigurationChanged(config);
        }
        assertFalse(EditorHarness.shown(pv.paramsSurface));
        assertEquals(0, ((RelativeLayout.LayoutParams) pv.getLayoutParams()).leftMargin);
    }

    // ---------------------------------------------------------------- rules of the pad path

    @Test
    public void padSubmitRulesPerTypeAndRange() {
        // Checks submit rules per type: a blank entry is undefined, a decimal is not a long, a LNG
        // without a range takes 3000000000 while an INT does not, and bounds are inclusive.
        QMSHEditor editor = start();
        ParameterView pv = pv(editor);

        pv.valueViews[K].performClick();
        // A single space counts as no value.
        padText(editor, " ");
        padDone(editor);
        assertEquals("Error - attempting to set undefined value.", ShadowToast.getTextOfLatestToast());
        // A refused entry leaves the pad open, so the next entry goes in without a new click on
        // the value.
        padText(editor, "1.5");
        padDone(editor);
        assertEquals("Error - long integer number expected.", ShadowToast.getTextOfLatestToast());
        // a LNG without range takes any long
        padText(editor, "3000000000");
        padDone(editor);
        awaitRebuild(editor);
        assertEquals(3000000000L, decl(editor, K).value);

        pv.valueViews[N].performClick();
        // 3000000000 exceeds the int maximum of 2147483647, so the INT reports a type error rather
        // than a range error.
        padText(editor, "3000000000");
        padDone(editor);
        assertEquals("Error - integer number expected.", ShadowToast.getTextOfLatestToast());
        // bounds are inclusive
        padText(editor, "10");
        padDone(editor);
        awaitRebuild(editor);
        assertEquals(10, decl(editor, N).value);

        pv.valueViews[H].performClick();
        padText(editor, "0.5");
        padDone(editor);
        awaitRebuild(editor);
        assertEquals(0.5, decl(editor, H).value);
        // 0.5 is h's minimum, so the slider sits at 0.
        assertEquals(0, pv.seekBars[H].getProgress());
    }
}
