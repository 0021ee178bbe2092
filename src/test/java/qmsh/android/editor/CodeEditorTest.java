/*
 * Exercises the code editor end to end inside a Robolectric-built QMSHEditor activity. Taps, key
 * presses and two-finger gestures go in through the views or the activity, and the checks read
 * back text, caret offsets, token codes, paint sizes and background colours. The helpers turn a
 * line and column, or a key label, into screen coordinates so each input hits the same view a user
 * would. EditorState settings are static, so each job that changes one puts it back in a finally
 * block. The later jobs check GapBuffer, CodeView's line index, session text and the console
 * directly, with no gestures.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

import qmsh.android.editor.EditorHarness.Drawn;

/** Typing, selection, hardware keys, zoom and theme/orientation: the code editor and its keyboards, driven through the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CodeEditorTest.MonospacePaint.class)
public class CodeEditorTest {

    /**
     * Robolectric's legacy Paint has no font metrics (CodeView's line height comes out -1, so a tap
     * finds no line); this one measures a monospace font 0.6 em wide and 1.3 em tall.
     */
    @Implements(Paint.class)
    public static class MonospacePaint extends ShadowPaint {
        /**
         * The Paint whose metrics are faked; its text size drives every figure below.
         */
        @RealObject Paint paint;
        /**
         * Fills the metrics as fractions of the text size: at size 10, top is -10, ascent -9,
         * descent 2.5 and bottom 3.
         */
        @Implementation protected float getFontMetrics(Paint.FontMetrics m) {
            final float size = paint.getTextSize();
            if (m != null) { m.top = -size; m.ascent = -0.9f * size; m.descent = 0.25f * size; m.bottom = 0.3f * size; m.leading = 0; }
            // The returned spacing, 1.3 times the size, equals bottom minus top (0.3 + 1.0), so
            // line height and metrics agree.
            return 1.3f * size;
        }
        /**
         * Every character gets the same advance, so column maths is exact: at size 20, "abc"
         * measures 0.6 × 20 × 3 = 36.
         */
        @Implementation @Override protected float measureText(String text) { return 0.6f * paint.getTextSize() * text.length(); }
    }

    // ---- helpers ------------------------------------------------------------------------

    /** Taps the built-in keyboard's key whose label reads the given character. */
    private static void key(KeyboardLayout keyboard, char label) {
        // The key board is the first child inside the keyboard's first child, and Drawn records
        // the labels it draws along with their positions.
        View board = ((ViewGroup) keyboard.getChildAt(0)).getChildAt(0);
        Drawn drawn = new Drawn(board);
        // The same index links texts to at, which holds the draw position for that key; a missing
        // label fails at once instead of tapping nowhere.
        int i = drawn.texts.indexOf(String.valueOf(label));
        if (i < 0) throw new AssertionError("no key " + label);
        EditorHarness.tap(board, drawn.at.get(i)[0], drawn.at.get(i)[1] - 2);
    }

    /** Clicks the shown view whose text is the given one (dialog buttons; unlike EditorHarness.click, hidden ones don't count). */
    private static boolean click(View root, String text) {
        // findShown skips hidden views, so a dialog button only counts while it is on screen;
        // false means no visible view had that text or no click listener ran.
        View v = EditorHarness.findShown(root, text);
        return v != null && v.performClick();
    }

    /** Taps the text at line and column (the caret goes before that column). */
    private static void tapText(CodeEditorPanel code, int line, int column) {
        CodeView v = code.editText;
        EditorHarness.tap(v, v.offsetX + column * v.charWidth, v.offsetY + line * v.lineHeight + v.lineHeight / 2f);
    }

    /** Presses keys on a hardware keyboard: down and up through the activity to the focused view. */
    private static void press(QMSHEditor ed, int meta, int... codes) {
        // Each code is sent as its own down and up pair through the activity, so it reaches
        // whichever view holds focus, as a hardware key would.
        for (int code : codes) {
            // The arguments are down time, event time, action, key code, repeat 0, meta state,
            // device id 1 and scan code 0; the meta state carries shift, caps lock or control.
            ed.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta, 1, 0));
            ed.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta, 1, 0));
        }
        // Runs posted work so the edits and redraws queued by the key handlers finish before the
        // caller checks.
        EditorHarness.idle();
    }

    /**
     * Sets both the general and the left control bits, as a left Control key reports them.
     */
    private static final int CTRL = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;

    /** Two fingers go down at the first pair of points, move to the second pair and lift. */
    private static void twoFingers(View view, float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy) {
        EditorHarness.touch(view, MotionEvent.ACTION_DOWN, ax, ay);
        // Pointer index 1 is shifted into the action, so the second finger joins at (bx, by) while
        // the first stays down.
        EditorHarness.touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ax, ay, bx, by);
        // A single move carries both pointers, so the span changes in one step: going from
        // (180,20)/(220,20) to (160,20)/(240,20) widens the gap from 40 to 80, a factor of 2.
        EditorHarness.touch(view, MotionEvent.ACTION_MOVE, cx, cy, dx, dy);
        // The second finger lifts first, then the first, which ends the gesture.
        EditorHarness.touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, dx, dy);
        EditorHarness.touch(view, MotionEvent.ACTION_UP, cx, cy);
    }

    /** The built-in keyboard's key bar: 0 tab, 1 newline, 2 shift, 3 selection tools, 5 backspace, 6 close. */
    private static View bar(int index) { return KeyboardLayout.instance.keyRows.getChildAt(index); }

    // ---- jobs ---------------------------------------------------------------------------

    @Test
    public void typingCaretAndHighlighting() {
        QMSHEditor ed = EditorHarness.start();
        CodeEditorPanel code = ed.codeEditor;
        EditorHarness.setScript(ed, "ab\ncd");
        EditorHarness.idle();
        tapText(code, 0, 1);
        assertTrue(KeyboardLayout.isKeyboardShown());
        assertTrue(code.bottomHandle.getLayoutParams().height > 0);
        assertEquals(1, code.cursorPosition);
        // Starting from offset 1 in "ab\ncd": q gives "aqb", shift then W gives "aqWb", the second
        // shift turns it off, tab adds two spaces and newline splits the line; x is typed and
        // backspace removes it.
        key(ed.keyboard, 'q');
        bar(2).performClick();                       // shift
        key(ed.keyboard, 'W');
        bar(2).performClick();
        bar(0).performClick();                       // tab: two spaces
        bar(1).performClick();                       // newline
        key(ed.keyboard, 'x');
        bar(5).performClick();                       // backspace
        // The caret ends at offset 6, the start of line "b" after "aqW  \n".
        assertEquals("aqW  \nb\ncd", code.editText.getText());
        ViewGroup header = code.headerLayout;
        header.getChildAt(3).performClick();         // caret down
        header.getChildAt(1).performClick();         // caret right
        assertEquals(9, code.cursorPosition);
        header.getChildAt(0).performClick();         // caret left
        header.getChildAt(2).performClick();         // caret up
        assertEquals(6, code.cursorPosition);
        // Closing the keyboard also collapses the bottom handle to zero height.
        bar(6).performClick();                       // close
        assertFalse(EditorHarness.shown(ed.keyboard));
        assertEquals(0, code.bottomHandle.getLayoutParams().height);

        // Syntax highlighting (the Editor Syntax-Highlighting setting) colours by token code.
        EditorHarness.setScript(ed, "return 1;");
        try {
            // Token codes are indexed by character: offset 0 starts "return" and offset 7 is the
            // digit 1.
            assertEquals(CodeView.TOKEN_RETURN, code.editText.styledText.codes[0]);
            assertEquals(CodeView.TOKEN_NUMBER, code.editText.styledText.codes[7]);
            // With the setting off, all nine characters fall under the default token and the text
            // is unchanged; the finally block turns it back on even if a check fails.
            EditorState.setShowAnimation(false);
            assertEquals(9, code.editText.styledText.counts[CodeView.TOKEN_DEFAULT]);
            assertEquals("return 1;", code.editText.getText());
        } finally {
            EditorState.setShowAnimation(true);
        }
        // Turning the setting back on restores the keyword token.
        assertEquals(CodeView.TOKEN_RETURN, code.editText.styledText.codes[0]);
        tapText(code, 0, 9);
        key(ed.keyboard, '/');
        key(ed.keyboard, '*');
        code.headerLayout.getChildAt(8).performClick();            // re-highlight: "/*" ends the text
        assertEquals(CodeView.TOKEN_COMMENT, code.editText.styledText.codes[10]);
        // The text is "\\" 1. The escaped backslash does not escape the closing quote, so the
        // string ends at offset 3 and offset 5 is a number.
        EditorHarness.setScript(ed, "\"\\\\\" 1");                  // "\\" 1 : the string ends at its quote
        assertEquals(CodeView.TOKEN_NUMBER, code.editText.styledText.codes[5]);
    }

    @Test
    public void selectionAndClipboardThroughTheSelectionPanel() {
        QMSHEditor ed = EditorHarness.start();
        CodeEditorPanel code = ed.codeEditor;
        EditorHarness.setScript(ed, "one two");
        EditorHarness.idle();
        // Puts the caret at offset 0, before "one".
        tapText(code, 0, 0);
        // Bar child 3 turns on selecting and shows the selection buttons and the clipboard row
        // inside the keyboard.
        bar(3).performClick();                                   // selection tools
        assertTrue(code.selecting);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ed.keyboard.getChildAt(1)).getChildAt(0);
        ViewGroup clipboard = (ViewGroup) ed.keyboard.getChildAt(2);
        assertTrue(EditorHarness.shown(buttons) && EditorHarness.shown(clipboard));
        // Three moves right extend the selection end from 0 to 3, covering "one".
        for (int i = 0; i < 3; i++) code.headerLayout.getChildAt(1).performClick();   // move the end right
        buttons.getChildAt(6).performClick();                    // COPY
        // The clipboard row shows the copied text in quotes.
        assertEquals("\"one\"", ((TextView) clipboard.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();                    // ALL
        // With everything selected, PASTE raises a confirmation overlay first and leaves the text
        // alone until Replace is clicked.
        buttons.getChildAt(8).performClick();                    // PASTE over the selection asks first
        assertTrue(ed.overlayShown10);
        assertEquals("Confirm Selection Replace", ed.infoTitle.getText().toString());
        assertEquals("one two", code.editText.getText());
        assertTrue(click(ed.contentRoot, "Replace"));
        // Replacing all of "one two" with the clipboard leaves just "one".
        assertEquals("one", code.editText.getText());
        for (int i = 0; i < 3; i++) code.headerLayout.getChildAt(0).performClick();   // move the end left
        // CUT removes "one" without a dialog, unlike PASTE over a selection or delete.
        buttons.getChildAt(4).performClick();                    // CUT (no confirmation)
        assertEquals("", code.editText.getText());
        // With nothing selected, PASTE inserts the clipboard text straight away.
        buttons.getChildAt(8).performClick();                    // PASTE into an empty selection
        assertEquals("one", code.editText.getText());
        buttons.getChildAt(0).performClick();
        // Backspace on a selection asks first: Cancel keeps the text and Delete removes it.
        bar(5).performClick();                                   // delete selection asks first
        assertTrue(click(ed.contentRoot, "Cancel"));
        assertEquals("one", code.editText.getText());
        bar(5).performClick();
        assertTrue(click(ed.contentRoot, "Delete"));
        assertEquals("", code.editText.getText());
        // Clearing the clipboard also asks first; once it is cleared, PASTE adds nothing and the
        // clear button is hidden.
        clipboard.getChildAt(2).performClick();                  // clear clipboard asks first
        assertEquals("Confirm Clipboard Clear", ed.infoTitle.getText().toString());
        assertTrue(click(ed.contentRoot, "Clear"));
        buttons.getChildAt(8).performClick();
        assertEquals("", code.editText.getText());
        assertFalse(EditorHarness.shown(clipboard.getChildAt(2)));
    }

    @Test
    public void hardwareKeysImeAndShortcuts() {
        // The window gets the input focus as on a device, so IME key events are delivered.
        QMSHEditor ed = Robolectric.buildActivity(QMSHEditor.class).setup().windowFocusChanged(true).get();
        CodeEditorPanel code = ed.codeEditor;
        // Tool mode 1 hands input to the system IME; the finally block resets both settings to 0.
        EditorState.setToolMode(1);                              // Virtual keyboard IME: the system's
        try {
            EditorHarness.setScript(ed, "");
            EditorHarness.idle();
            // A tap now shows the system soft input and switches the activity to full screen.
            tapText(code, 0, 0);
            assertTrue(shadowOf((InputMethodManager) ed.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
            assertTrue(ed.fullScreen);                           // the tab bar makes room for the IME
            // Text arrives through the view's own InputConnection: "z" and ";" are committed, then
            // the character before the caret is deleted, leaving "z".
            InputConnection ic = code.editText.onCreateInputConnection(new EditorInfo());
            ic.commitText("z", 1);
            ic.commitText(";", 1);
            EditorHarness.idle();
            ic.deleteSurroundingText(1, 0);
            EditorHarness.idle();
            assertEquals("z", code.editText.getText());
            // Back leaves full screen.
            ed.onBackPressed();
            assertFalse(ed.fullScreen);

            EditorState.setToolMode(0);
            // Edit state 1 with tool mode 0 means a physical keyboard, so the view takes focus but
            // the built-in keyboard stays hidden.
            EditorState.setEditState(1);                         // Input keyboard: physical
            tapText(code, 0, 1);
            assertTrue(code.editText.hasFocus());
            assertFalse(KeyboardLayout.isKeyboardShown());
            // From "z" with the caret at 1, h, i and x are typed and DEL removes x, giving "zhi";
            // with shift held, A and 1 become "A!".
            press(ed, 0, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_DEL);
            press(ed, KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_1);
            assertEquals("zhiA!", code.editText.getText());
            // Shift turns 2 into '@' and leaves space as a space; caps lock alone leaves the digit
            // 3 as typed.
            press(ed, KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_SPACE);
            press(ed, KeyEvent.META_CAPS_LOCK_ON, KeyEvent.KEYCODE_3);
            assertEquals("zhiA!@ 3", code.editText.getText());
            // Three deletes go back to "zhiA!", then a space and 2 give "zhiA! 2", whose offset 6
            // is the digit.
            press(ed, 0, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
            press(ed, 0, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_2);
            // Typed characters are not re-coloured as they arrive, so the digit stays default
            // until Ctrl+R reloads.
            assertEquals(CodeView.TOKEN_DEFAULT, code.editText.styledText.codes[6]);
            press(ed, CTRL, KeyEvent.KEYCODE_R);                 // reload re-highlights the typed text
            assertEquals(CodeView.TOKEN_NUMBER, code.editText.styledText.codes[6]);

            // Each Ctrl+= step adds 2 to the line-number size (16, 18, 20); Ctrl+- takes one step
            // back and Ctrl+0 returns to 16.
            press(ed, CTRL, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_EQUALS);
            assertEquals(20f, code.editText.lineNumberPaint.getTextSize(), 0f);
            press(ed, CTRL, KeyEvent.KEYCODE_MINUS);
            assertEquals(18f, code.editText.lineNumberPaint.getTextSize(), 0f);
            press(ed, CTRL, KeyEvent.KEYCODE_0);
            assertEquals(16f, code.editText.lineNumberPaint.getTextSize(), 0f);
            // Ctrl+A selects all and Ctrl+C copies it into selectedText; Ctrl+X then empties the
            // text, and two Ctrl+V presses paste it twice.
            press(ed, CTRL, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_C);
            assertEquals("zhiA! 2", code.selectedText);
            press(ed, CTRL, KeyEvent.KEYCODE_X);
            assertEquals("", code.editText.getText());
            press(ed, CTRL, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_V);
            assertEquals("zhiA! 2zhiA! 2", code.editText.getText());

            // Ctrl+N adds one script and loads its starter text into the editor.
            final int scripts = ed.scriptManager.scripts.size();
            press(ed, CTRL, KeyEvent.KEYCODE_N);
            assertEquals(scripts + 1, ed.scriptManager.scripts.size());
            assertEquals("// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n", code.editText.getText());
            // Ctrl+S writes the active script to the file named by its summary and reports the
            // absolute path on console channel 4.
            press(ed, CTRL, KeyEvent.KEYCODE_S);
            final File saved = new File(ed.scriptManager.activeScript.summary);
            assertTrue(saved.isFile() && EditorHarness.channel(ed, 4).contains("SAVED : " + saved.getAbsolutePath()));
            // Ctrl+P starts an assembly that finishes asynchronously, so the test waits for
            // channel 1 to report completion.
            press(ed, CTRL, KeyEvent.KEYCODE_P);
            EditorHarness.await(() -> EditorHarness.channel(ed, 1).contains("ASSEMBLY COMPLETE"));
            // Ctrl+O opens overlay 6. While it shows, Q is swallowed and Escape closes it, and the
            // editor text stays as it was.
            press(ed, CTRL, KeyEvent.KEYCODE_O);
            assertTrue(ed.overlayShown6);
            press(ed, 0, KeyEvent.KEYCODE_Q);                    // an overlay takes every key
            press(ed, 0, KeyEvent.KEYCODE_ESCAPE);
            assertFalse(ed.overlayShown6);
            assertEquals("// quick-mesh script\nreturn cube.rgb(0,0.5,1);\n", code.editText.getText());
        } finally {
            EditorState.setToolMode(0);
            EditorState.setEditState(0);
        }
    }

    @Test
    public void pinchZoomPanAndScopePanel() {
        QMSHEditor ed = EditorHarness.start();
        CodeEditorPanel code = ed.codeEditor;
        // Sixty long lines after "a.b(1);" make the content wider and taller than the view, so
        // both scroll containers can move.
        StringBuilder text = new StringBuilder("a.b(1);\n");
        for (int i = 0; i < 60; i++) text.append("line ").append(i).append(" .................................................................\n");
        EditorHarness.setScript(ed, text.toString());
        EditorHarness.idle();
        View area = code.editorArea;
        // The code view sits in a horizontal scroller, and the editor area's first child scrolls
        // vertically.
        View hScroll = (View) code.editText.getParent();
        View vScroll = code.editorArea.getChildAt(0);
        final int caret = code.cursorPosition;
        // A span of 40 growing to 80 doubles the text size from 12 to 24; the line-number paint
        // reads 4 more, 28.
        twoFingers(area, 180, 20, 220, 20, 160, 20, 240, 20);     // spread to twice the span
        assertEquals(28f, code.editText.lineNumberPaint.getTextSize(), 0f);   // 12 -> 24 (+4)
        // A span of 80 shrinking to 20 would give 24 × 0.25 = 6, but the size is clamped at 8,
        // which reads as 12.
        twoFingers(area, 160, 20, 240, 20, 190, 20, 210, 20);     // pinch to a quarter
        assertEquals(12f, code.editText.lineNumberPaint.getTextSize(), 0f);   // clamped to 8
        // A span of 40 growing to 60 gives 1.5 × 8 = 12, which reads as 16.
        twoFingers(area, 180, 20, 220, 20, 170, 20, 230, 20);     // 1.5 x 8 = 12
        assertEquals(16f, code.editText.lineNumberPaint.getTextSize(), 0f);
        // The caret offset captured before the gestures is unchanged.
        assertEquals(caret, code.cursorPosition);                 // lifting the fingers moves no caret

        // Header child 9 shows the scope panel, and the panel's child 2 switches two fingers to
        // panning.
        code.headerLayout.getChildAt(9).performClick();           // scope panel
        assertTrue(EditorHarness.shown(code.scopePanel));
        code.scopePanel.getChildAt(2).performClick();             // PAN
        final int x0 = hScroll.getScrollX(), y0 = vScroll.getScrollY();
        // Both fingers move 50 left and 50 up, so the horizontal and vertical scroll each grow by
        // 50 while the size stays 16.
        twoFingers(area, 150, 150, 190, 150, 100, 100, 140, 100);
        assertEquals(16f, code.editText.lineNumberPaint.getTextSize(), 0f);
        assertEquals(x0 + 50, hScroll.getScrollX());
        assertEquals(y0 + 50, vScroll.getScrollY());
        // Child 3 returns to pinching. The gesture starts at y 150, under the scope panel, and 40
        // growing to 60 gives 1.5 × 12 = 18, which reads as 22.
        code.scopePanel.getChildAt(3).performClick();             // PINCH again
        twoFingers(area, 80, 150, 120, 150, 70, 150, 130, 150);  // below the scope panel
        assertEquals(22f, code.editText.lineNumberPaint.getTextSize(), 0f);   // 1.5 x 12 = 18

        // Offset 3 is the '(' of "a.b(1);", which stays default until SCOPE-OPS colours brackets.
        assertEquals(CodeView.TOKEN_DEFAULT, code.editText.styledText.codes[3]);
        code.scopePanel.getChildAt(1).performClick();             // SCOPE-OPS: brackets coloured
        assertEquals(CodeView.TOKEN_OPEN_BRACKET, code.editText.styledText.codes[3]);
        // Drawn counts the circles the code view draws: none until PF-DN-OPS draws member dots as
        // circles.
        assertEquals(0, new Drawn(code.editText).circles);
        code.scopePanel.getChildAt(0).performClick();             // PF-DN-OPS: member dots as circles
        assertTrue(new Drawn(code.editText).circles > 0);

        try {
            // With this setting off, the PAN and PINCH buttons hide and a spread that would double
            // the size leaves it at 22; the finally block turns it back on and the buttons show
            // again.
            EditorState.setPreviewVisible(false);                 // Editor Multi-Touch off
            assertFalse(EditorHarness.shown(code.scopePanel.getChildAt(2)) || EditorHarness.shown(code.scopePanel.getChildAt(3)));
            twoFingers(area, 80, 150, 120, 150, 60, 150, 140, 150);
            assertEquals(22f, code.editText.lineNumberPaint.getTextSize(), 0f);
        } finally {
            EditorState.setPreviewVisible(true);
        }
        assertTrue(EditorHarness.shown(code.scopePanel.getChildAt(2)) && EditorHarness.shown(code.scopePanel.getChildAt(3)));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")                                 // a phone the landscape board fits on
    public void themeAndOrientationRecolourAndRelayTheEditorAndKeyboards() {
        // The controller is kept so configuration changes can be replayed on the same activity.
        ActivityController<QMSHEditor> activity = Robolectric.buildActivity(QMSHEditor.class).setup();
        QMSHEditor ed = activity.get();
        CodeEditorPanel code = ed.codeEditor;
        EditorHarness.setScript(ed, "return x;");
        EditorHarness.idle();
        tapText(code, 0, 9);
        // The handle height with the portrait keyboard open, checked again after turning back.
        final int portraitSpace = code.bottomHandle.getLayoutParams().height;
        bar(3).performClick();                                            // selection tools on
        try {
            // LARGE size mode selects the light theme: index 2 of each colour table, for the
            // editor, keyboard, key panel, console tabs and token colours.
            EditorState.setSizeMode(EditorState.SizeMode.LARGE);          // UI theme: Light
            assertEquals(0xFFD0D0D0, ((ColorDrawable) code.headerLayout.getBackground()).getColor());
            assertEquals(0xFFFFFFFF, ((ColorDrawable) code.editorArea.getBackground()).getColor());
            assertEquals(KeyboardLayout.themeBackgroundColors[2], ((ColorDrawable) ed.keyboard.getBackground()).getColor());
            assertEquals(KeyboardLayout.themeActiveColors[2], ((ColorDrawable) bar(3).getBackground()).getColor());
            assertEquals(KeyboardLayout.themeBackgroundColors[2], ((ColorDrawable) ed.keyboardPanel.getBackground()).getColor());
            assertEquals(ConsoleView.HIGHLIGHT_BG[2], ((ColorDrawable) ed.console.tabs[0].getBackground()).getColor());
            // Each drawn run that starts with "return" must carry the theme-2 keyword colour.
            Drawn drawn = new Drawn(code.editText);
            for (int i = 0; i < drawn.texts.size(); i++) {
                if (drawn.texts.get(i).startsWith("return")) assertEquals(CodeView.THEMES[CodeView.TOKEN_RETURN][2], (int) drawn.colours.get(i));
            }
            bar(3).performClick();

            // Adding the land qualifier and replaying the change lays the activity out in
            // landscape, where the keyboard takes the landscape height.
            RuntimeEnvironment.setQualifiers("+land");                     // the device turns
            activity.configurationChange();
            EditorHarness.idle();
            assertEquals(KeyboardLayout.getLandscapeHeight(), KeyboardLayout.getKeyboardHeight());
            // The handle reserves the landscape keyboard plus one row, less 50 dp and 15 dp, each
            // converted to pixels by dpToPx.
            assertEquals(KeyboardLayout.getLandscapeHeight() + KeyboardLayout.getRowHeight() - QMSHEditor.dpToPx(50) - QMSHEditor.dpToPx(15),
                    code.bottomHandle.getLayoutParams().height);
            // Landscape shows a number pad, and '7' lands at the caret after "return x;".
            key(ed.keyboard, '7');                                         // the landscape number pad
            assertEquals("return x;7", code.editText.getText());
        } finally {
            // Theme and orientation are put back even if a check fails, so the header returns to
            // 0xFFA0A0A0 and the handle to its portrait height.
            EditorState.setSizeMode(EditorState.SizeMode.MEDIUM);
            RuntimeEnvironment.setQualifiers("+port");
            activity.configurationChange();
        }
        assertEquals(0xFFA0A0A0, ((ColorDrawable) code.headerLayout.getBackground()).getColor());
        assertEquals(KeyboardLayout.getPortraitHeight(), KeyboardLayout.getKeyboardHeight());
        assertEquals(portraitSpace, code.bottomHandle.getLayoutParams().height);
    }

    // ---- rules and branches -------------------------------------------------------------

    @Test
    public void gapBufferEditsAndGrowthKeepTextCharsAndCountsInStep() {
        GapBuffer empty = new GapBuffer(CodeView.highlight("", true));
        // An empty document still accepts a first insert at offset 0.
        empty.insertChar(0, 'a');                                          // the empty document's first char
        assertEquals("a", empty.substring(0, 1));

        GapBuffer buffer = new GapBuffer(CodeView.highlight("return 1;", true));
        StringBuilder expected = new StringBuilder("return 1;");
        // Seed 7 makes the 300 random steps the same on every run. Each step inserts a letter,
        // inserts 1 to 20 copies of "xy\n" (up to 60 characters at once) or deletes up to 7
        // characters, mirrored on a StringBuilder.
        java.util.Random random = new java.util.Random(7);
        for (int step = 0; step < 300; step++) {
            final int at = random.nextInt(expected.length() + 1);
            switch (random.nextInt(3)) {
                case 0: buffer.insertChar(at, (char) ('a' + step % 26)); expected.insert(at, (char) ('a' + step % 26)); break;
                case 1: String s = "xy\n".repeat(1 + random.nextInt(20)); buffer.insertString(at, s); expected.insert(at, s); break;
                // The end is capped at the text length, so a delete near the end removes fewer
                // characters, possibly none.
                default: int end = Math.min(expected.length(), at + random.nextInt(8)); buffer.deleteRange(at, end); expected.delete(at, end);
            }
            // After every step, both the char array up to length and the text builder must equal
            // the mirror.
            assertEquals(expected.toString(), new String(buffer.chars, 0, buffer.length));
            assertEquals(expected.toString(), buffer.text.toString());
        }
        // The counts summed over every token must equal the length, so each character is counted
        // exactly once.
        int counted = 0;
        for (int c : buffer.counts) counted += c;
        assertEquals(buffer.length, counted);
    }

    @Test
    public void codeViewLineIndexFollowsEdits() {
        QMSHEditor ed = EditorHarness.start();
        CodeView view = ed.codeEditor.editText;
        EditorHarness.setScript(ed, "ab\ncde");
        final int height = view.contentHeight;
        // "ab\ncde" becomes "a\nb\ncde", and inserting at 7, its end, adds "\nxyzw".
        view.insertChar(1, '\n');                                         // a | b | cde
        view.insertText(7, "\nxyzw");                                     // a | b | cde | xyzw
        assertEquals(4, view.lineCount);
        // The lines start at 0, 2, 4 and 8 with lengths 1, 1, 3 and 4, newlines excluded; the
        // widest line, 4, plus the caret column gives 5.
        assertEquals("[0, 2, 4, 8]", java.util.Arrays.toString(view.lineStarts));
        assertEquals("[1, 1, 3, 4]", java.util.Arrays.toString(view.lineLengths));
        assertEquals(5, view.maxLineLength);                               // longest line + the caret column
        assertEquals(2, view.lineForOffset(5));
        assertTrue(view.contentHeight > height);
        view.applyEdit(1, 5);                                              // joins "a" and "de"
        assertEquals("ade\nxyzw", view.getText());
        // The end is exclusive: offsets 1 to 5 of "ade\nxyzw" are "de\nx".
        assertEquals("de\nx", view.getTextRange(1, 5));
        assertEquals(2, view.lineCount);
        assertEquals(1, view.lineForOffset(4));
    }

    @Test
    public void sessionRoundTripAndMalformedInput() {
        QMSHEditor ed = EditorHarness.start();
        CodeEditorPanel code = ed.codeEditor;
        EditorHarness.setScript(ed, "a\nbcd\n");
        // Offset 4 of "a\nbcd\n" is just before 'd'.
        code.setCursorPosition(4);
        final String saved = code.serialize();
        EditorHarness.setScript(ed, "other");
        // A settings block ahead of the saved editor block is accepted; restoring brings back the
        // text and cursor, and serializing again gives identical output.
        assertTrue(code.restoreFromText("#BEGIN_SETTINGS;\n#END_SETTINGS;\n" + saved));
        assertEquals("a\nbcd\n", code.editText.getText());
        assertEquals(4, code.cursorPosition);
        assertEquals(saved, code.serialize());

        EditorHarness.setScript(ed, "kept");
        // Each malformed variant returns false and leaves the text "kept" with the cursor at 4: a
        // missing end marker, a cursor past the six-character text, or a non-numeric cursor.
        assertFalse(code.restoreFromText(saved.replace("#END_CODE_EDITOR;\n", "")));
        assertFalse(code.restoreFromText(saved.replace("#END_SOURCE;\n", "")));
        assertFalse(code.restoreFromText(saved.replace("#CURSOR_POSITION:4;", "#CURSOR_POSITION:9;")));   // past the text
        assertFalse(code.restoreFromText(saved.replace("#CURSOR_POSITION:4;", "#CURSOR_POSITION:four;")));
        assertEquals("kept", code.editText.getText());
        assertEquals(4, code.cursorPosition);
    }

    @Test
    public void consoleChannelsHtmlLinesAndTabs() {
        QMSHEditor ed = EditorHarness.start();
        ConsoleView console = ed.console;
        // Script lines get an hh:mm:ss time and an arrow before the first line. The HTML is
        // rendered, so "bold" carries one StyleSpan, and the tab becomes four non-breaking spaces.
        console.logScript("<b>bold</b>\tend", "second");
        // logSystemRaw writes to channel 1, on a line of its own.
        console.logSystemRaw("raw");
        console.logError("oops");
        final String script = EditorHarness.channel(ed, 2);
        assertTrue(script.matches("\\d\\d:\\d\\d:\\d\\d \u2192 bold\u00a0\u00a0\u00a0\u00a0end\nsecond\n\\s*"));
        assertEquals(1, ((android.text.Spanned) ((TextView) console.tabHolders[1].getChildAt(0)).getText())
                .getSpans(0, script.length(), android.text.style.StyleSpan.class).length);
        assertTrue(EditorHarness.channel(ed, 1).contains("\nraw"));
        // Clearing channel 2 drops the earlier script lines; there is no channel 9, so clearing it
        // does nothing.
        console.clearChannel(2);
        console.clearChannel(9);                                           // unknown: ignored
        console.logScript("after");
        assertTrue(EditorHarness.channel(ed, 2).endsWith("after\n") && !EditorHarness.channel(ed, 2).contains("bold"));
        // logError writes to channel 5.
        assertTrue(EditorHarness.channel(ed, 5).contains("oops"));

        // Tab 4, Errors, shows only holder 4, sets selectedTab and titles the header "Console"
        // with "→ Error Log".
        console.tabs[4].performClick();                                    // the Errors tab
        for (int i = 0; i < 5; i++) assertEquals(i == 4, EditorHarness.shown(console.tabHolders[i]));
        assertEquals("Console|\u2192 Error Log|", EditorHarness.texts((ViewGroup) ed.contentRoot.getChildAt(0)));
        assertEquals(4, console.selectedTab);
    }
}
