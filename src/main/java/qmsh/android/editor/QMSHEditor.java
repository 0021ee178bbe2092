/*
 * Runs the editor as an Android activity. onCreate creates the kernel and every panel, and builds
 * the frame: status row, stacked pages over the console, tab bar, progress bar, keyboards and
 * dimmed overlay layers. It then fills EditorState's listener slots and either restores the last
 * session or loads the default mesh. Scripts are parsed and assembled on a background thread
 * through KERNEL, and each result or log line is posted back to the UI thread. The overlayShown
 * flags record what is open, so Back and closeOverlay unwind one layer per call.
 */
package qmsh.android.editor;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/*---------------------------------------------------------------------------------------*
 *   MAIN ACTIVITY: BUILDS THE PANELS, THE CONTENT-PANE TAB BAR, THE DIALOG, MENU AND     *
 *   RUN-SCRIPT OVERLAYS, RUNS SCRIPTS THROUGH THE KERNEL AND KEEPS THE EDITING SESSION   *
 *---------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
public class QMSHEditor extends Activity
                          //-----------------------//
{
    /**
     * Set in onCreate and not cleared in this class. Every static kernel callback below
     * dereferences it, so callbacks reach whichever activity ran onCreate last.
     */
    public static QMSHEditor instance;

    /**
     * Read from the system first, so panels built before onCreate sets it still get a usable
     * value; onCreate replaces it with the activity's own density.
     */
    private static float density = Resources.getSystem().getDisplayMetrics().density;

    //---------------------------------------------------------------------------------------//
    static {
        // The same guarded load as QMSHParallel: without the library the editor still starts,
        // and the kernel calls fail inside KERNEL's own error handling.
        try {
            System.loadLibrary("qmsh-ndk-lib");
        }
        catch(Error er) {
            er.printStackTrace();
            System.out.println("!!! CRITICAL-ERROR !!! : NDK-JNI BINDING FAILURE -> THE APP WILL NOT FUNCTION CORRECTLY!");
        }
    }

    // start-up settings, written by QMSHUtility before super.onCreate ---------------------
    boolean initialised = false;
    /**
     * Read only when initialised is true. onCreate then opens data as an external script under the
     * file name taken from this path.
     */
    String path = null;
    String data = null;
    /**
     * The field initialiser copies the kernel's current mode. onCreate pushes it back with
     * setExecuteMode and uses its ordinal as the run dialog's preselected row.
     */
    KERNEL.ExecuteMode executeMode = KERNEL.getExecuteMode();
    /**
     * Only when initialised, onCreate passes themeStyle to selectionListener and orientation to
     * sizeListener. Otherwise neither value is used.
     */
    int themeStyle = EditorState.SizeMode.MEDIUM;
    int orientation = EditorState.OrientationMode.PORTRAIT;

    // state read by the panels and the kernel ---------------------------------------------
    File workDir;
    /**
     * Copied from initialised at the start of onCreate. When true, onPause skips saveSession and
     * onCreate skips restoreSession.
     */
    boolean utilityMode = false;
    /**
     * Set once the kernel exists and its execute mode is set, before any panel is built.
     */
    boolean ready = false;
    /**
     * Reset to false on the UI thread by runScript and read on the RUN_SCRIPT thread. Volatile
     * makes that write visible across the two threads. It is checked after a single bind, between
     * sequential sub-elements, and before parallel results are accepted.
     */
    volatile boolean abortRequested = false;
    /**
     * True while setToolbarShown(false) has hidden the tab bar. The content column then has no
     * bottom margin, and Back restores the bar before anything else.
     */
    boolean fullScreen = false;
    EditorState.ValueListener selectionListener;
    EditorState.SizeListener sizeListener;

    /**
     * One flag per overlay: 1-5 the Viewer, Scripts, Examples, Reference and Settings pages shown
     * over the editor, 6 the file browser, 7 the menu, 8 the run-script dialog, 9 the capture
     * panel and 10 the dialog. While any is set, CodeEditorPanel hands Esc and Back to
     * closeOverlay.
     */
    boolean overlayShown1, overlayShown2, overlayShown3, overlayShown4, overlayShown5,
            overlayShown6, overlayShown7, overlayShown8, overlayShown9, overlayShown10,
            overlayShown11, overlayShown12, overlayShown13, overlayShown14, overlayShown15,
            overlayShown16, overlayShown17, overlayShown18, overlayShown19, overlayShown20;

    // panels ------------------------------------------------------------------------------
    FluentLayout contentRoot;
    ConsoleView console;
    CodeEditorPanel codeEditor;
    KeyboardLayout keyboard;
    GeometryViewerPane meshPanelHolder;
    ReferencePanel referencePanel;
    SymbolPanel symbolPanel;
    FileBrowser fileBrowser;
    ScriptManager scriptManager;
    SettingsPanel settingsPanel;
    KeyboardPanel keyboardPanel;
    NumberPadView numberPad;

    // the one dialog ----------------------------------------------------------------------
    StyledLabel infoTitle, infoBody;
    ScrollPanel infoScroll;
    /**
     * Package-visible so other code can set the Previous and Next actions. setInfoPanelShown(true)
     * only shows their buttons when these are non-null.
     */
    TaskStep prevStep, nextStep;
    /**
     * Set only by showConfirmDialog, and cleared each time the dialog hides.
     */
    private TaskStep pendingOk;
    private CenteredText prevButton, cancelButton, okButton, nextButton;
    private FluentLayout dialogLayer;

    // frame -------------------------------------------------------------------------------
    static final int TAB_EDITOR = 0, TAB_VIEWER = 1, TAB_SCRIPTS = 2, TAB_EXAMPLES = 3,
            TAB_REFERENCE = 4, TAB_SETTINGS = 5, TAB_CONSOLE = 6, TAB_RUN = 7, TAB_MENU = 8;
    /**
     * Indexes match the TAB_ constants. Only indexes 0 to 5 have pages in the pages array. Run,
     * Menu and Console trigger actions in selectTab instead.
     */
    private static final String[] TAB_TITLES = {"Editor", "Viewer", "Scripts", "Examples", "Reference", "Settings", "Console", "Run", "Menu"};
    /**
     * Titles of the panels that showStatus numbers: 0 is the console and 3 the library reference.
     */
    private static final String[] PANEL_TITLES = {"Console", "Editor", "Viewer", "Reference", "Examples", "Scripts", "Settings"};
    /**
     * The order must match KERNEL.ExecuteMode.values(). selectedMode starts as the current mode's
     * ordinal, and the Run button sets values()[selectedMode], so row i selects the i-th enum
     * constant.
     */
    private static final String[] EXECUTE_MODES = {"Pure-Union-Mesh", "Basic-CSG-Mesh", "Optimal-CSG-Mesh"};
    /**
     * Each entry gets an Export menu row. exportMesh dispatches on the string, and any format
     * other than obj, ply or off goes to the STL writer.
     */
    private static final String[] EXPORT_FORMATS = {"obj", "ply", "off", "stl"};

    // Dark, Silver, Light: one entry per theme, indexed by the size mode minus one.
    private static final int[] FRAME_COLORS = {-13092808, -12040120, -3092272};
    /**
     * Page and menu-row background per theme. Each of these arrays is indexed with getSizeMode() -
     * 1, so size modes 1 to 3 map to entries 0 to 2.
     */
    private static final int[] PANEL_COLORS = {-13619152, -11513776, -1};
    private static final int[] TEXT_COLORS = {-1250068, -460552, -12566464};
    private static final int[] SUBTITLE_COLORS = {-8355712, -4144960, -10461088};
    private static final int[] ACTIVE_COLORS = {-8339208, -8339208, -16760704};
    /**
     * Backgrounds of the four overlay layers, drawn behind their boxes over the rest of the frame.
     */
    private static final int[] DIM_COLORS = {-1610612736, -1610612736, -2139062144};

    /**
     * Starts at -1, so the first selectTab(TAB_EDITOR) counts as a change and runs animateIn. It
     * also means no tab is highlighted by applyFrameTheme before then.
     */
    private int activeTab = -1;
    /**
     * Flipped by the Console tab and by a tap on the already active tab. setConsoleShown applies
     * it.
     */
    private boolean consoleShown = true;
    private ColorSegment[] tabs;
    private View[] pages;
    private BuilderLinearLayout tabBar;
    /**
     * Kept as fields so sizeListenerF2 and setToolbarShown can change heights and margins in place
     * and then call requestLayout, instead of building new params.
     */
    private RelativeLayout.LayoutParams tabBarParams, columnParams, progressParams;
    private BuilderLinearLayout contentColumn;
    private ColumnHeaderRow statusRow;
    private ShimmerView progressBar;
    private FluentLayout menuLayer, runLayer, browserLayer;
    private OptionRow[] modeRows;
    private OptionRow colourRow;
    /**
     * Toggled by the Colour-Data Export row. exportMesh reads it at export time, so the choice
     * holds for every later export.
     */
    private boolean exportColours = true;
    /**
     * Index of the highlighted run-mode row. It only reaches the kernel when the Run button is
     * pressed, so Cancel keeps the highlight while the kernel mode stays unchanged.
     */
    private int selectedMode;
    /**
     * Follows the file browser through dirChangedListener. Open starts listing here, and non-FILE
     * scripts are saved here.
     */
    private File browserDir;
    /**
     * Set only by the Quit confirmation. The onPause that follows finish() writes the session with
     * the EXPLICIT close marker.
     */
    private boolean quitRequested = false;
    /** The frame's own buttons, menu rows, boxes and labels, recoloured on a theme change. */
    private final java.util.ArrayList<View> frameViews = new java.util.ArrayList<View>();

    // parallel culling keeps the last run's sub-element sources, jobs and meshes
    private String[][] lastParallelSources;
    private ScriptJob[] lastParallelJobs;
    private ShadedMesh[] lastParallelMeshes;

    //---------------------------------------------------------------------------------------//
    static int dpToPx(float dp) {
        // Truncates toward zero. With density 1.5, dpToPx(15) is 22.5, which becomes 22 pixels.
        return (int)(dp * density);
    }

    //---------------------------------------------------------------------------------------//
    static float dpToPxExact(float dp) {
        return dp * density;
    }

    //---------------------------------------------------------------------------------------//
    static boolean isVisible(View view) {
        // INVISIBLE and GONE both count as not visible.
        return view.getVisibility() == View.VISIBLE;
    }

    //---------------------------------------------------------------------------------------//
    static PathDrawable createCloseIcon() {
        // The keyboard's CLOSE key icon; it follows the theme on each draw.
        return KeyboardLayout.createKeyIcon(4);
    }

    //---------------------------------------------------------------------------------------//
    static Drawable captureIcon() {
        // The toolbar's "Capture" icon.
        return new ColourSwatchDrawable(8);
    }

    //---------------------------------------------------------------------------------------//
    static void runInBackground(Runnable runnable, String threadName) {
        // The same 4 MB stack thread the parallel services use for native assemblies.
        QMSHParallel.startThread(runnable, threadName);
    }

    // kernel callbacks: they may arrive on the native thread, so each posts to the UI ------

    //---------------------------------------------------------------------------------------//
    static void onUserMessage(final String message) {
        // Posted because the kernel may call this from its own thread, and the console view may
        // only be touched on the UI thread.
        instance.runOnUiThread(new Runnable() { @Override public void run() { instance.console.logScript(message); } });
    }

    //---------------------------------------------------------------------------------------//
    static void onScriptError(final String message) {
        instance.runOnUiThread(new Runnable() { @Override public void run() { instance.console.logError(message); } });
    }

    //---------------------------------------------------------------------------------------//
    static void onScriptWarning() {
        instance.runOnUiThread(new Runnable() { @Override public void run() { instance.console.logError("KERNEL WARNING : the kernel reported a script warning;"); } });
    }

    //---------------------------------------------------------------------------------------//
    static void onAssemblyProgress(final int done, final int total) {
        // The cast avoids integer division: 3 of 4 gives 0.75 instead of 0. A total of 0 gives 1.0
        // rather than dividing by zero.
        instance.runOnUiThread(new Runnable() { @Override public void run() { instance.showProgress(total > 0 ? (double) done / total : 1.0); } });
    }

    //---------------------------------------------------------------------------------------//
    static void onAssemblyComplete() {
        // Hides and resets the bar on the UI thread; hideProgress also stops both bar animations.
        instance.runOnUiThread(new Runnable() { @Override public void run() { instance.hideProgress(); } });
    }

    //---------------------------------------------------------------------------------------//
    static void onWorkerDone(final int elementIndex) {
        // Runs on the main thread from the post service, with the KERNEL lock held.
        instance.console.logKernel("SUB-ELEMENT " + elementIndex + " : ASSEMBLY COMPLETE;");
    }

    //---------------------------------------------------------------------------------------//
    static void onOutOfMemory() {
        // Reports the failure twice: a line in the console's error channel and a dialog that stays
        // until closed.
        instance.runOnUiThread(new Runnable() { @Override public void run() {
            instance.console.logError("OUT-OF-MEMORY : the mesh does not fit into the available memory;");
            instance.showMessage("Out-of-Memory", "<b>Warning</b>: the assembled mesh does not fit into the available memory.");
        } });
    }

    //---------------------------------------------------------------------------------------//
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first. Only after it are the activity's resources and files
        // directory safe to read below.
        super.onCreate(savedInstanceState);
        instance = this;
        // Replaces the system density read at class load. Later dpToPx calls use the activity's
        // value.
        density = getResources().getDisplayMetrics().density;
        // A previous activity in this process left its panels in EditorState's listener arrays.
        EditorState.sizeListenerArray = null;
        EditorState.valueListenerArray = null;

        // QMSHUtility sets initialised before onCreate, so utilityMode is fixed for the activity's
        // life.
        utilityMode = initialised;
        workDir = getFilesDir();
        // The kernel must exist before the mode is pushed into it and before any panel can run a
        // script.
        KERNEL.createKernel();
        KERNEL.setExecuteMode(executeMode);
        // Keeps the run dialog's highlighted row in step with the mode the kernel actually uses.
        selectedMode = executeMode.ordinal();
        ready = true;

        contentRoot = new FluentLayout(this);
        // The root is attached at once; every frame view below is added to it in buildFrame.
        setContentView(contentRoot);

        // Build order: the keyboard's constructor needs the editor, and every panel must exist
        // before the listener slots are read by the first setOrientation and setSizeMode.
        console = new ConsoleView(this);
        codeEditor = new CodeEditorPanel(this);
        keyboard = new KeyboardLayout(this);
        // The keyboard is reached through its static instance, so the editor panel has to exist
        // before it is set as the keyboard's controller.
        KeyboardLayout.instance.controller = codeEditor;
        meshPanelHolder = new GeometryViewerPane(this);
        referencePanel = new ReferencePanel(this);
        symbolPanel = new SymbolPanel(this);
        fileBrowser = new FileBrowser(this);
        scriptManager = new ScriptManager(this, dpToPx(15));
        settingsPanel = new SettingsPanel(this);
        keyboardPanel = new KeyboardPanel(this);
        numberPad = new NumberPadView(this);

        // buildFrame must precede registerListeners. sizeListenerF2 writes tabBarParams,
        // columnParams, progressParams and the browser box's params, all created in buildFrame.
        // wirePanels in between only needs the panels.
        buildFrame();
        wirePanels();
        registerListeners();

        // Everything starts hidden. The editor tab selected at the end of onCreate decides what is
        // shown first.
        KeyboardLayout.setKeyboardVisible(false);
        keyboardPanel.setKeyboardVisible(false);
        numberPad.setActive(false);

        // The first orientation push runs the size listeners filled above. That applies the 40 dp
        // or 50 dp tab bar height for the current orientation.
        EditorState.setOrientation(currentOrientation(getResources().getConfiguration()));

        if (initialised) {
            // Only the start-up path from QMSHUtility drives these two listeners with its stored
            // theme and orientation.
            selectionListener.onValueChanged(themeStyle);
            sizeListener.onSizeChanged(orientation);
        }
        // The viewer's theme colours (its clear colour) come only from the theme listener.
        else EditorState.valueListenerO.onValueChanged(EditorState.getSizeMode());

        // A fresh script is created first, so the editor always has an active script. An external
        // file, when given, is then opened as a further entry.
        scriptManager.newScript();
        if (initialised) {
            scriptManager.openExternal(new File(path).getName(), data);
        }
        console.logSystem("QMSH-EDITOR STARTED" + (utilityMode ? " (UTILITY MODE)" : "") + " : work directory " + workDir.getAbsolutePath() + ";");
        // The utility keeps its own cache names, so only the editor restores a session. The
        // session's mesh is read before the default mesh's assembly overwrites its cache file.
        if (utilityMode || !restoreSession()) meshPanelHolder.geometryView.loadDefaultMesh();
        // Runs last, so the editor page is the only visible page and the status row shows its
        // title.
        selectTab(TAB_EDITOR);
    }

    //---------------------------------------------------------------------------------------//
    @Override protected void onPause()
    {
        super.onPause();
        // Both GL views are paused and resumed together, matching onResume.
        meshPanelHolder.geometryView.glView.pauseAll();
        meshPanelHolder.geometryView.captureGlView.pauseAll();
        // Every pause writes the whole session, so the state on disk survives even if the process
        // is later killed without onDestroy.
        if (!utilityMode) saveSession();
    }

    //---------------------------------------------------------------------------------------//
    @Override protected void onResume()
    {
        super.onResume();
        meshPanelHolder.geometryView.glView.resumeAll();
        meshPanelHolder.geometryView.captureGlView.resumeAll();
    }

    //---------------------------------------------------------------------------------------//
    @Override public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        EditorState.setOrientation(currentOrientation(configuration));
    }

    //---------------------------------------------------------------------------------------//
    @Override public void onBackPressed()
    {
        // Back closes the top-most overlay, or brings back the tab bar the system keyboard hid.
        if (fullScreen || overlayShown1 || overlayShown2 || overlayShown3 || overlayShown4 || overlayShown5
                || overlayShown6 || overlayShown7 || overlayShown8 || overlayShown9 || overlayShown10) closeOverlay();
        else super.onBackPressed();
    }

    //---------------------------------------------------------------------------------------//
    private static int currentOrientation(Configuration configuration) {
        // Any configuration that is not landscape, including an undefined one, maps to portrait.
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                EditorState.OrientationMode.LANDSCAPE : EditorState.OrientationMode.PORTRAIT;
    }

    //---------------------------------------------------------------------------------------//
    private int toolbarHeight(int orientationMode) {
        // With density 2.0 this gives 80 px in portrait and 100 px in landscape.
        return dpToPx(orientationMode == EditorState.OrientationMode.LANDSCAPE ? 50 : 40);
    }

    //---------------------------------------------------------------------------------------//
    private CenteredText button(String text, View.OnClickListener listener) {
        // Size modes 1 to 3 become indexes 0 to 2 into the colour arrays.
        final int k = EditorState.getSizeMode() - 1;
        CenteredText b = new CenteredText(this).clearPadding().withTextSize(13).withText(text)
                .withTextColor(TEXT_COLORS[k]).withBackgroundColor(FRAME_COLORS[k]);
        // Width 0 with weight 1 makes the buttons of one row share its width equally, with 2 dp
        // margins on every side.
        b.setLayoutParams(Layouts.newLinearParams(0, dpToPx(40), 1.0f, dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2)));
        b.setOnClickListener(listener);
        // Registered so applyFrameTheme can recolour the button later; buttons not added here
        // would keep their first theme.
        frameViews.add(b);
        return b;
    }

    //---------------------------------------------------------------------------------------//
    private ColumnHeaderRow menuRow(String title, String subtitle, View.OnClickListener listener) {
        ColumnHeaderRow row = new ColumnHeaderRow(this, title, subtitle, PANEL_COLORS, TEXT_COLORS, PANEL_COLORS,
                SUBTITLE_COLORS, dpToPx(40), dpToPx(8), dpToPx(96),
                Layouts.newLinearParams(Layouts.MATCH_PARENT, dpToPx(40), 0, 0, 0, 0, dpToPx(1)), EditorState.getSizeMode());
        row.setOnClickListener(listener);
        // The subtitle view gets the same listener, so a tap on either part of the row does the
        // same thing.
        row.subtitleView.setOnClickListener(listener);
        frameViews.add(row);
        return row;
    }

    //---------------------------------------------------------------------------------------//
    private FluentLayout overlayLayer(View box) {
        FluentLayout layer = new FluentLayout(this);
        // The layer fills the root, so its dim colour covers the whole frame behind the box.
        layer.setLayoutParams(Layouts.newRelativeParams(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT));
        layer.setBackgroundColor(DIM_COLORS[EditorState.getSizeMode() - 1]);
        // Taps on the dimmed area are taken, so nothing under the overlay reacts.
        layer.setClickable(true);
        layer.addView(box);
        // Layers start hidden; the set...Shown methods toggle them.
        Layouts.setVisibility(layer, false);
        return layer;
    }

    //---------------------------------------------------------------------------------------//
    private BuilderLinearLayout overlayBox(int height) {
        BuilderLinearLayout box = new BuilderLinearLayout(this).withPadding(dpToPx(4));
        box.setOrientation(Layouts.VERTICAL);
        // Centred in the layer with 16 dp side margins. The height is a fixed value, MATCH_PARENT
        // or WRAP_CONTENT as each caller passes.
        box.setLayoutParams(Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, height, dpToPx(16), 0, dpToPx(16), 0, RelativeLayout.CENTER_IN_PARENT));
        box.setBackgroundColor(FRAME_COLORS[EditorState.getSizeMode() - 1]);
        frameViews.add(box);
        return box;
    }

    //---------------------------------------------------------------------------------------//
    private void buildFrame()
    {
        final int k = EditorState.getSizeMode() - 1;
        // Built with the portrait height. The first setOrientation in onCreate runs
        // sizeListenerF2, which sets the height for the real orientation.
        final int bar = toolbarHeight(EditorState.OrientationMode.PORTRAIT);
        final int status = dpToPx(24);
        contentRoot.setBackgroundColor(PANEL_COLORS[k]);

        // status line (showStatus) over the content column
        statusRow = new ColumnHeaderRow(this, PANEL_TITLES[0], "\u2192 System Log", FRAME_COLORS, TEXT_COLORS, FRAME_COLORS,
                SUBTITLE_COLORS, status, dpToPx(8), dpToPx(96),
                Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, status, 0, 0, 0, 0, Layouts.ALIGN_PARENT_TOP), k + 1);

        // the pages, stacked, with the console below them when it is shown
        FluentLayout pageFrame = new FluentLayout(this).withPadding(0);
        // Weight 3 here against the console's weight 2. With both shown on a 1000 px column the
        // pages get 600 px and the console 400 px; with the console GONE the pages get it all.
        pageFrame.setLayoutParams(Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 3.0f, 0, 0, 0, 0));
        BuilderLinearLayout examples = new BuilderLinearLayout(this).withPadding(0);
        examples.setOrientation(Layouts.VERTICAL);
        // The section list and the item list share the page; the footer keeps its own height.
        examples.addView(symbolPanel.rootLayout, Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 1.0f, 0, 0, 0, 0));
        examples.addView(symbolPanel.contentLayout, Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 1.0f, 0, 0, 0, 0));
        examples.addView(symbolPanel.footerLayout, Layouts.newWrappedLinearParams(Layouts.MATCH_PARENT, Layouts.WRAP_CONTENT));
        // The order must match TAB_EDITOR to TAB_SETTINGS, because selectTab shows pages[tab].
        pages = new View[] {codeEditor.rootLayout, meshPanelHolder.layout, scriptManager.headerPanel, examples,
                referencePanel.rootLayout, settingsPanel.rootLayout};
        // Every page fills the same frame and they overlap. selectTab keeps exactly one of them
        // visible.
        for (View page : pages) {
            page.setLayoutParams(Layouts.newRelativeParams(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT));
            pageFrame.addView(page);
        }
        console.rootLayout.setLayoutParams(Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 2.0f, 0, 0, 0, 0));
        contentColumn = new BuilderLinearLayout(this).withPadding(0);
        contentColumn.setOrientation(Layouts.VERTICAL);
        contentColumn.addView(pageFrame);
        contentColumn.addView(console.rootLayout);
        // Top margin clears the status row and bottom margin clears the tab bar. setToolbarShown
        // and sizeListenerF2 change the bottom margin later.
        columnParams = Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT, 0, status, 0, bar);
        contentColumn.setLayoutParams(columnParams);

        // the content-pane tab bar
        tabBar = new BuilderLinearLayout(this).withPadding(0);
        tabBar.setOrientation(Layouts.HORIZONTAL);
        tabBar.setBackgroundColor(FRAME_COLORS[k]);
        tabBarParams = Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, bar, 0, 0, 0, 0, Layouts.ALIGN_PARENT_BOTTOM);
        tabBar.setLayoutParams(tabBarParams);
        tabs = new ColorSegment[TAB_TITLES.length];
        for (int i = 0; i < TAB_TITLES.length; i++) {
            // A final copy of the loop index for the listener below.
            final int tab = i;
            tabs[i] = new ColorSegment(this, TAB_TITLES[i], false, FRAME_COLORS, TEXT_COLORS, ACTIVE_COLORS, FRAME_COLORS,
                    'N', dpToPx(3), Layouts.newLinearParams(0, Layouts.MATCH_PARENT, 1.0f, 0, 0, 0, 0), k + 1);
            tabs[i].label.setTextSize(10);
            tabs[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                if (EditorState.isPickModeDefault()) playClick();
                // A tap on the page tab already shown toggles the console. selectTab then sees no
                // change and does not animate. Run, Menu and Console never become activeTab, so a
                // tap on them never takes this branch.
                if (tab == activeTab) setConsoleShown(!consoleShown);
                selectTab(tab);
            } });
            tabBar.addView(tabs[i]);
        }

        // the assembly progress bar, just above the tab bar
        progressBar = new ShimmerView(this, dpToPx(8));
        // 4 dp tall, bottom-aligned with a bottom margin of one tab bar height, so it sits
        // directly on the bar.
        progressParams = Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, dpToPx(4), 0, 0, 0, bar, Layouts.ALIGN_PARENT_BOTTOM);
        progressBar.setLayoutParams(progressParams);
        Layouts.setVisibility(progressBar, false);

        // Children added later are drawn above earlier ones. So the keyboards come after the tab
        // bar, and the overlay layers are added last of all.
        contentRoot.addView(statusRow);
        contentRoot.addView(contentColumn);
        contentRoot.addView(tabBar);
        contentRoot.addView(progressBar);
        // keyboards and value editors sit at the bottom of the root, over the tab bar
        contentRoot.addView(keyboard);
        contentRoot.addView(keyboard.keyRows);
        contentRoot.addView(keyboardPanel.previewView);
        contentRoot.addView(keyboardPanel);
        contentRoot.addView(keyboardPanel.buttonRow);
        contentRoot.addView(keyboardPanel.editRow);
        contentRoot.addView(numberPad.displayFrame);
        contentRoot.addView(numberPad);
        contentRoot.addView(numberPad.topRow);
        contentRoot.addView(numberPad.bottomRow);

        // file browser (Open)
        BuilderLinearLayout browserBox = overlayBox(Layouts.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) browserBox.getLayoutParams()).setMargins(0, status, 0, bar);
        browserBox.addView(fileBrowser.headerRow);
        browserBox.addView(fileBrowser.pathRow);
        browserBox.addView(fileBrowser.contentRow);
        // The listing takes all height left over by the header, path and button rows.
        fileBrowser.contentRow.setLayoutParams(Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 1.0f, 0, 0, 0, 0));
        BuilderLinearLayout browserButtons = new BuilderLinearLayout(this).withPadding(0);
        browserButtons.addView(button("Cancel", new View.OnClickListener() { @Override public void onClick(View v) { setBrowserShown(false); } }));
        browserBox.addView(browserButtons);
        browserLayer = overlayLayer(browserBox);

        // menu
        BuilderLinearLayout menuBox = overlayBox(Layouts.WRAP_CONTENT);
        // Each menu action first hides the menu, so the dialog or browser it opens is not stacked
        // on an open menu.
        menuBox.addView(menuRow("New", "create a new script", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); newFile(true); } }));
        menuBox.addView(menuRow("Open", "open a script file", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); openFile(); } }));
        menuBox.addView(menuRow("Save", "save the active script", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); saveFile(true); } }));
        menuBox.addView(menuRow("Run", "run the active script", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); setRunDialogShown(true); } }));
        for (int i = 0; i < EXPORT_FORMATS.length; i++) {
            // A final copy for the listener. The rows read "Export OBJ", "Export PLY" and so on,
            // each calling exportMesh with print false.
            final String format = EXPORT_FORMATS[i];
            menuBox.addView(menuRow("Export " + format.toUpperCase(), "write the mesh as a ." + format + " file", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); exportMesh(format, false); } }));
        }
        // Unlike the other rows, this one flips the option in place and leaves the menu open.
        colourRow = new OptionRow(this, "Colour-Data Export", null, exportColours, PANEL_COLORS, TEXT_COLORS, ACTIVE_COLORS, FRAME_COLORS,
                dpToPx(40), dpToPx(8), Layouts.newLinearParams(Layouts.MATCH_PARENT, dpToPx(40), 0, 0, 0, 0, dpToPx(1)), k + 1, false);
        colourRow.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            exportColours = !exportColours;
            colourRow.updateState(EditorState.getSizeMode(), exportColours);
        } });
        menuBox.addView(colourRow);
        // Uses the same STL path as Export STL, with print true passed to the writer.
        menuBox.addView(menuRow("3D Print", "write the mesh as a binary .stl file", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); exportMesh("stl", true); } }));
        menuBox.addView(menuRow("Quit", "close the editor", new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); confirmQuit(); } }));
        ScrollPanel menuScroll = new ScrollPanel(this).clearPadding();
        menuScroll.setLayoutParams(Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, Layouts.WRAP_CONTENT, 0, 0, 0, 0, RelativeLayout.CENTER_IN_PARENT));
        // The box now sits inside menuScroll, so overlayBox's centring relative params are
        // replaced. The scroll panel's own params do the centring instead.
        menuBox.setLayoutParams(new android.widget.FrameLayout.LayoutParams(Layouts.MATCH_PARENT, Layouts.WRAP_CONTENT));
        menuScroll.addView(menuBox);
        menuLayer = overlayLayer(menuScroll);
        // A tap on the dim area outside the box closes the menu. The other layers take such taps
        // without reacting.
        menuLayer.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setMenuShown(false); } });

        // run-script dialog
        BuilderLinearLayout runBox = overlayBox(Layouts.WRAP_CONTENT);
        StyledLabel runTitle = new StyledLabel(this).withPaddingAll(dpToPx(8)).withTextSize(14).withTextColor(TEXT_COLORS[k]);
        runTitle.setTypeface(Typeface.DEFAULT_BOLD);
        runTitle.setText("Run Script : Execution-Mode");
        frameViews.add(runTitle);
        runBox.addView(runTitle);
        modeRows = new OptionRow[EXECUTE_MODES.length];
        for (int i = 0; i < EXECUTE_MODES.length; i++) {
            final int mode = i;
            modeRows[i] = new OptionRow(this, EXECUTE_MODES[i], null, i == selectedMode, PANEL_COLORS, TEXT_COLORS, ACTIVE_COLORS, FRAME_COLORS,
                    dpToPx(40), dpToPx(8), Layouts.newLinearParams(Layouts.MATCH_PARENT, dpToPx(40), 0, 0, 0, 0, dpToPx(1)), k + 1, false);
            // Choosing a row only moves the highlight; all rows are updated, so exactly one shows
            // as active.
            modeRows[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                selectedMode = mode;
                for (int j = 0; j < modeRows.length; j++) modeRows[j].updateState(EditorState.getSizeMode(), j == mode);
            } });
            runBox.addView(modeRows[i]);
        }
        BuilderLinearLayout runButtons = new BuilderLinearLayout(this).withPadding(0);
        runButtons.addView(button("Cancel", new View.OnClickListener() { @Override public void onClick(View v) { setRunDialogShown(false); } }));
        runButtons.addView(button("Run", new View.OnClickListener() { @Override public void onClick(View v) {
            setRunDialogShown(false);
            // The mode is applied only when Run is pressed, just before runScript reads it for its
            // log line.
            KERNEL.setExecuteMode(KERNEL.ExecuteMode.values()[selectedMode]);
            runScript();
        } }));
        runBox.addView(runButtons);
        runLayer = overlayLayer(runBox);

        // the one dialog: title, HTML body, previous / cancel / OK / next
        BuilderLinearLayout dialogBox = overlayBox(dpToPx(360));
        infoTitle = new StyledLabel(this).withPaddingAll(dpToPx(8)).withTextSize(14).withTextColor(TEXT_COLORS[k]);
        infoTitle.setTypeface(Typeface.DEFAULT_BOLD);
        infoScroll = new ScrollPanel(this).clearPadding();
        infoScroll.setLayoutParams(Layouts.newLinearParams(Layouts.MATCH_PARENT, 0, 1.0f, 0, 0, 0, 0));
        infoBody = new StyledLabel(this).withPaddingAll(dpToPx(8)).withTextSize(12).withTextColor(TEXT_COLORS[k]);
        infoScroll.addView(infoBody);
        BuilderLinearLayout dialogButtons = new BuilderLinearLayout(this).withPadding(0);
        // runDialogStep receives the field's value before it hides the dialog. Hiding nulls
        // prevStep, nextStep and pendingOk, but the step already passed still runs.
        prevButton = button("Previous", new View.OnClickListener() { @Override public void onClick(View v) { runDialogStep(prevStep); } });
        // Close only hides; hiding drops any pending steps without running them.
        cancelButton = button("Close", new View.OnClickListener() { @Override public void onClick(View v) { setInfoPanelShown(false); } });
        okButton = button("OK", new View.OnClickListener() { @Override public void onClick(View v) { runDialogStep(pendingOk); } });
        nextButton = button("Next", new View.OnClickListener() { @Override public void onClick(View v) { runDialogStep(nextStep); } });
        dialogButtons.addView(prevButton);
        dialogButtons.addView(cancelButton);
        dialogButtons.addView(okButton);
        dialogButtons.addView(nextButton);
        dialogBox.addView(infoTitle);
        dialogBox.addView(infoScroll);
        dialogBox.addView(dialogButtons);
        dialogLayer = overlayLayer(dialogBox);

        contentRoot.addView(browserLayer);
        contentRoot.addView(menuLayer);
        contentRoot.addView(runLayer);
        // MeshViewPanel builds the capture panel but leaves it to the activity to show.
        contentRoot.addView(meshPanelHolder.geometryView.bottomPanel);
        Layouts.setVisibility(meshPanelHolder.geometryView.bottomPanel, false);
        contentRoot.addView(dialogLayer);
    }

    //---------------------------------------------------------------------------------------//
    private void wirePanels()
    {
        scriptManager.listener = new ScriptManager.ScriptListener() {
            @Override public void onScriptSelected(ScriptEntry entry, boolean userAction) {
                // The entry's footer holds its current text. The cursor is restored only when a
                // position was stored, that is when index is 0 or more.
                codeEditor.setSourceText(entry.footer, true);
                if (entry.index >= 0) codeEditor.setCursorPosition(entry.index);
            }
        };

        symbolPanel.symbolListener = new SymbolPanel.SymbolListener() {
            @Override public void onSymbolSelected(String tab, String tag, String script, String text) {
                // The example's text becomes a new script entry, as openExample shows.
                openExample(tab, tag, script);
            }
        };
        symbolPanel.descriptionListener = new SymbolPanel.DescriptionListener() {
            @Override public void onDescriptionChanged(String description) {
                // Index 4 is "Examples" in PANEL_TITLES, so the status row names the page the
                // description comes from.
                showStatus(4, "\u2192 " + description);
            }
        };

        fileBrowser.rootDir = getExternalFilesDir(null);
        // Open and Save start at the browser's root folder until the user navigates elsewhere.
        browserDir = fileBrowser.rootDir;
        fileBrowser.dirChangedListener = new FileCallback() {
            @Override public void accept(File dir) { browserDir = dir; }
        };
        fileBrowser.fileSelectedListener = new FileCallback() {
            @Override public void accept(File file) { openScriptFile(file); }
        };

        final MeshViewPanel meshView = meshPanelHolder.geometryView;
        // Discarding only logs and hides the capture panel; the bitmap is not written.
        meshView.cancelText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            console.logFileIo("SNAPSHOT DISCARDED : " + meshView.captureTimestamp + ";");
            setBusy(false);
        } });
        meshView.saveText.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The bitmap and timestamp are read from the panel when Save is tapped, then the panel
            // is hidden.
            saveSnapshot(meshView.snapshotBitmap, meshView.captureTimestamp);
            setBusy(false);
        } });
    }

    //---------------------------------------------------------------------------------------//
    private void registerListeners()
    {
        // Panels fill their own slots (H to M, orientationListeners, B2 and C2) in their
        // constructors; these are the ones only the activity can fill.
        final ReferencePanel rp = referencePanel;
        final MeshViewPanel mv = meshPanelHolder.geometryView;
        final ParameterView pv = meshPanelHolder.parameterPane;
        // The reference builds some listeners only when its lists are first opened, so these
        // read the fields at call time.
        EditorState.valueListenerN = new EditorState.ValueListener() { @Override public void onValueChanged(int m) {
            if (rp.letterThemeListener != null) rp.letterThemeListener.onValueChanged(m);
            if (rp.tabThemeListener != null) rp.tabThemeListener.onValueChanged(m);
            if (rp.infoThemeListener != null) rp.infoThemeListener.onValueChanged(m);
            if (rp.symbolThemeListener != null) rp.symbolThemeListener.onValueChanged(m);
            if (rp.articleThemeListener != null) rp.articleThemeListener.onValueChanged(m);
        } };
        // MeshViewPanel's and ParameterView's callbacks take a 0-based theme index.
        EditorState.valueListenerO = new EditorState.ValueListener() { @Override public void onValueChanged(int m) {
            // The four callbacks run in this order and then the view is reset. A theme change
            // therefore also resets the viewer's view.
            mv.colourListener.accept(m - 1);
            mv.optionChangeListener.accept(m - 1);
            mv.colourFunctionListener.accept(m - 1);
            mv.viewOptionListener.accept(m - 1);
            mv.resetView();
        } };
        EditorState.valueListenerP = new EditorState.ValueListener() { @Override public void onValueChanged(int m) {
            pv.themeListener.accept(m - 1);
            pv.themeListener1.accept(m - 1);
            pv.abortListener.accept(m - 1);
            if (pv.sliderActions != null) {
                // Slider actions exist only once the parameter pane has built sliders. Both the
                // array and its entries are checked for null.
                for (IntCallback action : pv.sliderActions) if (action != null) action.accept(m - 1);
            }
        } };
        EditorState.valueListenerQ = new EditorState.ValueListener() { @Override public void onValueChanged(int m) {
            // Recolours the browser and the frame, and invalidates the two example lists and the
            // scripts page so they redraw with the new theme.
            fileBrowser.setTheme(m - 1);
            symbolPanel.rootLayout.invalidate();
            symbolPanel.contentLayout.invalidate();
            scriptManager.headerPanel.invalidate();
            applyFrameTheme(m - 1);
        } };

        EditorState.sizeListenerD2 = new EditorState.SizeListener() { @Override public void onSizeChanged(int s) {
            if (rp.sizeListener != null) rp.sizeListener.onSizeChanged(s);
        } };
        // The viewer's listener object is stored once. Replacing mv.sizeListener later would not
        // reach this slot.
        EditorState.sizeListenerE2 = mv.sizeListener;
        EditorState.sizeListenerF2 = new EditorState.SizeListener() { @Override public void onSizeChanged(int s) {
            pv.applyTheme(s);
            // The tab bar is 40dp tall in portrait and 50dp in landscape (the editor reserves
            // the same height above its keyboard).
            final int bar = toolbarHeight(s);
            tabBarParams.height = bar;
            // While the tab bar is hidden, the column keeps reaching the bottom of the screen
            // after a rotation.
            columnParams.bottomMargin = fullScreen ? 0 : bar;
            progressParams.bottomMargin = bar;
            ((RelativeLayout.LayoutParams) ((View) fileBrowser.headerRow.getParent()).getLayoutParams()).bottomMargin = bar;
            // The params were changed in place, so a layout request is needed for the new sizes to
            // take effect.
            contentRoot.requestLayout();
        } };
    }

    //---------------------------------------------------------------------------------------//
    private void applyFrameTheme(int k)
    {
        contentRoot.setBackgroundColor(PANEL_COLORS[k]);
        tabBar.setBackgroundColor(FRAME_COLORS[k]);
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].updateColors(k);
            // updateColors takes the 0-based index, while updateAlternate takes the 1-based size
            // mode, hence k + 1.
            tabs[i].updateAlternate(k + 1, i == activeTab);
        }
        statusRow.setBackgroundColor(FRAME_COLORS[k]);
        statusRow.titleView.setTextColor(TEXT_COLORS[k]);
        statusRow.titleView.setBackgroundColor(FRAME_COLORS[k]);
        statusRow.subtitleView.setTextColor(SUBTITLE_COLORS[k]);
        // The option rows are not in frameViews, so they are themed here.
        colourRow.applyTheme(k);
        for (OptionRow row : modeRows) row.applyTheme(k);
        for (FluentLayout layer : new FluentLayout[] {browserLayer, menuLayer, runLayer, dialogLayer}) {
            layer.setBackgroundColor(DIM_COLORS[k]);
        }
        // Menu rows get panel colours, buttons get frame colours and text colour, and labels get
        // text colour only. Anything else in the list, which here is the overlay boxes, gets the
        // frame background.
        for (View view : frameViews) {
            if (view instanceof ColumnHeaderRow) {
                ColumnHeaderRow row = (ColumnHeaderRow) view;
                row.setBackgroundColor(PANEL_COLORS[k]);
                row.titleView.setTextColor(TEXT_COLORS[k]);
                row.titleView.setBackgroundColor(PANEL_COLORS[k]);
                row.subtitleView.setTextColor(SUBTITLE_COLORS[k]);
            }
            else if (view instanceof CenteredText) {
                ((CenteredText) view).setTextColor(TEXT_COLORS[k]);
                view.setBackgroundColor(FRAME_COLORS[k]);
            }
            else if (view instanceof StyledLabel) ((StyledLabel) view).setTextColor(TEXT_COLORS[k]);
            else view.setBackgroundColor(FRAME_COLORS[k]);
        }
        // The dialog's title and body are not in frameViews, so they are recoloured separately.
        infoTitle.setTextColor(TEXT_COLORS[k]);
        infoBody.setTextColor(TEXT_COLORS[k]);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Shows a page, or runs a tab bar action; the Console button toggles the console. A tap on
     * the active tab also toggles it (the tab bar's listener), a call from the code does not.
     */
    final void selectTab(int tab)
    {
        // These three tabs return before activeTab or any page changes. The page shown stays as it
        // was.
        if (tab == TAB_RUN) { setRunDialogShown(true); return; }
        if (tab == TAB_MENU) { setMenuShown(true); return; }
        if (tab == TAB_CONSOLE) { setConsoleShown(!consoleShown); return; }
        // Only a real change animates; the new page slides in from 24 dp to the right.
        if (tab != activeTab) animateIn(pages[tab], dpToPx(24));
        activeTab = tab;
        for (int i = 0; i < pages.length; i++) Layouts.setVisibility(pages[i], i == tab);
        // Selecting the editor clears all five page flags, so closeOverlay and Back fall through
        // to the other overlays.
        overlayShown1 = tab == TAB_VIEWER;
        overlayShown2 = tab == TAB_SCRIPTS;
        overlayShown3 = tab == TAB_EXAMPLES;
        overlayShown4 = tab == TAB_REFERENCE;
        overlayShown5 = tab == TAB_SETTINGS;
        final int sizeMode = EditorState.getSizeMode();
        for (int i = 0; i < tabs.length; i++) tabs[i].updateAlternate(sizeMode, i == tab);
        // Leaving the editor hides both keyboards and collapses the space the editor reserved
        // below its text.
        if (tab != TAB_EDITOR) {
            codeEditor.hideKeyboard();
            KeyboardLayout.setKeyboardVisible(false);
            codeEditor.setBottomHeight(0);
        }
        // The number pad and keyboard panel serve the viewer, so any other page hides them.
        if (tab != TAB_VIEWER) {
            numberPad.setActive(false);
            keyboardPanel.setKeyboardVisible(false);
        }
        // The title uses TAB_TITLES, while showStatus names panels from PANEL_TITLES, so their
        // wording can differ.
        statusRow.titleView.setText(TAB_TITLES[tab]);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * With User-Interface Animations enabled, the view coming in fades in and slides in by dx
     * pixels. The caller has already shown it; the animation only decorates that.
     */
    private void animateIn(View view, int dx)
    {
        // The animation only runs when EditorState.isFullScreen() is true. Returning early leaves
        // the view shown without animation, since the caller already made it visible.
        if (!EditorState.isFullScreen()) return;
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new AlphaAnimation(0.0f, 1.0f));
        // The view moves from dx pixels right of its place to its place. Overlays pass dx = 0, so
        // they only fade in.
        animation.addAnimation(new TranslateAnimation(dx, 0, 0, 0));
        animation.setDuration(200);
        view.startAnimation(animation);
    }

    //---------------------------------------------------------------------------------------//
    final void setConsoleShown(boolean shown)
    {
        consoleShown = shown;
        // GONE rather than INVISIBLE, so the console frees its weight and the page frame takes the
        // full column height.
        console.rootLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    //---------------------------------------------------------------------------------------//
    final void showStatus(int panelIndex, String text)
    {
        // panelIndex must be 0 to 6, the range of PANEL_TITLES.
        statusRow.titleView.setText(PANEL_TITLES[panelIndex]);
        statusRow.subtitleView.setText(text);
    }

    //---------------------------------------------------------------------------------------//
    final void logMessage(String message)
    {
        console.logSystem(message);
    }

    //---------------------------------------------------------------------------------------//
    final void refreshUi()
    {
        contentRoot.invalidate();
    }

    //---------------------------------------------------------------------------------------//
    final void playClick()
    {
        // Uses the virtual-key haptic constant; the root view performs it.
        contentRoot.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    //---------------------------------------------------------------------------------------//
    final void showError(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // dialog ------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------//
    final void showMessage(String title, String html)
    {
        // Hiding first clears pendingOk, prevStep and nextStep. A message therefore shows only the
        // Close button, even if steps were set before the call.
        setInfoPanelShown(false);
        infoTitle.setText(title);
        infoBody.setText(Html.fromHtml(html));
        // Each new message starts at the top of its body.
        infoScroll.setScrollY(0);
        setInfoPanelShown(true);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Cancel only hides the dialog; OK hides it and then runs onOk.
     */
    final void showConfirmDialog(String title, String html, String cancelLabel, String okLabel, TaskStep onOk)
    {
        // Hiding clears the old actions; pendingOk is set after that, otherwise the hide would
        // null it again.
        setInfoPanelShown(false);
        infoTitle.setText(title);
        infoBody.setText(Html.fromHtml(html));
        infoScroll.setScrollY(0);
        // These labels stay until the next dialog. A dialog without pendingOk sets Cancel back to
        // "Close", and OK is only visible after this method sets its label.
        cancelButton.setText(cancelLabel);
        okButton.setText(okLabel);
        pendingOk = onOk;
        setInfoPanelShown(true);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Showing lays out the buttons for what is pending: OK only for a confirm, previous and next
     * only for their steps. Hiding drops the pending actions.
     */
    final void setInfoPanelShown(boolean shown)
    {
        if (shown) {
            // Visibility is decided at show time from whatever is pending. Example: with only
            // nextStep set, the dialog shows Close and Next.
            Layouts.setVisibility(okButton, pendingOk != null);
            if (pendingOk == null) cancelButton.setText("Close");
            Layouts.setVisibility(prevButton, prevStep != null);
            Layouts.setVisibility(nextButton, nextStep != null);
        }
        else {
            // Every way of closing comes through here, so no stale action survives into the next
            // dialog.
            pendingOk = null;
            prevStep = null;
            nextStep = null;
        }
        // Flag 10 is checked first by closeOverlay, so Back always closes the dialog before any
        // other overlay.
        overlayShown10 = shown;
        Layouts.setVisibility(dialogLayer, shown);
        if (shown) animateIn(dialogLayer, 0);
    }

    //---------------------------------------------------------------------------------------//
    private void runDialogStep(TaskStep step)
    {
        setInfoPanelShown(false);
        // Hides before executing, so a step can open a new dialog without it being hidden again.
        if (step != null) step.execute();
    }

    // overlays ----------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------//
    final void setMenuShown(boolean shown)
    {
        // Flag 7 is the menu's entry in closeOverlay's order.
        overlayShown7 = shown;
        Layouts.setVisibility(menuLayer, shown);
        if (shown) animateIn(menuLayer, 0);
    }

    //---------------------------------------------------------------------------------------//
    final void setToolbarShown(boolean shown)
    {
        // Hiding the tab bar gives its height to the content column; showing it takes the height
        // for the current orientation.
        fullScreen = !shown;
        Layouts.setVisibility(tabBar, shown);
        columnParams.bottomMargin = shown ? toolbarHeight(EditorState.getOrientation()) : 0;
        contentRoot.requestLayout();
    }

    //---------------------------------------------------------------------------------------//
    final void setRunDialogShown(boolean shown)
    {
        // Flag 8; hiding does not touch selectedMode or the kernel's mode.
        overlayShown8 = shown;
        Layouts.setVisibility(runLayer, shown);
        if (shown) animateIn(runLayer, 0);
    }

    //---------------------------------------------------------------------------------------//
    final void setBrowserShown(boolean shown)
    {
        // Flag 6; hiding does not change browserDir.
        overlayShown6 = shown;
        Layouts.setVisibility(browserLayer, shown);
        if (shown) animateIn(browserLayer, 0);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Shows or hides the snapshot capture panel.
     */
    final void setBusy(boolean shown)
    {
        // Flag 9. Unlike the Cancel text, this hide does not log a discarded snapshot.
        overlayShown9 = shown;
        Layouts.setVisibility(meshPanelHolder.geometryView.bottomPanel, shown);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Hides the top-most overlay; a page shown over the editor counts as one.
     */
    final void closeOverlay()
    {
        // One overlay per call, in this order: dialog, capture panel, run dialog, menu, browser,
        // then any page other than the editor. A hidden tab bar comes last.
        if (overlayShown10) setInfoPanelShown(false);
        else if (overlayShown9) setBusy(false);
        else if (overlayShown8) setRunDialogShown(false);
        else if (overlayShown7) setMenuShown(false);
        else if (overlayShown6) setBrowserShown(false);
        else if (overlayShown1 || overlayShown2 || overlayShown3 || overlayShown4 || overlayShown5) selectTab(TAB_EDITOR);
        // the system keyboard hid the tab bar (CodeEditorPanel.showKeyboardInitial)
        else if (fullScreen) setToolbarShown(true);
    }

    //---------------------------------------------------------------------------------------//
    final void openParameters()
    {
        // Opens the parameter pane of the viewer page.
        meshPanelHolder.parameterPane.setExpanded(true);
    }

    //---------------------------------------------------------------------------------------//
    private void showProgress(double ratio)
    {
        // Shown only with the Assembler Progress Animations setting on.
        if (!EditorState.isTouchEnabled()) return;
        // The animations start only when the bar first appears. Later progress calls just resize
        // it.
        if (!isVisible(progressBar)) {
            Layouts.setVisibility(progressBar, true);
            progressBar.bar.startAnimation(progressBar.slideAnimation);
            progressBar.container.startAnimation(progressBar.fadeAnimation);
        }
        // The ratio runs from 0 to 1; onAssemblyProgress sends done / total.
        progressBar.setWidthRatio(ratio);
    }

    //---------------------------------------------------------------------------------------//
    private void hideProgress()
    {
        // Resets the width and stops both animations, so the next showProgress restarts them from
        // a hidden bar.
        progressBar.setWidthRatio(1.0);
        progressBar.bar.clearAnimation();
        progressBar.container.clearAnimation();
        Layouts.setVisibility(progressBar, false);
    }

    // scripts -----------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------//
    final void newFile(boolean fromUser)
    {
        // The new script is created first, then the editor page is shown for it.
        scriptManager.newScript();
        selectTab(TAB_EDITOR);
    }

    //---------------------------------------------------------------------------------------//
    final void openFile()
    {
        setBrowserShown(true);
        // A new File object, so the browser lists the folder again (navigateTo compares by reference).
        fileBrowser.navigateTo(browserDir.getAbsoluteFile());
    }

    //---------------------------------------------------------------------------------------//
    private void openScriptFile(File file)
    {
        final String text;
        try {
            // The whole file is read as UTF-8 into one string.
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch(Exception ex) {
            console.logFileIo("OPEN FAILED : " + file.getAbsolutePath() + ";");
            showError("Error - the file could not be read: " + file.getName());
            // On failure the browser stays open, so another file can be chosen.
            return;
        }
        ScriptEntry entry = new ScriptEntry(ScriptEntry.EntrySource.FILE);
        entry.title = file.getName();
        // summary keeps the absolute path, which saveFile uses to write a FILE script back to the
        // same place.
        entry.summary = file.getAbsolutePath();
        // tag and footer start equal. saveFile sets tag to the footer again after each write.
        entry.tag = text;
        entry.footer = text;
        scriptManager.addScriptRow("file", entry.title, entry);
        scriptManager.selectScript(entry, true);
        console.logFileIo("OPENED : " + entry.summary + " (" + text.length() + " bytes);");
        setBrowserShown(false);
        selectTab(TAB_EDITOR);
    }

    //---------------------------------------------------------------------------------------//
    private void openExample(String id, String group, String script)
    {
        // An EXAMPLE entry has no path, so its first save writes a new file into the browser
        // folder.
        ScriptEntry entry = new ScriptEntry(ScriptEntry.EntrySource.EXAMPLE);
        entry.title = id;
        entry.subtitle = group;
        entry.tag = script;
        entry.footer = script;
        // Each opening adds another row; choosing the same example twice gives two entries.
        scriptManager.addScriptRow("e.g.", entry.title, entry);
        scriptManager.selectScript(entry, true);
        selectTab(TAB_EDITOR);
    }

    //---------------------------------------------------------------------------------------//
    /**
     * A FILE script is written to its own path. Any other script is written as title.qmsh into
     * the browser's current folder, or title-2.qmsh, ... where that name is taken, and becomes a
     * FILE script.
     */
    final void saveFile(boolean fromUser)
    {
        // saveActive runs before the footer is read below.
        scriptManager.saveActive();
        final ScriptEntry entry = scriptManager.activeScript;
        // With no active script nothing is written or logged.
        if (entry == null) return;
        File file = entry.source == ScriptEntry.EntrySource.FILE ?
                new File(entry.summary) : new File(browserDir, entry.title + ".qmsh");
        // Only non-FILE scripts probe for a free name. Example: with cube.qmsh and cube-2.qmsh
        // present, the script is written as cube-3.qmsh. FILE scripts overwrite their own path.
        for (int i = 2; entry.source != ScriptEntry.EntrySource.FILE && file.exists(); i++) file = new File(browserDir, entry.title + "-" + i + ".qmsh");
        try {
            // Files.write with no options creates the file or truncates an existing one before
            // writing.
            Files.write(file.toPath(), entry.footer.getBytes(StandardCharsets.UTF_8));
        }
        catch(Exception ex) {
            console.logFileIo("SAVE FAILED : " + file.getAbsolutePath() + ";");
            showError("Error - the file could not be written: " + file.getAbsolutePath());
            return;
        }
        // After a successful write the saved text equals the current text.
        entry.tag = entry.footer;
        if (entry.source != ScriptEntry.EntrySource.FILE) {
            entry.source = ScriptEntry.EntrySource.FILE;
            entry.body = "file";
            // The title becomes the file name with its extension, so a script first titled cube is
            // titled cube.qmsh from here on.
            entry.title = file.getName();
            entry.summary = file.getAbsolutePath();
            entry.label.setText(entry.title);
        }
        // Redraws the script's row so its new title and state are shown.
        entry.container.invalidate();
        console.logFileIo("SAVED : " + file.getAbsolutePath() + " (" + entry.footer.length() + " bytes);");
    }

    //---------------------------------------------------------------------------------------//
    private void saveSnapshot(Bitmap bitmap, String timestamp)
    {
        // Snapshots go to the browser's root folder, not the current browserDir, and are named by
        // the capture timestamp.
        final File file = new File(fileBrowser.rootDir, timestamp + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            console.logFileIo("SNAPSHOT SAVED : " + file.getAbsolutePath() + ";");
        }
        catch(Exception ex) {
            console.logFileIo("SNAPSHOT FAILED : " + file.getAbsolutePath() + ";");
            showError("Error - the snapshot could not be written: " + file.getName());
        }
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Writes the shown meshes as script-title.format under the browser's root folder. The 3D
     * print form is a binary STL of the triangulated meshes.
     */
    final void exportMesh(String format, boolean print)
    {
        final MeshViewPanel meshView = meshPanelHolder.geometryView;
        final boolean stl = format.equals("stl");
        // STL export takes the viewer's edge meshes; OBJ, PLY and OFF take its display meshes.
        final ShadedMesh[] meshes = stl ? meshView.getEdgeMeshes() : meshView.getDisplayMeshes();
        // Only the first mesh is checked for null before the arrays are filled.
        if (meshes == null || meshes.length == 0 || meshes[0] == null) {
            showMessage(print ? "3D Print" : "Export", print ? Messages.PRINT_WARNING : Messages.EXPORT_WARNING);
            return;
        }
        final int n = meshes.length;
        final double[][] positions = new double[n][], normals = new double[n][];
        // Without colour data the exporters get no colour array at all: a null array is what
        // leaves the colour properties out of the PLY header and the C out of the OFF keyword.
        final double[][] colours = exportColours ? new double[n][] : null;
        final int[][] faces = new int[n][];
        final int[] faceSizes = new int[n], strides = new int[n];
        // Each per-mesh array holds the same index i for the same mesh, as the writers expect.
        for (int i = 0; i < n; i++) {
            positions[i] = meshes[i].positions;
            faces[i] = meshes[i].indices;
            faceSizes[i] = meshes[i].faceSize;
            strides[i] = meshes[i].componentCount;
            normals[i] = meshes[i].normals;
            if (exportColours) colours[i] = meshes[i].colors;
        }
        // The active script's title names the file. A saved script titled cube.qmsh exports as
        // cube.qmsh.obj, and with no active script the name is mesh.obj.
        final String title = scriptManager.activeScript == null ? "mesh" : scriptManager.activeScript.title;
        final File file = new File(fileBrowser.rootDir, title + "." + format);
        final String name = file.getAbsolutePath();
        boolean written;
        if (format.equals("obj")) written = MeshExporter2.writeObj(name, n, positions, faces, faceSizes, strides, normals, colours);
        else if (format.equals("ply")) written = MeshExporter2.writePly(name, n, positions, faces, faceSizes, strides, normals, colours, false);
        else if (format.equals("off")) written = MeshExporter2.writeOff(name, n, positions, faces, faceSizes, strides, normals, colours);
        else written = MeshExporter2.writeStl(name, n, positions, faces, strides, print);
        // A single log line reports print, export or failure. A failure also shows a toast.
        console.logFileIo((written ? (print ? "3D PRINT FILE WRITTEN : " : "EXPORTED : ") : "EXPORT FAILED : ") + name + ";");
        if (!written) showError("Error - the mesh could not be written: " + file.getName());
    }

    //---------------------------------------------------------------------------------------//
    private void confirmQuit()
    {
        // The unsaved count is computed when the dialog opens, not when Quit is pressed.
        showConfirmDialog("Quit", "<b>Close the editor?</b><br><br>" + scriptManager.countUnsaved() + " script(s) with unsaved changes.",
                "Cancel", "Quit", new TaskStep() { @Override public void execute() {
                    // Set before finish(), so the onPause that follows saves the session with the
                    // EXPLICIT marker.
                    quitRequested = true;
                    finish();
                } });
    }

    // running scripts ---------------------------------------------------------------------

    //---------------------------------------------------------------------------------------//
    /**
     * Parses and assembles the editor's script off the UI thread and loads the result into the
     * viewer. A #PARALLEL script is split into its sub-elements and assembled by the executor the
     * settings choose.
     */
    final void runScript()
    {
        // Runs first, so the active script's entry is updated before the run starts.
        scriptManager.saveActive();
        // The source text, launch time, timing flag and previous script are all read here on the
        // UI thread. The background thread only uses these copies.
        final String code = codeEditor.editText.getText();
        final long launchTime = System.currentTimeMillis();
        final boolean printTiming = EditorState.isSnapEnabled();
        // The previous run's script, kept for parameter synchronisation; it is null before the
        // first mesh is shown.
        final Script previous = meshPanelHolder.mesh == null ? null : meshPanelHolder.mesh.getSource();
        // Cleared for each run, so an abort request from an earlier run does not stop this one.
        abortRequested = false;
        console.logSystem("ASSEMBLY STARTED : " + (scriptManager.activeScript == null ? "" : scriptManager.activeScript.title) + " [" + KERNEL.getExecuteMode().toString().toLowerCase() + "];");
        // Shows the bar at zero width, but only when progress animations are enabled.
        showProgress(0.0);
        runInBackground(new Runnable() { @Override public void run() {
            // A null job means parsing or parameter checks failed; the kernel has already reported
            // the details.
            final ScriptJob job = KERNEL.prepareScriptJob(code);
            if (job == null) {
                finishRun(launchTime, "ASSEMBLY FAILED : parse or parameter errors (see Errors);");
                return;
            }
            // Parameter Synchronisation: same name and type keep the value set before where the new range accepts it.
            if (previous != null && EditorState.isDrawEnabled()) syncParameters(job.getSource(), previous);
            // Parallel scripts leave this path. runParallel ends with its own finishRun.
            if (job.getRoot().mode == ScriptParser.ParseMode.PARALLEL) {
                runParallel(job, launchTime, printTiming);
                return;
            }
            final ShadedMesh mesh = job.bind(job.getSource());
            // A mesh finished after an abort request is discarded rather than shown.
            if (mesh == null || abortRequested) {
                finishRun(launchTime, "ASSEMBLY FAILED : no mesh (see Kernel and Errors);");
                return;
            }
            // The viewer is changed only on the UI thread. finishRun, called from there, logs
            // right after the mesh is loaded.
            runOnUiThread(new Runnable() { @Override public void run() {
                meshPanelHolder.loadMesh(job, mesh, launchTime, printTiming, null);
                finishRun(launchTime, "ASSEMBLY COMPLETE");
            } });
        } }, "RUN_SCRIPT");
    }

    //---------------------------------------------------------------------------------------//
    private static void syncParameters(Script script, Script previous)
    {
        // Without declarations on either side nothing is synchronised.
        if (script.declarations == null || previous.declarations == null) return;
        for (Declaration declaration : script.declarations) {
            for (Declaration old : previous.declarations) {
                // Every pair is compared, so if previous lists a name twice, the later matching
                // declaration wins. Example: height was 3.0. With a new range of 0.5 to 4.0 it
                // keeps 3.0; with a new range of 0.5 to 2.0 it keeps its new value.
                if (declaration.name.equals(old.name) && declaration.type == old.type && declaration.inRange(old.value)) declaration.value = old.value;
            }
        }
    }

    //---------------------------------------------------------------------------------------//
    private void runParallel(final ScriptJob job, final long launchTime, final boolean printTiming)
    {
        // A split error goes to the Errors channel (getSubElements would only print it).
        final String[] splitError = new String[1];
        // A null result means splitting failed, and splitError[0] holds the reason.
        final String[][] sub = ScriptParser.extractSubElements(job.getRoot(), splitError);
        final ScriptJob[] jobs = sub == null ? null : KERNEL.prepareParallelJobsUi(sub);
        if (jobs == null || jobs.length == 0 || jobs[0] == null) {
            // The split error is logged only when splitting itself failed; job preparation errors
            // are left to the kernel.
            if (sub == null) runOnUiThread(new Runnable() { @Override public void run() { console.logError("SCRIPT {\n" + splitError[0] + "\n};"); } });
            finishRun(launchTime, "ASSEMBLY FAILED : sub-element errors (see Errors);");
            return;
        }
        final int n = jobs.length;
        // Parameter Synchronisation: each sub-element against the last run's. Parallel Assembly Culling:
        // only sub-elements whose source or values differ from those of their kept mesh are assembled again.
        final boolean sync = EditorState.isDrawEnabled() && lastParallelJobs != null && lastParallelJobs.length == n;
        final boolean culling = EditorState.isGridVisible() && lastParallelSources != null && lastParallelSources.length == n;
        final boolean[] requests = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (sync) syncParameters(jobs[i].getSource(), lastParallelJobs[i].getSource());
            // A sub-element is assembled again when culling is off, when it has no kept mesh, or
            // when its source text, sub[i][1], differs from the last run's.
            requests[i] = !culling || lastParallelMeshes[i] == null || !sub[i][1].equals(lastParallelSources[i][1]);
            // Declarations are paired by position k. The loop stops as soon as one pair forces
            // reassembly: either the old declaration's valid flag is set or its value differs.
            for (int k = 0; !requests[i] && k < jobs[i].getSource().declarations.length; k++) {
                final Declaration old = lastParallelJobs[i].getSource().declarations[k];
                requests[i] = old.valid || !old.value.equals(jobs[i].getSource().declarations[k].value);
            }
        }
        final ShadedMesh[] meshes = new ShadedMesh[n];
        final ShadedMesh[] results;
        if (EditorState.getZoomLevel() == 0) {
            // Sequential executor
            results = new ShadedMesh[n];
            // An abort stops the loop; sub-elements not reached, or not requested, keep a null
            // result.
            for (int i = 0; i < n && !abortRequested; i++) {
                if (requests[i]) results[i] = jobs[i].bind(jobs[i].getSource());
            }
        }
        else {
            // Simultaneous executor: the QMSHParallel services
            results = KERNEL.assembleParallel(jobs, requests);
            // Per-sub-element traces are logged on the UI thread, each prefixed with its index;
            // null entries are skipped.
            final String[] traces = KERNEL.getPendingResults();
            if (traces != null) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    for (int i = 0; i < traces.length; i++) if (traces[i] != null) console.logKernel("SUB-ELEMENT " + i + " : " + traces[i]);
                } });
            }
        }
        // Requested sub-elements take the new result, or null if there are no results. The others
        // reuse the mesh kept from the last run.
        for (int i = 0; i < n; i++) meshes[i] = requests[i] ? (results == null ? null : results[i]) : lastParallelMeshes[i];
        for (int i = 0; i < n; i++) {
            // One missing mesh fails the whole run. Nothing is stored, so the kept arrays still
            // describe the last successful run.
            if (meshes[i] == null || abortRequested) {
                finishRun(launchTime, "ASSEMBLY FAILED : sub-element " + i + " gave no mesh;");
                return;
            }
        }
        // Saved only after every mesh exists; the next run culls against these.
        lastParallelSources = sub;
        lastParallelJobs = jobs;
        lastParallelMeshes = meshes;
        runOnUiThread(new Runnable() { @Override public void run() {
            // requests is passed along so the viewer can tell new meshes from reused ones.
            meshPanelHolder.loadMeshes(job, sub, jobs, meshes, requests, launchTime, printTiming, null);
            finishRun(launchTime, "PARALLEL ASSEMBLY COMPLETE : " + n + " sub-element(s)");
        } });
    }

    //---------------------------------------------------------------------------------------//
    private void finishRun(final long launchTime, final String message)
    {
        runOnUiThread(new Runnable() { @Override public void run() {
            hideProgress();
            // Messages without a closing ';' get the elapsed time. Example: "ASSEMBLY COMPLETE"
            // after 1234 ms logs "ASSEMBLY COMPLETE : 1234 ms;", while failure messages end in ';'
            // and log as they are.
            console.logSystem(message + (message.endsWith(";") ? "" : " : " + (System.currentTimeMillis() - launchTime) + " ms;"));
        } });
    }

    // session -----------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------//
    private File sessionFile() {
        // One fixed file in the activity's files directory, written by saveSession and read by
        // restoreSession.
        return new File(workDir, "qmsh_editor_session");
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Writes the settings and the editing session; an explicit close (Quit) is marked so the
     * On-Destroy policy can tell it apart.
     */
    final void saveSession()
    {
        StringBuilder session = new StringBuilder();
        // The marker must be the first line, because restoreSession tests it with startsWith.
        session.append("#SESSION_CLOSE:").append(quitRequested ? "EXPLICIT" : "IMPLICIT").append(";\n");
        // The settings block is delimited by markers, so restoreSession can import it before
        // deciding anything else.
        session.append("#BEGIN_SETTINGS;\n").append(settingsPanel.exportSettings()).append("#END_SETTINGS;\n");
        // Each panel appends its own part. At restore every panel gets the whole text and picks
        // out its own part.
        session.append(scriptManager.serialize());
        session.append(codeEditor.serialize());
        session.append(meshPanelHolder.serialize());
        session.append(referencePanel.saveState());
        try {
            // Any failure is only logged. The previous file may remain, or be partly overwritten.
            Files.write(sessionFile().toPath(), session.toString().getBytes(StandardCharsets.UTF_8));
            console.logFileIo("SESSION SAVED : " + sessionFile().getAbsolutePath() + ";");
        }
        catch(Exception ex) {
            console.logFileIo("SESSION SAVE FAILED : " + sessionFile().getAbsolutePath() + ";");
        }
    }

    //---------------------------------------------------------------------------------------//
    /**
     * Settings always come back; the editing session follows the Session Persistence setting:
     * Never, On-Destroy (only after an implicit close) or Always. Returns whether the last
     * assembled mesh came back.
     */
    private boolean restoreSession()
    {
        final String text;
        try {
            // No file means nothing to restore, and onCreate then loads the default mesh.
            if (!sessionFile().exists()) return false;
            text = new String(Files.readAllBytes(sessionFile().toPath()), StandardCharsets.UTF_8);
        }
        catch(Exception ex) {
            console.logFileIo("SESSION READ FAILED : " + sessionFile().getAbsolutePath() + ";");
            return false;
        }
        final int settingsStart = text.indexOf("#BEGIN_SETTINGS;\n"), settingsEnd = text.indexOf("#END_SETTINGS;\n");
        if (settingsStart >= 0 && settingsEnd > settingsStart) {
            // 17 is the length of "#BEGIN_SETTINGS;\n", so the substring starts right after the
            // begin marker and stops before the end marker.
            settingsPanel.importSettings(text.substring(settingsStart + 17, settingsEnd));
        }
        // The policy is read after the import, so the policy applied is the one saved in the
        // session.
        final int policy = EditorState.getRenderMode();
        final boolean explicit = text.startsWith("#SESSION_CLOSE:EXPLICIT;");
        // RenderMode.SINGLE always starts fresh. RenderMode.DOUBLE starts fresh only after an
        // explicit Quit. Any other value restores.
        if (policy == EditorState.RenderMode.SINGLE || (policy == EditorState.RenderMode.DOUBLE && explicit)) {
            console.logSystem("SESSION CLEARED : a fresh editing session;");
            return false;
        }
        scriptManager.load(text);
        codeEditor.restoreFromText(text);
        // The last assembled mesh comes from the kernel's cache, not from the session text.
        final ShadedMesh mesh = KERNEL.loadAssembledCache();
        if (mesh != null) meshPanelHolder.geometryView.setMesh(mesh, 0);
        meshPanelHolder.restore(text);
        referencePanel.restoreState(text);
        console.logFileIo("SESSION RESTORED : " + sessionFile().getAbsolutePath() + ";");
        // A false result makes onCreate load the default mesh, even when scripts and panel state
        // were restored.
        return mesh != null;
    }
}
