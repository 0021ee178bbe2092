package qmsh.android.editor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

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

    /** A real tap: DOWN and UP at (x, y) on the view, then the posted click. */
    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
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

    private EditorHarness() {}
}
