/*
 * Robolectric tests that start a fresh editor for each case and drive its frame through
 * EditorHarness, by clicking tab-bar labels or child indices or by calling showConfirmDialog,
 * showMessage and closeOverlay directly. They then check the overlayShown flags and whether views
 * are shown up their parent chain. The animation test changes a settings option and sets it back
 * in a finally block.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The activity's frame: tab bar, the one dialog, overlays and closeOverlay. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void tabBarShowsPagesAndTheActiveTabTogglesTheConsole() {
        QMSHEditor editor = EditorHarness.start();
        // The tab bar is the root's third child; click finds a label by its text and clicks it or
        // its nearest parent that takes clicks.
        View tabs = editor.contentRoot.getChildAt(2);
        EditorHarness.click(tabs, "Viewer");
        assertTrue(EditorHarness.shown(editor.meshPanelHolder.layout));
        assertFalse(EditorHarness.shown(editor.codeEditor.rootLayout));
        assertTrue(editor.overlayShown1);
        assertTrue(EditorHarness.shown(editor.console.rootLayout));
        // Clicking the active Viewer tab again hides the console and does not switch page, so the
        // viewer stays shown.
        EditorHarness.click(tabs, "Viewer");
        assertFalse(EditorHarness.shown(editor.console.rootLayout));
        assertTrue(EditorHarness.shown(editor.meshPanelHolder.layout));
        EditorHarness.click(tabs, "Console");
        assertTrue(EditorHarness.shown(editor.console.rootLayout));
        EditorHarness.click(tabs, "Reference");
        assertTrue(EditorHarness.shown(editor.referencePanel.rootLayout));
        assertFalse(EditorHarness.shown(editor.meshPanelHolder.layout));
    }

    @Test
    public void confirmDialogRunsItsStepOnlyOnOk() {
        QMSHEditor editor = EditorHarness.start();
        final int[] runs = {0};
        TaskStep step = new TaskStep() { @Override public void execute() { runs[0]++; } };
        // This walks from the root's last child to the dialog's button row; the test treats index
        // 1 as Cancel and index 2 as OK.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.contentRoot.getChildAt(editor.contentRoot.getChildCount() - 1)).getChildAt(0)).getChildAt(2);

        editor.showConfirmDialog("Confirm", "<b>Sure?</b>", "No", "Yes", step);
        assertTrue(editor.overlayShown10);
        // The body is passed as markup, and the check expects the shown text without the tags.
        assertEquals("Sure?", editor.infoBody.getText().toString());
        assertEquals("Yes", ((CenteredText) buttons.getChildAt(2)).getText().toString());
        buttons.getChildAt(1).performClick();                 // Cancel
        assertEquals(0, runs[0]);
        assertFalse(editor.overlayShown10);

        editor.showConfirmDialog("Confirm", "Sure?", "No", "Yes", step);
        buttons.getChildAt(2).performClick();                 // OK
        assertEquals(1, runs[0]);
        assertFalse(editor.overlayShown10);

        // A plain message has no OK: the step of an earlier confirm can't run from it.
        editor.showMessage("Info", "text");
        // The same row object is reused, so after showMessage the OK slot at index 2 must be
        // hidden and slot 1 must read Close.
        assertFalse(EditorHarness.shown(buttons.getChildAt(2)));
        assertEquals("Close", ((CenteredText) buttons.getChildAt(1)).getText().toString());
    }

    @Test
    public void closeOverlayHidesTheTopMostOverlayFirst() {
        QMSHEditor editor = EditorHarness.start();
        View tabs = editor.contentRoot.getChildAt(2);
        EditorHarness.click(tabs, "Settings");
        EditorHarness.click(tabs, "Menu");
        editor.showMessage("Info", "text");
        // Settings, Menu and the message each set their own flag, so three overlays are open at
        // once here.
        assertTrue(editor.overlayShown5 && editor.overlayShown7 && editor.overlayShown10);

        // Each call closes one layer, newest first: the message, then the menu, then settings,
        // which brings back the code editor.
        editor.closeOverlay();
        assertFalse(editor.overlayShown10);
        assertTrue(editor.overlayShown7);
        editor.closeOverlay();
        assertFalse(editor.overlayShown7);
        assertTrue(EditorHarness.shown(editor.settingsPanel.rootLayout));
        editor.closeOverlay();
        assertFalse(editor.overlayShown5);
        assertTrue(EditorHarness.shown(editor.codeEditor.rootLayout));
    }

    @Test
    public void userInterfaceAnimationsAnimateTheIncomingPageAndMenuOnlyWhenEnabled() {
        QMSHEditor editor = EditorHarness.start();
        View tabs = editor.contentRoot.getChildAt(2);
        // The menu overlay is the fourth view counted back from the end of the root.
        View menu = editor.contentRoot.getChildAt(editor.contentRoot.getChildCount() - 4);
        EditorHarness.child(tabs, QMSHEditor.TAB_VIEWER).performClick();
        EditorHarness.child(tabs, QMSHEditor.TAB_MENU).performClick();
        // With the option not yet changed, neither the page switch nor opening the menu leaves an
        // animation set.
        assertNull(editor.meshPanelHolder.layout.getAnimation());
        assertNull(menu.getAnimation());
        try {
            // Option 9 with value 0 turns animations on, and value 1 in the finally block turns
            // them off again, even if an assertion fails.
            editor.settingsPanel.applyOption(9, 0);                // User-Interface Animations: Enabled
            editor.closeOverlay();
            EditorHarness.child(tabs, QMSHEditor.TAB_SCRIPTS).performClick();
            assertNotNull(editor.scriptManager.headerPanel.getAnimation());
            EditorHarness.child(tabs, QMSHEditor.TAB_MENU).performClick();
            assertNotNull(menu.getAnimation());
            // the looper's frames run the animations to their end; the views stay shown
            EditorHarness.idle();
            assertNull(menu.getAnimation());
            assertTrue(EditorHarness.shown(menu) && EditorHarness.shown(editor.scriptManager.headerPanel));
        } finally {
            editor.settingsPanel.applyOption(9, 1);
        }
    }

    @Test
    public void menuNewOnTheEditorPageLeavesTheConsoleAsItIs() {
        QMSHEditor editor = EditorHarness.start();
        // On the editor page New leaves the console shown; after the Console tab is selected, New
        // hides it and shows the code editor.
        EditorHarness.menu(editor, "New");
        assertTrue(EditorHarness.shown(editor.console.rootLayout));
        EditorHarness.selectTab(editor, QMSHEditor.TAB_CONSOLE);
        EditorHarness.menu(editor, "New");
        assertFalse(EditorHarness.shown(editor.console.rootLayout));
        assertTrue(EditorHarness.shown(editor.codeEditor.rootLayout));
    }
}
