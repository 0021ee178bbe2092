package qmsh.android.editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/** Starts the editor the way the launcher does and reads back what it shows. */
final class EditorHarness {

    static QMSHEditor start() {
        return Robolectric.buildActivity(QMSHEditor.class).setup().get();
    }

    static QMSHUtility startUtility(Intent intent) {
        return Robolectric.buildActivity(QMSHUtility.class, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    /** The text of console channel 1..5 (System, Script, Kernel, File-IO, Errors). */
    static String channel(QMSHEditor editor, int channel) {
        return ((TextView) editor.console.tabHolders[channel - 1].getChildAt(0)).getText().toString();
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** Runs the editor's script and waits for the System log to report the end of the run. */
    static void runScript(QMSHEditor editor) {
        final int before = count(channel(editor, 1), "ASSEMBLY ");
        editor.runScript();
        await(() -> count(channel(editor, 1), "ASSEMBLY ") >= before + 2);
    }

    static void setScript(QMSHEditor editor, String text) {
        editor.codeEditor.setSourceText(text, true);
    }

    /** One touch event with a pointer per (x, y) pair, as a touchscreen sends it. */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        idle();
    }

    /** A real tap: DOWN and UP at (x, y) on the view, then the posted click. */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** The first view, depth first, that matches (shown or not). */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    /** The first view, depth first, showing the text (shown or not). */
    static View find(View root, String text) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The first shown view, depth first, showing the text. */
    static View findShown(View root, String text) {
        return find(root, v -> shown(v) && v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The view itself, or its nearest parent that takes clicks. */
    static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** Clicks the view showing the text (shown or not), or its nearest parent that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError(text);
        clickable(view).performClick();
        idle();
    }

    /** The view down the path of child indices. */
    static View child(View view, int... path) {
        for (int i : path) view = ((ViewGroup) view).getChildAt(i);
        return view;
    }

    /** Shows a tab-bar page (QMSHEditor.TAB_*) by a click on its tab. */
    static void selectTab(QMSHEditor editor, int tab) {
        child(editor.contentRoot, 2, tab).performClick();
        idle();
    }

    /** Opens the menu from the tab bar and clicks its row (the shown one: hidden pages reuse names like "Save"). */
    static void menu(QMSHEditor editor, String row) {
        selectTab(editor, QMSHEditor.TAB_MENU);
        clickable(findShown(editor.contentRoot, row)).performClick();
        idle();
    }

    /** Clicks the dialog's OK (its third button). */
    static void dialogOk(QMSHEditor editor) {
        child((View) editor.infoTitle.getParent(), 2, 2).performClick();
        idle();
    }

    /** A draw pass that keeps each drawn text with its position, paint and paint colour, and counts the circles. */
    static final class Drawn extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> at = new ArrayList<>();
        final List<Paint> paints = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        int circles;

        Drawn(View view) {
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }
        private void add(String text, float x, float y, Paint paint) {
            texts.add(text);
            at.add(new float[] {x, y});
            paints.add(paint);
            colours.add(paint.getColor());
        }
        @Override public void drawText(String text, float x, float y, Paint paint) { add(text, x, y, paint); }
        @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { add(text.substring(start, end), x, y, paint); }
        @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { add(new String(text, index, count), x, y, paint); }
        @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { circles++; }

        float y(String text) { return at.get(texts.indexOf(text))[1]; }
    }

    static boolean shown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    static String texts(ViewGroup group) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
            else if (v instanceof ViewGroup) b.append(texts((ViewGroup) v));
        }
        return b.toString();
    }

    /** The colour of the view's plain background. */
    static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private EditorHarness() {}
}
