/*
 * Checks that switching the theme through settings option (0, 0) recolours every panel, and that a
 * landscape configuration change resizes the tab bar, settings options, reference legend, viewer
 * bottom panel and keyboard. The first test keeps one IntSupplier per panel, so each probe reads
 * the live view every time it is evaluated: once under the start theme, once after the switch. The
 * second test opens the rgb page of the function reference and compares the title's name colour
 * with the FunctionDocs colour tables under two themes. The finally blocks put back option (0, 1),
 * and in the first test portrait orientation, whatever the assertions do.
 */
package qmsh.android.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static qmsh.android.editor.EditorHarness.background;

import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import k.qmsh.android.editor.help.FunctionDocs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A theme change (settings row 0) and an orientation change reach every panel of the build. */
@RunWith(RobolectricTestRunner.class)
public class ThemeOrientationTest {

    /**
     * Reads the colour a TextView draws its text in; the cast fails the test if a probed child is
     * not a TextView.
     */
    private static int textColour(View view) {
        return ((TextView) view).getCurrentTextColor();
    }

    /**
     * Records every probe's colour under the start theme, switches to option 0 and expects each
     * colour to change, then applies landscape and checks each size rule against its portrait
     * baseline.
     */
    @Test
    public void themeAndOrientationReachEveryPanel() {
        QMSHEditor editor = EditorHarness.start();
        ReferencePanel rp = editor.referencePanel;
        MeshViewPanel viewer = editor.meshPanelHolder.geometryView;
        // The reference builds its list on the placeholder tap, after EditorState took its listeners.
        EditorHarness.selectTab(editor, QMSHEditor.TAB_REFERENCE);
        EditorHarness.child(rp.rootLayout, 1, 0).performClick();

        // One visible colour per panel.
        Map<String, IntSupplier> colours = new LinkedHashMap<>();
        colours.put("editor", () -> background(editor.codeEditor.headerLayout));
        colours.put("keyboard", () -> background(editor.keyboard));
        colours.put("keyboard panel", () -> background(editor.keyboardPanel));
        colours.put("number pad", () -> background(editor.numberPad));
        colours.put("console", () -> textColour(editor.console.tabHolders[0].getChildAt(0)));
        colours.put("viewer", () -> background(EditorHarness.child(viewer.bottomPanel, 2)));
        colours.put("parameters", () -> background(editor.meshPanelHolder.parameterPane.contentLayout));
        colours.put("file browser", () -> textColour(editor.fileBrowser.headerRow.getChildAt(1)));
        colours.put("reference key", () -> background(rp.infoPanel));
        colours.put("reference kernel list", () -> background(rp.kernelPanel));
        // This probe takes the first colour the harness recorded while drawing the examples tab
        // view, not a background.
        colours.put("examples", () -> new EditorHarness.Drawn(editor.symbolPanel.tabView).colours.get(0));
        colours.put("settings", () -> background(editor.settingsPanel.rootLayout.getChildAt(0)));
        // The tab bar is probed by the label text colour of its first ColorSegment.
        colours.put("tab bar", () -> textColour(((ColorSegment) EditorHarness.child(editor.contentRoot, 2, 0)).label));
        Map<String, Integer> silver = new LinkedHashMap<>();
        // Each supplier is evaluated here once, so the map keeps the start theme's values while
        // the suppliers stay live for the later comparison.
        colours.forEach((panel, colour) -> silver.put(panel, colour.getAsInt()));

        View tabBar = editor.contentRoot.getChildAt(2);
        View options = EditorHarness.child(editor.settingsPanel.rootLayout, 1, 0, 0, 0);
        // Both portrait sizes are read before the rotation, as baselines for the landscape checks.
        int settingsHeight = options.getLayoutParams().height, captureWidth = viewer.bottomPanel.getLayoutParams().width;
        // The current configuration is copied, so only the orientation differs from what the
        // editor already has.
        Configuration landscape = new Configuration(editor.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        try {
            editor.settingsPanel.applyOption(0, 0);
            // The panel name is the assertion message, so a failure names the panel that kept its
            // start colour.
            colours.forEach((panel, colour) -> assertNotEquals(panel, (int) silver.get(panel), colour.getAsInt()));

            // Portrait gives a 40 dp tab bar; landscape must give 50 dp.
            assertEquals(QMSHEditor.dpToPx(40), tabBar.getLayoutParams().height);
            editor.onConfigurationChanged(landscape);
            assertEquals(QMSHEditor.dpToPx(50), tabBar.getLayoutParams().height);
            // Integer division: a 201 px baseline expects 100 px in landscape.
            assertEquals(settingsHeight / 2, options.getLayoutParams().height);
            assertEquals(1.0f, ((LinearLayout.LayoutParams) rp.legendLabel.getLayoutParams()).weight, 0);
            // In landscape the bottom panel is twice as wide: a 300 px baseline expects 600 px.
            assertEquals(2 * captureWidth, viewer.bottomPanel.getLayoutParams().width);
            assertEquals(KeyboardLayout.getLandscapeHeight(), editor.keyboard.getLayoutParams().height);
        } finally {
            editor.settingsPanel.applyOption(0, 1);
            // Orientation is set through a static EditorState method, so it is reset here as well
            // as the theme.
            EditorState.setOrientation(EditorState.OrientationMode.PORTRAIT);
        }
    }

    /**
     * Opens the function list from the reference header, taps the rgb row, then checks the title's
     * name colour under the start theme and under option 0, and checks that option 2 gives the
     * first footer tile a text colour equal to its background under option 0.
     */
    @Test
    public void theThemeRestylesTheOpenFunctionPageAndLightSwapsTheFooterTiles() {
        QMSHEditor editor = EditorHarness.start();
        ReferencePanel rp = editor.referencePanel;
        EditorHarness.selectTab(editor, QMSHEditor.TAB_REFERENCE);
        EditorHarness.child(rp.rootLayout, 1, 0).performClick();
        EditorHarness.child(rp.headerBar, 3).performClick();
        EditorHarness.idle();
        View list = EditorHarness.child(rp.kernelScroll, 0, 0);
        // The tap goes in at x 50, 2 px above the y where the harness recorded "rgb" being drawn,
        // so it lands on that row of the list.
        EditorHarness.tap(list, 50, new EditorHarness.Drawn(list).y("rgb") - 2);
        TextView title = (TextView) EditorHarness.child(((ViewGroup) rp.kernelPanel.getParent()).getChildAt(0), 1, 0);
        TextView tile = (TextView) rp.footerBar.getChildAt(0);
        // The keyword's index selects the matching entry in the parallel arrays natureColors and
        // boldColorMap.
        int rgb = Arrays.asList(FunctionDocs.keywords).indexOf("rgb");
        try {
            assertEquals(FunctionDocs.natureColors[rgb], nameColour(title));
            editor.settingsPanel.applyOption(0, 0);
            assertEquals(FunctionDocs.boldColorMap[rgb], nameColour(title));
            // The tile background is taken under option 0; after option 2 the tile's text must
            // take this colour.
            int tileBackground = background(tile);
            editor.settingsPanel.applyOption(0, 2);
            assertEquals(tileBackground, tile.getCurrentTextColor());
        } finally {
            editor.settingsPanel.applyOption(0, 1);
        }
    }

    /** The colour of the symbol name at the end of a function page's title. */
    private static int nameColour(TextView title) {
        Spanned text = (Spanned) title.getText();
        // Only spans that cover the last character are read, and of those only the first returned
        // one; an empty result throws and fails the test.
        return text.getSpans(text.length() - 1, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
