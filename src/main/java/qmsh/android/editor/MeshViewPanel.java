/*
 * Builds a mesh viewer screen on a RelativeLayout. It holds a GL view that draws the loaded mesh
 * with helper models, a hidden second GL view that renders 512 × 512 snapshots, an info overlay, a
 * toolbar of nine drop-down option panels, a colour-function legend strip and a capture dialog.
 * setMesh, fed by loadDefaultMesh, loadSampleMesh or callers, uploads a ShadedMesh into renderers
 * shared by both scenes, records counts, byte sizes and extents, reapplies the active colour
 * scheme and then rebuilds the overlay text. Toolbar buttons, legend chips and
 * applyViewportSettings all end in the same setters, which change the panel's flags and the
 * OrbitRenderer fields and then request a redraw. Colour work happens on copies kept by
 * copyMeshBuffers (double originals plus float arrays that applyColours sends to the renderers),
 * either for one mesh in SINGLE state or per sub-mesh in MULTI state, and almost every method
 * branches on loadState.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

/**
 * Later children of a RelativeLayout draw over earlier ones, so the order of the addView calls
 * below decides stacking: the capture GL view at the bottom, then the main GL view, the info
 * panel, the P/T/G column and option panels, the toolbar and finally the legend strip; the capture
 * dialog is kept in bottomPanel and not added here.
 */
final class MeshViewPanel extends RelativeLayout {

    // ── Colour presets ──────────────────────────────────────────────────

    static final double[][] BACKGROUND_PRESETS = {
        { 0.05, 0.05, 0.05, 1.0 },
        { 0.125, 0.125, 0.125, 1.0 },
        { 0.25, 0.25, 0.25, 1.0 },
        { 0.75, 0.75, 0.75, 1.0 },
        { 1.0, 1.0, 1.0, 1.0 },
    };

    /**
     * Shared by every instance; captureSnapshot formats the current time with it into a 14-digit
     * string with no separators, year first and down to seconds, so these strings sort in time
     * order.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * One scratch buffer shared by every formatWithCommas call; the method returns this same
     * object, so a caller has to append or copy the result before the next call overwrites it, as
     * refreshInfo does by appending it straight away.
     */
    private static StringBuilder NUMBER_BUFFER = new StringBuilder();

    // ── Layout constants ────────────────────────────────────────────────

    public static int LINEAR_MATCH_PARENT = -1;
    /**
     * The -1 and -2 values equal ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT and go
     * straight into the LayoutParams constructors of the factories below.
     */
    public static int LINEAR_WRAP_CONTENT = -2;
    /**
     * Orientation values as in LinearLayout: VERTICAL is 1 and HORIZONTAL is 0.
     */
    public static int LINEAR_VERTICAL = 1;
    public static int LINEAR_HORIZONTAL = 0;
    public static int RELATIVE_MATCH_PARENT = -1;
    public static int RELATIVE_WRAP_CONTENT = -2;
    public static int RELATIVE_VERTICAL = 1;
    /**
     * Same bit values as android.view.Gravity; GRAVITY_CENTER (17) already contains
     * GRAVITY_CENTER_VERTICAL (16) plus horizontal centring (1), so the GRAVITY_CENTER |
     * GRAVITY_CENTER_VERTICAL used below is still 17.
     */
    public static int GRAVITY_CENTER_VERTICAL = 16;
    public static int GRAVITY_CENTER = 17;
    public static int GRAVITY_TOP = 48;
    public static int GRAVITY_LEFT = 3;
    public static int GRAVITY_RIGHT = 5;
    public static int GRAVITY_BOTTOM = 80;

    // ── Mesh data ───────────────────────────────────────────────────────

    double[] baseColours;
    /**
     * Float RGBA copy of the colours, four floats per vertex, that the colour functions and the
     * RGBA/Dark/Light loops overwrite and applyColours uploads; baseColours keeps the double
     * originals that RGBA restores from, and copyMeshBuffers reallocates either array only when
     * the colour length changes.
     */
    float[] renderColours;

    /**
     * Set by setMesh when the single mesh has sampleCount > 0 and edgeRenderer was filled; while
     * it is false, flat shading keeps surfaceRenderer on screen because edgeRenderer has nothing
     * to draw, and applyColours skips edgeRenderer.
     */
    private boolean hasEdgeData;

    // ── Memory stats ────────────────────────────────────────────────────

    private long freeMemoryBytes;
    /**
     * Figures from Runtime, written only by updateMemoryStats; updateStatsText prints them as they
     * are, so the stats show the values from the last refresh, not live ones.
     */
    private long totalMemoryBytes;
    private long maxMemoryBytes;

    // ── Layout ──────────────────────────────────────────────────────────

    private int tabHeight;
    /**
     * Legend strip height from buildStatsPanel; setLegendVisible uses it as the info panel's
     * bottom margin so the info panel sits above the strip instead of under it.
     */
    private int panelHeight;
    private BuilderLinearLayout toolbar;
    private BuilderLinearLayout legendPanel;

    /**
     * The snapshot buffers are created together on the first capture, each snapshotWidth ×
     * snapshotHeight ints (512 × 512 = 262,144); pixelBuffer wraps pixelArray, so both name the
     * same storage.
     */
    private int[] pixelArray;
    private IntBuffer pixelBuffer;
    private int[] pixelCopy;
    /**
     * Last captured image, drawn scaled into the dialog preview; null until a capture has run, and
     * the preview draws only its background then.
     */
    Bitmap snapshotBitmap;
    String captureTimestamp;

    // ── Listeners ───────────────────────────────────────────────────────

    IntCallback viewOptionListener;
    /**
     * Called with a theme index 0–2 to recolour the legend strip and its chips; assigned in
     * buildStatsPanel.
     */
    IntCallback colourFunctionListener;

    // ── Multi-mesh state ────────────────────────────────────────────────

    ShadedMesh[] surfaceMeshes;
    /**
     * Parallel arrays indexed by sub-mesh in MULTI state; the MULTI paths index them all with one
     * loop counter, so they need equal lengths, and surfaceFlags[i] plays the role hasEdgeData
     * plays for a single mesh.
     */
    ShadedMesh[] edgeMeshes;
    boolean[] surfaceFlags;
    Mesh[] surfaceRenderers;
    Mesh[] edgeRenderers;
    Mesh[] pointRenderers;
    /**
     * Double colour originals per sub-mesh, built by copyMeshBuffers; an entry is null when its
     * sub-mesh or colours are missing, and applyColourScheme then skips that sub-mesh.
     */
    double[][] surfaceBuffers;

    /**
     * The nine toolbar callbacks from buildTabs, indexed by panel in optionNames order (0 Topology
     * … 8 Capture); applyViewportSettings replays saved state through them so button styles and
     * optionStates follow.
     */
    private IntCallback[] optionListeners;
    private IntCallback colourFunctionSelector;
    private IntCallback edgeTopologySelector;
    /**
     * Float copies of surfaceBuffers that the colour functions write into and applyColours
     * uploads, one per sub-mesh.
     */
    private float[][] floatBuffers;

    /**
     * Mesh passed to the last setMesh; resetMesh has cleared its per-element arrays, but
     * positions, colours, indices and stats stay and getDisplayMeshes hands it out.
     */
    ShadedMesh currentMesh;
    /**
     * Triangulated twin of currentMesh built in setMesh, sharing its positions and colours and
     * holding triangle indices with faceSize 3; the Planarity, Curvature, Quality and Valence-TESS
     * schemes read it.
     */
    ShadedMesh wireframeMesh;
    /**
     * A reference to mesh.stats, read by index: 0–2 minimum, 3–5 maximum, 6–8 where the bounds box
     * is placed, 12–14 extent per axis; setMesh's componentCount * 2 and * 4 offsets land on 6 and
     * 12 for three components.
     */
    double[] meshExtents;

    /**
     * Face count for the info text: indices[0] when faceSize is 0, otherwise indices.length /
     * faceSize, e.g. 24 quad indices give 6; refreshInfo calls the faces ngons whenever this
     * differs from indexCount / 3.
     */
    int triangleCount = 0;
    /**
     * Length of the mesh's own index array before any triangulation.
     */
    int faceIndexCount = 0;
    int indexCount = 0;
    /**
     * positions.length / componentCount, e.g. 24 doubles of 3 components give 8.
     */
    int vertexCount = 0;
    /**
     * Estimated by meshBytes; meshKb and meshMb divide it by 1024 and by 1,048,576.
     */
    long meshBytes = 0L;
    double meshKb = 0.0;
    double meshMb = 0.0;
    /**
     * Build time as passed to setMesh; buildTimeSeconds is the same value / 1000, e.g. 1250 ms is
     * 1.25 s.
     */
    long buildTimeMs = 0L;
    double buildTimeSeconds = 0.0;
    /**
     * componentCount of the last mesh; Fit-Viewport loops over this many axes.
     */
    int dimensionCount = 3;
    /**
     * Estimate from rendererBytes for surfaceRenderer and its children only, shown as glmesh in
     * kb.
     */
    long glBytes = 0L;
    double glKb = 0.0;

    // ── Panel toggles ───────────────────────────────────────────────────

    boolean surfaceVisible = true;
    /**
     * Visibility of gridRenderer, the level-of-detail wireline that the Topology panel's Edges and
     * Mixed buttons show.
     */
    boolean gridVisible = false;
    /**
     * Level chosen in the P/T/G column (0–2); setTopologyLod passes it to gridRenderer.selectLod
     * and setMesh passes it to the set...Lod calls so a new mesh opens at the same level.
     */
    int tabIndex = 0;
    /**
     * Widget toggles; each flips on a Widgets-panel tap, and boundsVisible drives both
     * boundsRenderer and attributeRenderer.
     */
    boolean axesVisible = false;
    boolean gridLinesVisible = false;
    boolean boundsVisible = false;
    /**
     * Whether the info panel is shown; Attribute-Trace flips it.
     */
    boolean attributeTraceVisible = true;
    /**
     * 0 RGBA, 1 Dark, 2 Light, 3 any function scheme; setMesh and toggleTransparentMode switch on
     * it to reapply the current look.
     */
    int colourSchemeIndex = 0;
    /**
     * Picks the multi-channel (true) or single-channel form of each colour function; the RGB label
     * in the legend flips it.
     */
    boolean useColourFlags = true;
    /**
     * Last function scheme applied; the Colour panel's Function button, the RGB label and every
     * index-3 case reapply it.
     */
    ColourScheme defaultScheme = ColourScheme.ELEVATION;
    /**
     * Transparent mode remaps alpha in applyColours; specular mode sets lightEnabled on both
     * scenes; smoothShading picks surfaceRenderer over edgeRenderer when edge data exists.
     */
    boolean transparentMode = false;
    boolean specularMode = false;
    boolean smoothShading = true;
    /**
     * 0 for Euler angles, 1 for quaternion; the View presets and updateStatsText branch on it.
     */
    int orbitMode = 0;
    /**
     * 1 perspective, 0 orthographic; it starts at 1, so setProjection(true) does nothing until
     * orthographic has been chosen.
     */
    int projectionMode = 1;
    boolean orbitAboutCenter = false;
    /**
     * Printed as-is on the sync line of updateStatsText, starting at -1.
     */
    int fpsSync = -1;
    int frameCounter = -1;

    // ── Formatting ──────────────────────────────────────────────────────
    private final DecimalFormat numberFormat = new DecimalFormat("#.##");

    /**
     * Snapshot size in pixels; captureSnapshot needs the panel strictly larger in both directions,
     * and the constructor sizes the capture GL view and the preview's source rect from these
     * values.
     */
    int snapshotWidth = 512;
    int snapshotHeight = 512;
    /**
     * Index into BACKGROUND_PRESETS for the snapshot background; each tap on the preview advances
     * it modulo 5, and resetView sets it to match the theme's clear colour.
     */
    int cameraPreset = 0;
    /**
     * SINGLE or MULTI from LoadState; it starts SINGLE, and setMesh always returns it to SINGLE.
     */
    int loadState = LoadState.SINGLE;
    /**
     * Reused for every rebuild of the two overlay texts, so a refresh does not allocate a new
     * builder.
     */
    private StringBuilder infoBuilder = new StringBuilder();
    private StringBuilder statsBuilder = new StringBuilder();
    /**
     * True while colourFunctionSelector or edgeTopologySelector click a view from code; the chip,
     * RGB label and P/T/G listeners then skip the click sound.
     */
    boolean capturing = false;

    // ── View references ────────────────────────────────────────────────

    private Context context;
    /**
     * Main GL view; its touches go to mainScene.
     */
    public RenderContainer glView;
    /**
     * Fixed-size GL view drawing captureScene; hidden except while a capture runs.
     */
    RenderContainer captureGlView;
    /**
     * Kept so moveCaptureViewOffscreen can change its left margin later.
     */
    RelativeLayout.LayoutParams captureLayoutParams;
    public OrbitRenderer mainScene;

    // ── Mesh renderers ──────────────────────────────────────────────────

    Mesh surfaceRenderer;
    /**
     * gridRenderer is the mesh wireline with levels of detail; its content comes from the
     * set...Lod calls in setMesh.
     */
    Mesh gridRenderer;
    Mesh edgeRenderer;
    Mesh axesRenderer;
    /**
     * Holds the ground grid from createGridLines; Widgets > Grids toggles it.
     */
    Mesh pointRenderer;
    /**
     * Translucent volume from createAttributeLines, scaled, placed and toggled together with
     * boundsRenderer.
     */
    Mesh attributeRenderer;
    /**
     * Unit wire box scaled and moved onto the mesh bounds by setMesh and setOrbitAboutCenter.
     */
    Mesh boundsRenderer;
    /**
     * Second scene that shares surfaceRenderer, edgeRenderer and gridRenderer with mainScene, so
     * colour and visibility changes appear in snapshots without extra work.
     */
    OrbitRenderer captureScene;

    /**
     * Editable text of the two overlay labels; refreshInfo and updateStatsText replace their
     * content in place.
     */
    private Editable infoText;
    private Editable statsText;
    /**
     * Theme callback (index 0–2) for the info panel's background and text colours.
     */
    IntCallback colourListener;
    /**
     * Layout params of the info panel, kept for setLegendVisible's bottom margin.
     */
    private RelativeLayout.LayoutParams panelLayoutParams;
    BuilderLinearLayout infoPanel;
    /**
     * Theme callback (index 0–2) for the capture dialog's colours.
     */
    IntCallback optionChangeListener;
    /**
     * Resizes the capture dialog when the orientation changes.
     */
    EditorState.SizeListener sizeListener;
    private ColorBar captureOverlayView;
    /**
     * Capture dialog views, public so callers can reach them; this class only sets their look.
     */
    public ImageBuilder captureImage;
    public CenteredText cancelText;
    public CenteredText saveText;
    public FluentLayout bottomPanel;

    // ═══════════════════════════════════════════════════════════════════
    // Constructor
    // ═══════════════════════════════════════════════════════════════════

    public MeshViewPanel(Context context) {
        super(context);
        this.context = context;
        // Both containers are built for GLES20; captureSnapshot switches on the container's
        // glesVersion to choose which inner view reads pixels.
        GlesVersion version = GlesVersion.GLES20;
        glView = new RenderContainer(this.context, version);
        captureGlView = new RenderContainer(this.context, version);

        // Fills the panel; the trailing -1 is the marginBottom argument of relativeLayoutParams,
        // not a layout rule.
        glView.setLayoutParams(relativeLayoutParams(
            RELATIVE_MATCH_PARENT, RELATIVE_MATCH_PARENT, 0, 0, -1));
        glView.setPadding(0, 0, 0, 0);

        // Fixed snapshotWidth × snapshotHeight at the top-left corner with no rules, so its
        // drawing size matches the capture buffers.
        captureLayoutParams = relativeLayoutParams(
            snapshotWidth, snapshotHeight, 0, 0, 0);
        captureGlView.setLayoutParams(captureLayoutParams);
        captureGlView.setPadding(0, 0, 0, 0);

        // Hidden until captureSnapshot shows it for one capture.
        Layouts.setVisibility(captureGlView, false);

        mainScene = new OrbitRenderer();
        // Starts black; resetView later sets the theme's background.
        mainScene.setClearColor(0.0, 0.0, 0.0, 1.0);
        // Any zoom change rewrites the stats and scales the axes by 1 / zoom, e.g. zoom 2 draws
        // them at half model size, which keeps their on-screen size fixed just as setZoom does.
        mainScene.zoomListener = new OrbitRenderer.ChangeListener() {
            @Override
            public final void onChanged() {
                updateStatsText();
                axesRenderer.scaleUniform = 1.0 / mainScene.zoom;
            }
        };
        // Rotation changes only rewrite the stats text.
        mainScene.rotateListener = new OrbitRenderer.ChangeListener() {
            @Override
            public final void onChanged() {
                updateStatsText();
            }
        };

        // Both start as empty triangle models; setMesh fills them and decides which one is visible
        // from surfaceVisible, smoothShading and hasEdgeData.
        surfaceRenderer = Mesh.createTriangles();
        surfaceRenderer.visible = surfaceVisible;
        // Starts with no content; setMesh loads the level-of-detail lines.
        gridRenderer = Mesh.createEmptyWireline();
        gridRenderer.visible = gridVisible;
        edgeRenderer = Mesh.createTriangles();
        edgeRenderer.visible = false;

        // Arrow: thin shaft plus head, copied and recoloured per axis
        ShadedMesh arrow = ShadedMesh.merge(
            MeshPrimitives.create(3).scaleAxes(0.025, 1.0, 0.025).translateY(0.5),
            MeshPrimitives.create(3).scale(0.05).translateY(1.0));
        // Three copies of one arrow plus a small grey hub: the red copy rotated about Z, the green
        // one left unrotated, the blue one rotated about X; normals are computed on the merged set
        // before it is all scaled by 2.5.
        ShadedMesh coloredAxes = ShadedMesh.merge(new ShadedMesh[] {
            arrow.copy().rotateZ90().setColor(0.75, 0.0, 0.0, 1.0),
            arrow.copy().setColor(0.0, 0.5, 0.0, 1.0),
            arrow.copy().rotateX90().setColor(0.0, 0.5, 1.0, 1.0),
            MeshPrimitives.create(3).scale(0.05).setColor(0.25, 0.25, 0.25, 1.0) })
            .computeNormals().scale(2.5);
        axesRenderer = Mesh.createTriangles(coloredAxes.positions, coloredAxes.indices, coloredAxes.colors, coloredAxes.normals);
        axesRenderer.visible = axesVisible;
        // The helper models all start hidden, matching their toggle fields; attributeRenderer
        // follows boundsVisible, the same flag as the bounds box.
        pointRenderer = createGridLines();
        pointRenderer.visible = gridLinesVisible;
        attributeRenderer = createAttributeLines();
        attributeRenderer.visible = boundsVisible;

        // A unit box as wire lines; setMesh scales it to the mesh extent.
        ShadedMesh boundsBox = MeshPrimitives.createUnitBox();
        boundsRenderer = Mesh.createWireline(boundsBox.positions, boundsBox.indices);
        boundsRenderer.visible = boundsVisible;

        // The main scene holds seven models; the grid lines, axes, bounds box and translucent
        // volume exist only here, so snapshots leave them out.
        mainScene.addModel(gridRenderer);
        mainScene.addModel(axesRenderer);
        mainScene.addModel(pointRenderer);
        mainScene.addModel(boundsRenderer);
        mainScene.addModel(surfaceRenderer);
        mainScene.addModel(edgeRenderer);
        mainScene.addModel(attributeRenderer);

        // The capture scene gets its own black clear colour; preview taps and resetView change it.
        captureScene = new OrbitRenderer();
        captureScene.setClearColor(0.0, 0.0, 0.0, 1.0);
        captureScene.addModel(surfaceRenderer);
        captureScene.addModel(edgeRenderer);
        captureScene.addModel(gridRenderer);

        // Each GL view passes touches to its own scene, so touching the capture view never moves
        // the main camera.
        captureGlView.setTouchHandler(captureScene);
        glView.setTouchHandler(mainScene);

        // Added first, so the main GL view added next draws over it.
        addView(captureGlView);
        addView(glView);

        // Info panel (mesh info on the left, view stats on the right)
        int dp5 = QMSHEditor.dpToPx(5.0F);
        // Every theme table in this class has three entries picked by EditorState.getSizeMode() -
        // 1, so the size mode is expected to be 1–3; the theme callbacks use the same tables with
        // an index already in 0–2.
        int[] accentColors = { 543187040, 543187040, -2131956500 };
        int[] textColors = { 1086374080, 1086374080, -2145378272 };
        int dimIdx = EditorState.getSizeMode() - 1;

        // Full width, wrapped height, pinned to the bottom edge.
        RelativeLayout.LayoutParams infoPanelParams = relativeLayoutParams(
            RELATIVE_MATCH_PARENT, RELATIVE_WRAP_CONTENT, 0, 0, 0, ALIGN_PARENT_BOTTOM);
        BuilderLinearLayout infoWrapper = new BuilderLinearLayout(this.context);
        infoWrapper.setLayoutParams(infoPanelParams);
        BuilderLinearLayout builderLayout1 = infoWrapper.withPadding(0);
        builderLayout1.setOrientation(LINEAR_VERTICAL);
        builderLayout1.setBackgroundColor(accentColors[dimIdx]);

        FluentLayout fluentLayout1 = new FluentLayout(this.context);
        fluentLayout1.setLayoutParams(linearLayoutParams(LINEAR_MATCH_PARENT, LINEAR_WRAP_CONTENT));
        FluentLayout fluentLayout2 = fluentLayout1.withPadding(0);

        StyledLabel label1 = new StyledLabel(this.context);
        label1.setLayoutParams(relativeLayoutParams(
            RELATIVE_WRAP_CONTENT, RELATIVE_WRAP_CONTENT, 0, 0, 0, ALIGN_PARENT_LEFT));
        StyledLabel styledWrapper1 = label1.withPaddingAll(dp5);
        styledWrapper1.setGravity(GRAVITY_LEFT | GRAVITY_CENTER_VERTICAL);
        StyledLabel styledLabel1 = styledWrapper1.withTextSize(12);
        styledLabel1.setTextColor(textColors[dimIdx]);
        // Placeholder until refreshInfo runs; BufferType.EDITABLE makes getText() return an
        // Editable, which the casts below need.
        styledLabel1.setText("0 vertices\n0 indices\n0 triangles\nextent(1,1,1)\nmin(-0.5,-0.5,-0.5)\nmax(0.5,0.5,0.5)\n0.00 seconds (0 ms)\n0.00 MB (0 kb | 0 bytes)", TextView.BufferType.EDITABLE);

        StyledLabel label2 = new StyledLabel(this.context);
        label2.setLayoutParams(relativeLayoutParams(
            RELATIVE_WRAP_CONTENT, RELATIVE_WRAP_CONTENT, 0, 0, 0, ALIGN_PARENT_RIGHT));
        StyledLabel styledWrapper2 = label2.withPaddingAll(dp5);
        styledWrapper2.setGravity(GRAVITY_RIGHT | GRAVITY_CENTER_VERTICAL);
        StyledLabel styledLabel2 = styledWrapper2.withTextSize(12);
        styledLabel2.setTextColor(textColors[dimIdx]);
        // Placeholder until updateStatsText runs, with the same Editable buffer type.
        styledLabel2.setText("zoom: 1 \u2192 100%\neuler(0\u00b0,0\u00b0,0\u00b0)\nrt: 0 ms\nsync: 0 fps (0x0)\nglmesh: 0.0 kb\nvm-total: 0.0 kb\nfree: 0.0 kb | 0.0%\nused: 0.0 kb | 0.0%", TextView.BufferType.EDITABLE);

        // Keeping the Editables lets refreshInfo and updateStatsText swap the text with replace
        // instead of calling setText.
        infoText = (Editable) styledWrapper1.getText();
        statsText = (Editable) styledWrapper2.getText();
        fluentLayout2.addView(styledWrapper1);
        fluentLayout2.addView(styledWrapper2);
        builderLayout1.addView(fluentLayout2);

        // Colour-scheme listener
        colourListener = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                // The new theme index (0–2) picks from the same tables used at construction.
                builderLayout1.setBackgroundColor(accentColors[selectedIndex]);
                styledWrapper1.setTextColor(textColors[selectedIndex]);
                styledWrapper2.setTextColor(textColors[selectedIndex]);
            }
        };

        // Stored so setLegendVisible can lift the info panel by the legend's height.
        panelLayoutParams = infoPanelParams;
        infoPanel = builderLayout1;
        addView(builderLayout1);
        // buildTabs adds the P/T/G column and the nine drop-down panels itself, then returns the
        // toolbar row added here; the legend strip from buildStatsPanel goes on top of all of
        // them.
        addView(buildTabs());
        addView(buildStatsPanel());

        // Capture panel
        int panelButtonSize = QMSHEditor.dpToPx(40.0F);
        int innerIconSize = QMSHEditor.dpToPx(50.0F);
        int previewSize = QMSHEditor.dpToPx(256.0F);
        int capturePadding = QMSHEditor.dpToPx(5.0F);
        // Worked sizes: the dialog is panelContentSize (256 dp preview + 10 dp = 266 dp) wide and
        // 356 dp tall in portrait, which is exactly the 40 dp header, the 266 dp preview frame and
        // the 50 dp button row stacked.
        int panelContentSize = QMSHEditor.dpToPx(10.0F) + previewSize;
        int bottomPanelHeight = QMSHEditor.dpToPx(100.0F) + previewSize;

        // Seven more theme tables for the dialog, with the same 0–2 indexing.
        int[] headerColors = { -13619152, -8355712, -460552 };
        int[] headerTextColors = { -8355712, -3092272, -6250336 };
        int[] frameColors = { -12566464, -1250068, -1250068 };
        int[] actionRowColors = { -14671840, -10461088, -3092272 };
        int[] buttonBgColors = { -12566464, -8355712, -986896 };
        int[] buttonTextColors = { -4144960, -460552, -12566464 };
        int[] previewColors = { -16777216, -1, -1 };

        int dimIdx2 = EditorState.getSizeMode() - 1;
        // The dialog is centred in the panel; sizeListener resizes it by changing these params.
        RelativeLayout.LayoutParams bottomPanelParams = relativeLayoutParams(
            panelContentSize, bottomPanelHeight, 0, 0, 0, CENTER_IN_PARENT);
        FluentLayout bottomPanelBase = new FluentLayout(this.context);
        bottomPanelBase.setLayoutParams(bottomPanelParams);
        FluentLayout fluentLayoutMain = bottomPanelBase.withPadding(0);

        // Paint for displaying the scaled snapshot
        StyledPaint paintBase = new StyledPaint();
        // Anti-aliasing and dithering smooth the snapshot as it is scaled down into the preview
        // square.
        paintBase.setAntiAlias(true);
        StyledPaint canvasPaint = paintBase.withColor(-1);
        canvasPaint.setDither(true);

        // sourceRect covers the whole snapshot and targetRect the previewSize square it is scaled
        // into.
        Rect sourceRect = new Rect(0, 0, snapshotWidth, snapshotHeight);
        Rect targetRect = new Rect(0, 0, previewSize, previewSize);

        // Resets sourceRect on each draw so it matches the snapshot size, then draws the snapshot
        // scaled into the preview; before the first capture only the background shows.
        ColorBar previewView = new ColorBar(this.context) {
            @Override
            public final void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                sourceRect.set(0, 0, snapshotWidth, snapshotHeight);
                if (snapshotBitmap != null) {
                    canvas.drawBitmap(snapshotBitmap, sourceRect, targetRect, canvasPaint);
                }
            }
        };
        previewView.setLayoutParams(relativeLayoutParams(previewSize, previewSize, 0, 0, 0, CENTER_IN_PARENT));
        previewView.clearPadding().setBackgroundColor(previewColors[dimIdx2]);
        // Each tap moves cameraPreset to the next BACKGROUND_PRESETS entry, wrapping 4 → 0, sets
        // it as the capture background and captures again, so repeated taps cycle the snapshot
        // through five backgrounds.
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // Click sound only in the default pick mode.
                if (EditorState.isPickModeDefault()) {
                    QMSHEditor.instance.playClick();
                }
                cameraPreset = (cameraPreset + 1) % BACKGROUND_PRESETS.length;
                double[] preset = BACKGROUND_PRESETS[cameraPreset];
                captureScene.setClearColor(preset[0], preset[1], preset[2], preset[3]);
                captureSnapshot();
            }
        });

        // Header row (title + icon)
        BuilderLinearLayout headerBase = new BuilderLinearLayout(this.context);
        // Header row, full dialog width and panelButtonSize tall, across the top.
        headerBase.setLayoutParams(relativeLayoutParams(panelContentSize, panelButtonSize, 0, 0, 0, CENTER_HORIZONTAL));
        BuilderLinearLayout headerRow = headerBase.withPadding(0);
        headerRow.setOrientation(LINEAR_HORIZONTAL);
        headerRow.setBackgroundColor(headerColors[dimIdx2]);

        FluentLayout frameBase = new FluentLayout(this.context);
        // Preview frame, panelContentSize square, placed panelButtonSize down so it starts right
        // under the header; its padding frames the preview.
        frameBase.setLayoutParams(relativeLayoutParams(
            panelContentSize, panelContentSize, 0, panelButtonSize, 0, CENTER_HORIZONTAL));
        FluentLayout previewFrame = frameBase.withPadding(capturePadding);
        previewFrame.setBackgroundColor(frameColors[dimIdx2]);

        // Button row (Cancel / Save)
        BuilderLinearLayout buttonRowBase = new BuilderLinearLayout(this.context);
        // Button row along the bottom, innerIconSize tall.
        buttonRowBase.setLayoutParams(relativeLayoutParams(
            RELATIVE_MATCH_PARENT, innerIconSize, 0, 0, 0, ALIGN_PARENT_BOTTOM));
        BuilderLinearLayout buttonRow = buttonRowBase.withPadding(capturePadding);
        buttonRow.setOrientation(LINEAR_HORIZONTAL);
        buttonRow.setBackgroundColor(actionRowColors[dimIdx2]);

        // Save-image icon
        ImageBuilder iconImage = new ImageBuilder(this.context);
        // panelButtonSize square icon at the header's right end.
        iconImage.setLayoutParams(linearLayoutParams(panelButtonSize, panelButtonSize));
        ImageBuilder iconImageWrapped = iconImage.withoutPadding();

        StyledLabel titleBase = new StyledLabel(this.context);
        // Weight 1 lets the title take all header width the icon leaves.
        titleBase.setLayoutParams(linearLayoutParams(0, panelButtonSize, 1.0F, 0, 0));
        StyledLabel titleLabel = titleBase.withPadding(capturePadding * 3, 0, capturePadding, 0);

        // Cancel gets halfPadding on its right and Save on its left; with equal weights the two
        // share the row with the spacer between them.
        int halfPadding = capturePadding / 2;
        CenteredText cancelBase = new CenteredText(this.context);
        cancelBase.setLayoutParams(linearLayoutParams(0, LINEAR_MATCH_PARENT, 1.0F, 0, halfPadding));
        CenteredText cancelButton = cancelBase.clearPadding();

        CenteredText saveBase = new CenteredText(this.context);
        saveBase.setLayoutParams(linearLayoutParams(0, LINEAR_MATCH_PARENT, 1.0F, halfPadding, 0));
        CenteredText saveButton = saveBase.clearPadding();

        // Zero width in portrait; sizeListener widens it otherwise.
        LinearLayout.LayoutParams spacerParams = linearLayoutParams(0, 0);
        ColorBar spacer = new ColorBar(this.context);
        spacer.setLayoutParams(spacerParams);

        iconImageWrapped.setBackgroundColor(actionRowColors[dimIdx2]);
        iconImageWrapped.setImageDrawable(QMSHEditor.captureIcon());
        titleLabel.setGravity(GRAVITY_LEFT | GRAVITY_CENTER_VERTICAL);
        titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        StyledLabel titleSized = titleLabel.withTextSize(14);
        titleSized.setTextColor(headerTextColors[dimIdx2]);
        titleSized.setText("Save Captured Image");
        cancelButton.setBackgroundColor(buttonBgColors[dimIdx2]);
        cancelButton.setTextColor(buttonTextColors[dimIdx2]);
        cancelButton.withTextSize(15).setText("Cancel");
        saveButton.setBackgroundColor(buttonBgColors[dimIdx2]);
        saveButton.setTextColor(buttonTextColors[dimIdx2]);
        saveButton.withTextSize(15).setText("Save");

        // Assemble capture panel
        headerRow.addView(titleLabel);
        headerRow.addView(iconImageWrapped);
        previewFrame.addView(previewView);
        buttonRow.addView(cancelButton);
        buttonRow.addView(spacer);
        buttonRow.addView(saveButton);
        // Added in this order: button row, preview frame, header; each places itself by its own
        // rules and margins.
        fluentLayoutMain.addView(buttonRow);
        fluentLayoutMain.addView(previewFrame);
        fluentLayoutMain.addView(headerRow);

        // Theme-change callback for capture panel elements
        optionChangeListener = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                headerRow.setBackgroundColor(headerColors[selectedIndex]);
                previewFrame.setBackgroundColor(frameColors[selectedIndex]);
                buttonRow.setBackgroundColor(actionRowColors[selectedIndex]);
                previewView.setBackgroundColor(previewColors[selectedIndex]);
                iconImageWrapped.setBackgroundColor(actionRowColors[selectedIndex]);
                titleLabel.setTextColor(headerTextColors[selectedIndex]);
                CenteredText cancelStyled = cancelButton;
                cancelStyled.setBackgroundColor(buttonBgColors[selectedIndex]);
                cancelStyled.setTextColor(buttonTextColors[selectedIndex]);
                CenteredText saveStyled = saveButton;
                saveStyled.setBackgroundColor(buttonBgColors[selectedIndex]);
                saveStyled.setTextColor(buttonTextColors[selectedIndex]);
            }
        };

        // Portrait stacks preview and buttons; otherwise the panel is twice as wide
        sizeListener = new EditorState.SizeListener() {
            @Override
            public final void onSizeChanged(int orientation) {
                if (orientation == EditorState.OrientationMode.PORTRAIT) {
                    bottomPanelParams.width = panelContentSize;
                    bottomPanelParams.height = bottomPanelHeight;
                    spacerParams.width = 0;
                } else {
                    bottomPanelParams.width = panelContentSize * 2;
                    // Non-portrait height is header + preview + one padding, e.g. 40 dp + 256 dp +
                    // 5 dp.
                    bottomPanelParams.height = panelButtonSize + previewSize + capturePadding;
                    // Integer maths: with capturePadding 5 px this is panelContentSize + 10 - 4,
                    // since 5 / 2 * 2 is 4; with 10 px it is panelContentSize + 10.
                    spacerParams.width = panelContentSize + capturePadding * 2 - capturePadding / 2 * 2;
                }
            }
        };

        // Kept so captureSnapshot can redraw the preview and callers can reach the dialog parts.
        captureOverlayView = previewView;
        captureImage = iconImageWrapped;
        cancelText = cancelButton;
        saveText = saveButton;
        this.bottomPanel = fluentLayoutMain;
        // Fills the Runtime figures once so the first stats text has values.
        updateMemoryStats();
    }

    // ── Mesh size estimation ───────────────────────────────────────────

    static final long rendererBytes(Mesh meshRenderer) {
        // Returns the estimated byte size of a renderer, its children and its segments, summed
        // recursively. This figure is computed from counts and is what the stats text shows as
        // glmesh.
        int childBytes = 0;
        // Children and segments are walked recursively and summed before the renderer's own bytes
        // are added.
        if (meshRenderer.children != null) {
            for (int index = 0; index < meshRenderer.children.length; ++index) {
                childBytes = (int) (childBytes + rendererBytes(meshRenderer.children[index]));
            }
        }
        if (meshRenderer.segments != null) {
            for (int index = 0; index < meshRenderer.segments.length; ++index) {
                childBytes = (int) (childBytes + rendererBytes(meshRenderer.segments[index]));
            }
        }
        // Worked figure: 100 vertices and 300 indices give vertexBytes 400 and attributeBytes
        // 1200, so 1200 + 1200 + 1600 + 600 = 4600 bytes, 46 per vertex plus 2 per index.
        int vertexBytes = meshRenderer.vertexCount * 4;
        int attributeBytes = vertexBytes * 3;
        return childBytes + attributeBytes + attributeBytes + vertexBytes * 4 + meshRenderer.indexCount * 2;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Layout param factories
    // ═══════════════════════════════════════════════════════════════════

    private static LinearLayout.LayoutParams linearLayoutParams(int width, int height) {
        // No weight and no margins.
        return linearLayoutParams(width, height, 0.0F, 0, 0);
    }

    /**
     * Only left and right margins are set; top and bottom stay 0.
     */
    private static LinearLayout.LayoutParams linearLayoutParams(int width, int height, float weight,
            int left, int right) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.weight = weight;
        params.setMargins(left, 0, right, 0);
        return params;
    }

    /**
     * Margins come in left, top, bottom order and the right margin is always 0; each rule is added
     * with addRule(verb), which anchors to the parent (e.g. ALIGN_PARENT_BOTTOM) rather than to a
     * sibling.
     */
    private static RelativeLayout.LayoutParams relativeLayoutParams(int width, int height,
            int marginLeft, int marginTop, int marginBottom, int... rules) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(marginLeft, marginTop, 0, marginBottom);
        for (int index = 0; index < rules.length; ++index) {
            params.addRule(rules[index]);
        }
        return params;
    }

    // ═══════════════════════════════════════════════════════════════════
    // Formatting helpers
    // ═══════════════════════════════════════════════════════════════════

    private static StringBuilder formatWithCommas(long value) {
        // Commas go in from the right, at offsets from the original length; each insert lands to
        // the right of the next one, so the lower offsets stay valid: 1234567 has length 7, a
        // comma at 4 gives 1234,567, then one at 1 gives 1,234,567.
        NUMBER_BUFFER.delete(0, NUMBER_BUFFER.length());
        NUMBER_BUFFER.append(value);
        int length = NUMBER_BUFFER.length();
        for (int pos = 3; pos < length; pos += 3) {
            NUMBER_BUFFER.insert(length - pos, ',');
        }
        return NUMBER_BUFFER;
    }

    // Releases the per-element arrays once they have been uploaded to the renderers
    static void resetMesh(ShadedMesh mesh) {
        if (mesh == null)
            return;

        // Scalars such as flags, version, primitiveKind, groupCount and sampleCount are cleared
        // along with the arrays; setMesh reads all of them before calling this, and calling it any
        // earlier would send setMesh down its plain, non-segmented paths. positions, colors,
        // normals, indices, groupIds, texCoords and stats are left in place.
        mesh.flags = 0;
        mesh.uvIndices = null;
        mesh.sortedIndices = null;
        mesh.mask = null;
        mesh.edgeIds = null;
        mesh.selectionIds = null;
        mesh.lineIndices = null;
        mesh.shortMaskA = null;
        mesh.shortMaskB = null;
        mesh.shortMaskC = null;
        mesh.version = 0;
        mesh.tags = null;
        mesh.vertexOrder = null;
        mesh.edgeFlags = null;
        mesh.primitiveKind = 0;
        mesh.sideIndices = null;
        mesh.faceIds = null;
        mesh.faceFlags = null;
        mesh.groupCount = 0;
        mesh.pickIndices = null;
        mesh.sortIndices = null;
        mesh.jointFlags = null;
        mesh.sampleCount = 0;
        mesh.floatColors = null;
        mesh.lineIds = null;
    }

    /**
     * Changes only the level shown by gridRenderer and redraws; the P/T/G tabs call it.
     */
    static void setTopologyLod(MeshViewPanel panel, int lod) {
        panel.tabIndex = lod;
        panel.gridRenderer.selectLod(lod);
        panel.glView.requestRender();
    }

    /**
     * In transparent mode each alpha is remapped in place from 0..1 to 0.25..0.75 (1.0 → 0.75, 0.0
     * → 0.25), so the caller's array is changed; the colours then go to the surface model and,
     * when edge data exists, to the edge model too. meshIndex is read only in MULTI state.
     */
    private void applyColours(float[] paletteArray, int meshIndex) {
        if (this.transparentMode) {
            for (int index = 0; index < paletteArray.length; index += 4) {
                int alpha = index + 3;
                paletteArray[alpha] = paletteArray[alpha] * 0.5F + 0.25F;
            }
        }
        // SINGLE uploads to the top-level renderers; MULTI uploads to the sub-mesh renderers at
        // meshIndex, including its edge renderer only when surfaceFlags[meshIndex] is set.
        switch (loadState) {
        case LoadState.SINGLE:
            this.surfaceRenderer.setColours(paletteArray);
            if (this.hasEdgeData) {
                this.edgeRenderer.setColours(paletteArray);
            }
            break;
        case LoadState.MULTI:
            this.surfaceRenderers[meshIndex].setColours(paletteArray);
            if (this.surfaceFlags[meshIndex]) {
                this.edgeRenderers[meshIndex].setColours(paletteArray);
            }
            break;
        default:
            break;
        }
    }

    // Bold and highlight the selected button, reset the first `count` others
    static void highlightSelection(CenteredText[] buttons, int selected, int[] selectedColours,
            int[] normalColours, Typeface selectedFace, Typeface normalFace, int count) {
        int dimIdx = EditorState.getSizeMode() - 1;
        int length = buttons.length;
        // A count outside 0 to length-1 means all buttons; count 2 on the four Shading buttons
        // restyles only Flat and Smooth and leaves the Transparent and Specular toggles alone.
        if (count < 0 || count >= length) {
            count = length;
        }
        for (int index = 0; index < count; index++) {
            CenteredText button = buttons[index];
            button.setTextColor((index == selected ? selectedColours : normalColours)[dimIdx]);
            button.setTypeface(index == selected ? selectedFace : normalFace);
        }
    }

    /**
     * 8 bytes per double in positions, normals and colours and 4 per int index, e.g. 8 vertices
     * with 3 position and 3 normal components, 4 colour components and 36 indices: (24 + 24 + 32)
     * × 8 + 36 × 4 = 784 bytes.
     */
    static final long meshBytes(ShadedMesh mesh) {
        return mesh.positions.length * 8
                + mesh.normals.length * 8
                + mesh.colors.length * 8
                + mesh.indices.length * 4;
    }

    /**
     * Showing the legend raises the info panel by the legend height through its bottom margin and
     * hiding it sets the margin back to 0; requestLayout applies the change.
     */
    private void setLegendVisible(boolean visible) {
        Layouts.setVisibility(legendPanel, visible);
        panelLayoutParams.bottomMargin = visible ? panelHeight : 0;
        infoPanel.requestLayout();
    }

    /**
     * The two overlay helpers only pass false or true to QMSHEditor.instance.setBusy.
     */
    static void hideOverlay() {
        QMSHEditor.instance.setBusy(false);
    }

    static void showOverlay() {
        QMSHEditor.instance.setBusy(true);
    }

    /**
     * Wall-clock milliseconds, used for the capture timestamp.
     */
    static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Lines on the y = 0 plane at five scales, 11 lines each way per scale: spacing 100 over ±500,
     * 10 over ±50, 1 over ±5, 0.1 over ±0.5 and 0.01 over ±0.05. Each loop step writes 5 scales ×
     * 2 lines × 2 endpoints × 3 coordinates = 60 doubles, so 11 steps fill the 660 slots exactly
     * and make 220 vertices.
     */
    private static Mesh createGridLines() {
        double[] result = new double[660];
        int[] indices = new int[220];
        int cursor = 0;
        for (int index = 0; index <= 10; ++index) {
            // Index 0 puts the lines at -500 and index 10 at +500; each value gives one line along
            // X at that Z and one along Z at that X.
            double hundreds = index * 100 - 500;
            result[cursor++] = -500.0;
            result[cursor++] = 0.0;
            result[cursor++] = hundreds;
            result[cursor++] = 500.0;
            result[cursor++] = 0.0;
            result[cursor++] = hundreds;
            result[cursor++] = hundreds;
            result[cursor++] = 0.0;
            result[cursor++] = -500.0;
            result[cursor++] = hundreds;
            result[cursor++] = 0.0;
            result[cursor++] = 500.0;
            double tens = index * 10 - 50;
            result[cursor++] = -50.0;
            result[cursor++] = 0.0;
            result[cursor++] = tens;
            result[cursor++] = 50.0;
            result[cursor++] = 0.0;
            result[cursor++] = tens;
            result[cursor++] = tens;
            result[cursor++] = 0.0;
            result[cursor++] = -50.0;
            result[cursor++] = tens;
            result[cursor++] = 0.0;
            result[cursor++] = 50.0;
            double units = index - 5.0;
            result[cursor++] = -5.0;
            result[cursor++] = 0.0;
            result[cursor++] = units;
            result[cursor++] = 5.0;
            result[cursor++] = 0.0;
            result[cursor++] = units;
            result[cursor++] = units;
            result[cursor++] = 0.0;
            result[cursor++] = -5.0;
            result[cursor++] = units;
            result[cursor++] = 0.0;
            result[cursor++] = 5.0;
            double tenths = 0.1 * index - 0.5;
            result[cursor++] = -0.5;
            result[cursor++] = 0.0;
            result[cursor++] = tenths;
            result[cursor++] = 0.5;
            result[cursor++] = 0.0;
            result[cursor++] = tenths;
            result[cursor++] = tenths;
            result[cursor++] = 0.0;
            result[cursor++] = -0.5;
            result[cursor++] = tenths;
            result[cursor++] = 0.0;
            result[cursor++] = 0.5;
            double hundredths = index * 0.01 - 0.05;
            result[cursor++] = -0.05;
            result[cursor++] = 0.0;
            result[cursor++] = hundredths;
            result[cursor++] = 0.05;
            result[cursor++] = 0.0;
            result[cursor++] = hundredths;
            result[cursor++] = hundredths;
            result[cursor++] = 0.0;
            result[cursor++] = -0.05;
            result[cursor++] = hundredths;
            result[cursor++] = 0.0;
            result[cursor++] = 0.05;
        }

        // The vertices were written as endpoint pairs, 0–1, 2–3 and so on, so the index list is
        // simply 0 to 219.
        for (int i = 0; i < 220; ++i) {
            indices[i] = i;
        }

        return Mesh.createWireline(result, indices);
    }

    private static Mesh createAttributeLines() {
        ShadedMesh mesh = MeshPrimitives.create(3);

        // halfCount is the original index count; the merged mesh ends up with twice as many.
        int halfCount = mesh.indices.length;
        ShadedMesh copy = mesh.copy();

        // Reversed winding so both faces of the translucent volume are drawn
        for (int index = 0; index < halfCount; ++index) {
            // Reversing the whole list also reverses each triangle: the last triangle (a, b, c)
            // comes first as (c, b, a).
            copy.indices[index] = mesh.indices[halfCount - 1 - index];
        }

        ShadedMesh merged = ShadedMesh.merge(mesh, copy);
        // One translucent colour, alpha 0.25, over the merged set.
        merged.setColor(0.0, 0.5, 1.0, 0.25).computeNormals();

        return Mesh.createTriangles(merged.positions, merged.indices, merged.colors, merged.normals);
    }

    /**
     * Flips the flag and reapplies the current scheme so applyColours runs with the new alpha
     * rule; in RGBA the colours are first copied fresh from baseColours, so turning the mode off
     * there brings back the original alphas.
     */
    static void toggleTransparentMode(MeshViewPanel panel) {
        panel.transparentMode ^= true;
        switch (panel.colourSchemeIndex) {
        case 0:
            panel.applyColourScheme(ColourScheme.RGBA);
            break;
        case 1:
            panel.applyColourScheme(ColourScheme.DARK);
            break;
        case 2:
            panel.applyColourScheme(ColourScheme.LIGHT);
            break;
        case 3:
            panel.applyColourScheme(panel.defaultScheme);
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the eight-line info text from the fields setMesh fills, so meshExtents must already
     * be set by a setMesh. When triangulation changed the counts both appear: 6 quads give
     * faceIndexCount 24 and indexCount 36, printed as "24 indices → 36", and since 6 ≠ 36 / 3 =
     * 12, "6 ngons (12 triangles)".
     */
    void refreshInfo() {
        final int vc = this.vertexCount;
        final int fic = this.faceIndexCount;
        final int ic = this.indexCount;
        final int tc = this.triangleCount;
        final double mb = this.meshMb;
        final double kb = this.meshKb;
        final long bytes = this.meshBytes;
        final double buildSec = this.buildTimeSeconds;
        final long buildMs = this.buildTimeMs;
        final double minX = this.meshExtents[0];
        final double minY = this.meshExtents[1];
        final double minZ = this.meshExtents[2];
        final double maxX = this.meshExtents[3];
        final double maxY = this.meshExtents[4];
        final double maxZ = this.meshExtents[5];
        final double extW = this.meshExtents[12];
        final double extH = this.meshExtents[13];
        final double extD = this.meshExtents[14];
        // The shared builder is cleared before reuse.
        infoBuilder.delete(0, this.infoBuilder.length());
        infoBuilder.append(formatWithCommas(vc)).append(" vertices\n");
        if (fic == ic) {
            infoBuilder.append(formatWithCommas(ic)).append(" indices\n");
        } else {
            infoBuilder.append(formatWithCommas(fic)).append(" indices \u2192 ").append(formatWithCommas(ic)).append("\n");
        }
        int triangles = ic / 3;
        if (tc == triangles) {
            infoBuilder.append(formatWithCommas(tc)).append(" triangles\n");
        } else {
            infoBuilder.append(formatWithCommas(tc)).append(" ngons (").append(formatWithCommas(triangles)).append(" triangles)\n");
        }
        infoBuilder.append("extent(w:").append(numberFormat.format(extW)).append(",h:")
                .append(numberFormat.format(extH)).append(",d:").append(numberFormat.format(extD)).append(")\n");
        infoBuilder.append("min(x:").append(numberFormat.format(minX)).append(",y:")
                .append(numberFormat.format(minY)).append(",z:").append(numberFormat.format(minZ)).append(")\n");
        infoBuilder.append("max(x:").append(numberFormat.format(maxX)).append(",y:")
                .append(numberFormat.format(maxY)).append(",z:").append(numberFormat.format(maxZ)).append(")\n");
        // numberFormat "#.##" keeps at most two decimals and drops trailing zeros, e.g. 1.25 stays
        // 1.25 and 2.0 shows as 2.
        infoBuilder.append(numberFormat.format(buildSec)).append(" seconds (").append(buildMs).append(" ms)\n");
        // The suffix is " bytes)" below 1,000,000 and " b)" from there on.
        infoBuilder.append(numberFormat.format(mb)).append(" MB (").append(numberFormat.format(kb)).append(" kb | ")
                .append(formatWithCommas(bytes)).append(bytes < 1000000L ? " bytes)" : " b)");
        this.infoText.replace(0, this.infoText.length(), this.infoBuilder.toString());
    }

    /**
     * The flag goes to both scenes so snapshots are lit the same way.
     */
    static void toggleSpecularMode(MeshViewPanel panel) {
        boolean enabled = !panel.specularMode;
        panel.specularMode = enabled;
        panel.mainScene.lightEnabled = enabled;
        panel.captureScene.lightEnabled = enabled;
        panel.glView.requestRender();
    }

    /**
     * Builds the legend strip: a 36 dp row pinned to the bottom holding the RGB label and a
     * horizontal scroller of 13 colour-function chips. A chip tap restyles the chips and applies
     * its scheme, which in turn makes the strip visible; the strip starts hidden.
     */
    private View buildStatsPanel() {
        final int statsHeight = QMSHEditor.dpToPx(36.0F);
        final int dp5 = QMSHEditor.dpToPx(5.0F);
        final int[] statsColors = { -2146430960, -2146430960, -1061109568 };
        final int[] selectedColors = { -1250068, -1250068, -16768960 };
        final int[] normalColors = { -8355712, -8355712, -8355712 };
        final int dimIdx = EditorState.getSizeMode() - 1;
        RelativeLayout.LayoutParams outerParams = relativeLayoutParams(
            RELATIVE_MATCH_PARENT, statsHeight, 0, 0, 0, ALIGN_PARENT_BOTTOM);
        BuilderLinearLayout outerWrapper = new BuilderLinearLayout(this.context);
        outerWrapper.setLayoutParams(outerParams);
        final BuilderLinearLayout outerInner = outerWrapper.withPadding(0);
        outerInner.setOrientation(LINEAR_HORIZONTAL);
        outerInner.setBackgroundColor(statsColors[dimIdx]);

        StyledLabel centeredLabel = new StyledLabel(this.context);
        centeredLabel.setLayoutParams(linearLayoutParams(LINEAR_WRAP_CONTENT, LINEAR_MATCH_PARENT));
        StyledLabel centeredLabelStyled = centeredLabel.withPadding(dp5 * 2, 0, dp5 * 2, 0);
        centeredLabelStyled.setGravity(GRAVITY_CENTER | GRAVITY_CENTER_VERTICAL);
        centeredLabelStyled.setTypeface(Typeface.DEFAULT_BOLD);
        final StyledLabel rgbLabel = centeredLabelStyled.withTextSize(12);

        // Each letter of "RGB" is coloured by its own span; darkSpan replaces rgbSpan while
        // single-channel colours are in use.
        final StyledText rgbSpan = new StyledText("RGB").foregroundColor(-4194304, 0, 1)
                .foregroundColor(-12533760, 1, 2).foregroundColor(-16744208, 2, 3);
        final StyledText darkSpan = new StyledText("RGB").foregroundColor(-12566464, 0, 1)
                .foregroundColor(-8355712, 1, 2).foregroundColor(-4144960, 2, 3);

        rgbLabel.setText(rgbSpan);

        // chipLabels and chipSchemes are parallel and must both stay 13 long to match the loop
        // bound and chipLabelViews.
        String[] chipLabels = new String[] {
            "Elevation", "Depth", "Normal", "Verticality", "Planarity",
            "Curvature", "Quality", "Valence-NGON", "Valence-TESS",
            "Declaration-Order", "Operand-ID", "Face-ID", "Group-ID" };

        final ColourScheme[] chipSchemes = new ColourScheme[] {
            ColourScheme.ELEVATION, ColourScheme.DEPTH, ColourScheme.NORMAL,
            ColourScheme.VERTICALITY, ColourScheme.PLANARITY,
            ColourScheme.CURVATURE, ColourScheme.QUALITY,
            ColourScheme.VALENCE_NGON, ColourScheme.VALENCE_TESS,
            ColourScheme.DECLARATION_ORDER, ColourScheme.OPERAND,
            ColourScheme.FACEID, ColourScheme.GROUPID };

        HorizontalScroller scrollerBase = new HorizontalScroller(this.context);
        scrollerBase.setLayoutParams(linearLayoutParams(0, LINEAR_MATCH_PARENT, 1.0F, 0, 0));
        HorizontalScroller scrollerInner = scrollerBase.clearPadding();
        scrollerInner.setHorizontalScrollBarEnabled(false);

        BuilderLinearLayout chipContainer = new BuilderLinearLayout(this.context);
        chipContainer.setLayoutParams(linearLayoutParams(LINEAR_WRAP_CONTENT, LINEAR_MATCH_PARENT));
        BuilderLinearLayout chipContainerInner = chipContainer.withPadding(0);
        chipContainerInner.setOrientation(LINEAR_HORIZONTAL);

        // A one-element array, so the anonymous listeners can both read and update the selected
        // chip.
        final int[] selectedChipIndex = new int[] { 0 };
        final CenteredText[] chipLabelViews = new CenteredText[13];

        for (int i = 0; i < 13; ++i) {
            CenteredText chipBase = new CenteredText(this.context);
            chipBase.setLayoutParams(linearLayoutParams(LINEAR_WRAP_CONTENT, LINEAR_MATCH_PARENT));
            // Shown in lower case; the first chip starts in the selected colour.
            CenteredText chipLabel = chipBase.withPadding(dp5, dp5, 0).withTextSize(12);
            chipLabel.setText(chipLabels[i].toLowerCase());
            chipLabel.setTextColor((i == 0 ? selectedColors : normalColors)[dimIdx]);
            chipLabel.setBackgroundColor(0);
            chipLabelViews[i] = chipLabel;
            final int selectedIndex = i;

            chipLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sound only for a real tap in default pick mode; a click fired from
                    // colourFunctionSelector has capturing set.
                    if (EditorState.isPickModeDefault() && !capturing) {
                        QMSHEditor.instance.playClick();
                    }
                    selectedChipIndex[0] = selectedIndex;
                    int currentDimIdx = EditorState.getSizeMode() - 1;
                    // Restyles all chips with the current theme index, then applies the scheme,
                    // which also stores it as defaultScheme and shows the legend.
                    for (int other = 0; other < chipLabelViews.length; ++other) {
                        chipLabelViews[other].setTextColor(
                                (other == selectedIndex ? selectedColors : normalColors)[currentDimIdx]);
                    }
                    applyColourScheme(chipSchemes[selectedIndex]);
                }
            });

            chipContainerInner.addView(chipLabel);
        }

        // Flips between multi- and single-channel colours, swaps the label's spans and reapplies
        // defaultScheme in the new channel mode.
        rgbLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (EditorState.isPickModeDefault() && !capturing) {
                    QMSHEditor.instance.playClick();
                }
                useColourFlags = !useColourFlags;
                rgbLabel.setText(useColourFlags ? rgbSpan : darkSpan);
                applyColourScheme(defaultScheme);
            }
        });

        scrollerInner.addView(chipContainerInner);
        outerInner.addView(rgbLabel);
        outerInner.addView(scrollerInner);

        // Theme callback (index 0–2): strip background plus chip colours from the remembered
        // selection.
        colourFunctionListener = new IntCallback() {
            @Override
            public void accept(int selectedIndex) {
                outerInner.setBackgroundColor(statsColors[selectedIndex]);
                for (int i = 0; i < chipLabelViews.length; ++i) {
                    boolean isSelected = i == selectedChipIndex[0];
                    chipLabelViews[i].setTextColor((isSelected ? selectedColors : normalColors)[selectedIndex]);
                }
            }
        };

        // Programmatic selection; a negative index toggles the RGB label instead
        colourFunctionSelector = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                // capturing is set only around the synchronous callOnClick, so later real taps
                // play the sound again.
                capturing = true;
                if (selectedIndex < 0) {
                    rgbLabel.callOnClick();
                } else {
                    // Chips 0–12 follow ColourScheme order from ELEVATION, whose ordinal is 3,
                    // which is why applyViewportSettings subtracts 3: saved index 3 picks
                    // "elevation" and 15 picks "group-id".
                    chipLabelViews[selectedIndex].callOnClick();
                }
                capturing = false;
            }
        };

        // Stored for setLegendVisible; the strip starts hidden.
        panelHeight = statsHeight;
        legendPanel = outerInner;
        Layouts.setVisibility(outerInner, false);
        return outerInner;
    }

    /**
     * Builds the 40 dp toolbar of nine swatch icons, one drop-down panel per icon, and the P/T/G
     * level column at the right. Each panel button calls callbacks[panel] with its position; the
     * callbacks change state through the panel's setters and restyle their buttons, and
     * optionStates records which buttons read as active for later theme changes.
     */
    private View buildTabs() {
        final int toolbarHeight = QMSHEditor.dpToPx(40.0F);
        final int tabRowHeight = QMSHEditor.dpToPx(30.0F);
        final int[] toolbarColors = { 543187040, 543187040, -1061109568 };
        final int[] highlightColors = { -14671840, -10461088, -6250336 };
        final int[] iconColors = { 0, 0, 0 };
        final int[] panelColors = { -2141167520, -2141167520, -2136956768 };
        final int[] selectedColors = { -460552, -460552, -1 };
        final int[] normalColors = { -4144960, -4144960, -12566464 };
        final int dimIdx = EditorState.getSizeMode() - 1;

        // The P/T/G column is one row wide and three rows tall, pinned top-right, with a top
        // margin of one toolbar plus one row.
        RelativeLayout.LayoutParams tabRowParams = relativeLayoutParams(
            tabRowHeight, tabRowHeight * 3, 0, toolbarHeight + tabRowHeight, 0, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT);
        BuilderLinearLayout tabRow = new BuilderLinearLayout(this.context);
        tabRow.setLayoutParams(tabRowParams);
        final BuilderLinearLayout tabRowInner = tabRow.withPadding(0);
        tabRowInner.setOrientation(LINEAR_VERTICAL);
        tabRowInner.setBackgroundColor(panelColors[dimIdx]);

        final String[] tabNames = { "P", "T", "G" };
        final StyledLabel[] tabLabels = new StyledLabel[3];

        for (int i = 0; i < 3; ++i) {
            StyledLabel tabLabel = new StyledLabel(this.context);
            tabLabel.setLayoutParams(linearLayoutParams(LINEAR_MATCH_PARENT, tabRowHeight, 0.0F, 0, 0));
            StyledLabel tabLabelStyled = tabLabel.withPaddingAll(0);
            tabLabelStyled.setGravity(GRAVITY_CENTER | GRAVITY_CENTER_VERTICAL);
            StyledLabel tabLabelInner = tabLabelStyled.withTextSize(12);
            tabLabelInner.setText(tabNames[i]);
            tabLabels[i] = tabLabelInner;
            // The tab matching tabIndex starts bold in the selected colour.
            if (i == tabIndex) {
                tabLabelInner.setTypeface(Typeface.DEFAULT_BOLD);
            }
            tabLabelInner.setTextColor(i == tabIndex ? selectedColors[dimIdx] : normalColors[dimIdx]);

            final int tabPos = i;
            tabLabelInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (EditorState.isPickModeDefault() && !capturing) {
                        QMSHEditor.instance.playClick();
                    }
                    // Tapping the current tab does nothing.
                    if (tabPos == tabIndex) {
                        return;
                    }
                    // Switch the level first, then restyle all three tabs with the current theme
                    // index.
                    setTopologyLod(MeshViewPanel.this, tabPos);
                    int currentDimIdx = EditorState.getSizeMode() - 1;
                    for (int i = 0; i < tabNames.length; ++i) {
                        StyledLabel label;
                        int color;
                        if (i == tabPos) {
                            label = tabLabels[i];
                            label.setTypeface(Typeface.DEFAULT_BOLD);
                            color = selectedColors[currentDimIdx];
                        } else {
                            label = tabLabels[i];
                            label.setTypeface(Typeface.DEFAULT);
                            color = normalColors[currentDimIdx];
                        }
                        label.setTextColor(color);
                    }
                }
            });

            tabRowInner.addView(tabLabelInner);
        }

        // Hidden until the Topology panel chooses Edges or Mixed; added straight to this layout
        // rather than returned.
        Layouts.setVisibility(tabRowInner, false);
        addView(tabRowInner);

        RelativeLayout.LayoutParams optionRowParams = relativeLayoutParams(
            RELATIVE_MATCH_PARENT, toolbarHeight, 0, 0, 0, ALIGN_PARENT_TOP);
        BuilderLinearLayout optionRow = new BuilderLinearLayout(this.context);
        optionRow.setLayoutParams(optionRowParams);
        final BuilderLinearLayout optionRowInner = optionRow.withPadding(0);
        optionRowInner.setOrientation(LINEAR_HORIZONTAL);
        optionRowInner.setBackgroundColor(toolbarColors[dimIdx]);

        String[] optionNames = {
            "Topology", "Colour", "Shading", "Orbit", "Projection",
            "State", "Widgets", "View", "Capture" };

        // Initially highlighted button per panel, -1 for action-only panels
        int[] defaultSelection = { 0, 0, 1, 0, 1, -1, -1, -1, -1 };

        // Button labels per panel; each button passes its position in this list to
        // callbacks[panel], so reordering labels changes what a button does.
        final String[][] optionButtons = new String[][] {
            { "Surface", "Edges", "Mixed" },
            { "RGBA", "Dark", "Light", "Function" },
            { "Flat (Faceted)", "Smooth (Gouraud)", "Transparent-Mode", "Specular-Mode" },
            { "Euler-Gimbal", "Quaternion", "About-Center" },
            { "Orthographic", "Perspective" },
            { "Attribute-Trace", "Fit-Viewport", "Reset-Transform" },
            { "Axes", "Grids", "Bounds" },
            { "Top", "Base", "Left", "Right", "Front", "Back" },
            { "Snapshot" } };

        // Which buttons read as active, per panel; viewOptionListener colours from it, and the
        // null rows (State, View, Capture) are action panels whose buttons always use the selected
        // colour.
        final boolean[][] optionStates = new boolean[][] {
            { true, false, false },
            { true, false, false, false },
            { false, true, false, false },
            { true, false, false },
            { false, true },
            null,
            { false, false, false },
            null,
            null };

        // Per-panel views kept for the click and theme code: icon, title, buttons and the panel
        // itself.
        final ImageBuilder[] iconSwatches = new ImageBuilder[9];
        final StyledLabel[] iconLabels = new StyledLabel[9];
        final CenteredText[][] iconButtonLabels = new CenteredText[9][];
        final BuilderLinearLayout[] iconRows = new BuilderLinearLayout[9];

        final Typeface normalFont = Typeface.DEFAULT;
        final Typeface boldFont = Typeface.DEFAULT_BOLD;

        final IntCallback[] callbacks = new IntCallback[9];
        // Topology: 0 surface only, 1 gridRenderer wireline only, 2 both; the P/T/G column shows
        // for 1 and 2.
        callbacks[0] = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                if (selectedIndex == 0) {
                    setSurfaceVisible(true);
                    setGridVisible(false);
                } else if (selectedIndex == 1) {
                    setSurfaceVisible(false);
                    setGridVisible(true);
                } else if (selectedIndex == 2) {
                    setSurfaceVisible(true);
                    setGridVisible(true);
                }
                highlightSelection(iconButtonLabels[0], selectedIndex, selectedColors, normalColors, boldFont, normalFont, -1);
                for (int i = 0; i < 3; ++i) {
                    optionStates[0][i] = selectedIndex == i;
                }
                Layouts.setVisibility(tabRowInner, selectedIndex > 0);
            }
        };
        // Colour: 0–2 apply the flat looks, 3 reapplies the last function scheme and so also shows
        // the legend.
        callbacks[1] = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                if (selectedIndex == 0) {
                    applyColourScheme(ColourScheme.RGBA);
                } else if (selectedIndex == 1) {
                    applyColourScheme(ColourScheme.DARK);
                } else if (selectedIndex == 2) {
                    applyColourScheme(ColourScheme.LIGHT);
                } else if (selectedIndex == 3) {
                    applyColourScheme(defaultScheme);
                }
                highlightSelection(iconButtonLabels[1], selectedIndex, selectedColors, normalColors, boldFont, normalFont, -1);
                for (int i = 0; i < 4; ++i) {
                    optionStates[1][i] = selectedIndex == i;
                }
            }
        };
        // Shading: 0 and 1 are a radio pair restyling only those two buttons; 2 and 3 toggle their
        // modes and restyle from the new flag value.
        callbacks[2] = new IntCallback() {
            @Override
            public final void accept(int selectedIndex) {
                if (selectedIndex == 0) {
                    setSmoothShading(false);
                } else if (selectedIndex == 1) {
                    setSmoothShading(true);
                } else if (selectedIndex == 2) {
                    toggleTransparentMode(MeshViewPanel.this);
                } else if (selectedIndex == 3) {
                    toggleSpecularMode(MeshViewPanel.this);
                }
                if (selectedIndex < 2) {
                    highlightSelection(iconButtonLabels[2], selectedIndex, selectedColors, normalColors, boldFont, normalFont, 2);
                    for (int i = 0; i < 2; ++i) {
                        optionStates[2][i] = selectedIndex == i;
                    }
                    return;
                }
                if (selectedIndex == 2) {
                    CenteredText labels = iconButtonLabels[2][2];
                    labels.setTypeface(transparentMode ? boldFont : normalFont);
                    labels.setTextColor((transparentMode ? selectedColors : normalColors)[EditorState.getSizeMode() - 1]);
                    optionStates[2][2] = transparentMode;
                }
                if (selectedIndex == 3) {
                    CenteredText labels = iconButtonLabels[2][3];
                    labels.setTypeface(specularMode ? boldFont : normalFont);
                    labels.setTextColor((specularMode ? selectedColors : normalColors)[EditorState.getSizeMode() - 1]);
                    optionStates[2][3] = specularMode;
                }
            }
        };
        // Orbit: 0 and 1 are a radio pair choosing Euler or quaternion; 2 toggles orbiting about
        // the bounds centre.
        callbacks[3] = new IntCallback() {
            @Override
            public final void accept(int index) {
                if (index == 0) {
                    setOrbitMode(false);
                } else if (index == 1) {
                    setOrbitMode(true);
                }
                if (index == 2) {
                    toggleOrbitAboutCenter(MeshViewPanel.this);
                }
                if (index < 2) {
                    highlightSelection(iconButtonLabels[3], index, selectedColors, normalColors, boldFont, normalFont, 2);
                    for (int i = 0; i < 2; ++i) {
                        optionStates[3][i] = index == i;
                    }
                    return;
                }
                CenteredText labels = iconButtonLabels[3][2];
                labels.setTypeface(orbitAboutCenter ? boldFont : normalFont);
                labels.setTextColor((orbitAboutCenter ? selectedColors : normalColors)[EditorState.getSizeMode() - 1]);
                optionStates[3][2] = orbitAboutCenter;
            }
        };
        // Projection: a radio pair, 0 orthographic and 1 perspective.
        callbacks[4] = new IntCallback() {
            @Override
            public final void accept(int index) {
                if (index == 0) {
                    setProjection(false);
                } else if (index == 1) {
                    setProjection(true);
                }
                highlightSelection(iconButtonLabels[4], index, selectedColors, normalColors, boldFont, normalFont, -1);
                for (int i = 0; i < 2; ++i) {
                    optionStates[4][i] = index == i;
                }
            }
        };
        // State: 0 toggles the info panel, refreshing memory figures and stats when it becomes
        // visible; 1 fits the zoom to the mesh; 2 resets the camera.
        callbacks[5] = new IntCallback() {
            @Override
            public final void accept(int index) {
                if (index == 0) {
                    boolean visible = !attributeTraceVisible;
                    if (visible) {
                        updateMemoryStats();
                        updateStatsText();
                    }
                    attributeTraceVisible = visible;
                    Layouts.setVisibility(infoPanel, visible);
                    return;
                }
                if (index == 1) {
                    // Fit-Viewport takes one radius per axis, half the extent when orbiting about
                    // the centre and otherwise the largest absolute min or max coordinate, and
                    // sets zoom to 4 / length. E.g. min (-1, -2, 0) and max (1, 2, 2), not
                    // centred: radii (1, 2, 2), length 3, zoom 1 / 0.75 ≈ 1.33.
                    int dims = dimensionCount;
                    double[] extents = new double[dims];
                    for (int dim = 0; dim < dims; dim++) {
                        extents[dim] = 0.0;
                    }
                    if (orbitAboutCenter) {
                        for (int dim = 0; dim < dims; dim++) {
                            extents[dim] = meshExtents[dims * 4 + dim] * 0.5;
                        }
                    } else {
                        for (int pos = 0; pos < dims * 2; ++pos) {
                            double value = meshExtents[pos];
                            if (value < 0.0) {
                                value = -value;
                            }
                            int dim = pos % dims;
                            if (value > extents[dim]) {
                                extents[dim] = value;
                            }
                        }
                    }
                    double sumSquares = 0.0;
                    for (int dim = 0; dim < dims; dim++) {
                        sumSquares += extents[dim] * extents[dim];
                    }
                    setZoom(1.0 / (Math.sqrt(sumSquares) * 0.25), true);
                    return;
                }
                if (index == 2) {
                    resetCamera();
                }
            }
        };
        // Widgets: each button flips one helper's visibility; Bounds flips the box and the
        // translucent volume together.
        callbacks[6] = new IntCallback() {
            @Override
            public final void accept(int index) {
                CenteredText labels = iconButtonLabels[6][index];
                boolean isActive;
                if (index == 0) {
                    boolean visible = !axesVisible;
                    axesRenderer.visible = visible;
                    axesVisible = visible;
                    glView.requestRender();
                    isActive = axesVisible;
                } else if (index == 1) {
                    boolean visible = !gridLinesVisible;
                    pointRenderer.visible = visible;
                    gridLinesVisible = visible;
                    glView.requestRender();
                    isActive = gridLinesVisible;
                } else if (index == 2) {
                    boolean visible = !boundsVisible;
                    boundsRenderer.visible = visible;
                    attributeRenderer.visible = visible;
                    boundsVisible = visible;
                    glView.requestRender();
                    isActive = boundsVisible;
                } else {
                    isActive = false;
                }
                labels.setTypeface(isActive ? boldFont : normalFont);
                labels.setTextColor((isActive ? selectedColors : normalColors)[EditorState.getSizeMode() - 1]);
                optionStates[6][index] = isActive;
            }
        };
        // View presets: Euler mode sets angles directly and quaternion mode sets an angle about an
        // axis, e.g. Top is 90° about X in both; Front resets to no rotation and Back is 180°
        // about Y.
        callbacks[7] = new IntCallback() {
            @Override
            public final void accept(int index) {
                boolean quaternion = orbitMode == 1;
                if (index == 0) {
                    if (quaternion) {
                        setRotationQuaternion(90.0, 1.0, 0.0, 0.0, true);
                    } else {
                        setEulerRotation(90.0, 0.0, 0.0, true);
                    }
                } else if (index == 1) {
                    if (quaternion) {
                        setRotationQuaternion(-90.0, 1.0, 0.0, 0.0, true);
                    } else {
                        setEulerRotation(-90.0, 0.0, 0.0, true);
                    }
                } else if (index == 2) {
                    if (quaternion) {
                        setRotationQuaternion(90.0, 0.0, 1.0, 0.0, true);
                    } else {
                        setEulerRotation(0.0, 90.0, 0.0, true);
                    }
                } else if (index == 3) {
                    if (quaternion) {
                        setRotationQuaternion(-90.0, 0.0, 1.0, 0.0, true);
                    } else {
                        setEulerRotation(0.0, -90.0, 0.0, true);
                    }
                } else if (index == 4) {
                    if (quaternion) {
                        setRotationQuaternion(0.0, 0.0, 1.0, 0.0, true);
                    } else {
                        setEulerRotation(0.0, 0.0, 0.0, true);
                    }
                } else if (index == 5) {
                    if (quaternion) {
                        setRotationQuaternion(180.0, 0.0, 1.0, 0.0, true);
                    } else {
                        setEulerRotation(0.0, 180.0, 0.0, true);
                    }
                }
            }
        };
        // Capture: the single Snapshot button.
        callbacks[8] = new IntCallback() {
            @Override
            public final void accept(int index) {
                if (index == 0) {
                    captureSnapshot();
                }
            }
        };

        for (int i = 0; i < 9; ++i) {
            ImageBuilder iconBase = new ImageBuilder(this.context);
            iconBase.setLayoutParams(linearLayoutParams(toolbarHeight, toolbarHeight));
            ImageBuilder icon = iconBase.withoutPadding();
            icon.setBackgroundColor(iconColors[dimIdx]);
            // The swatch drawable takes the panel index.
            icon.setImageDrawable(new ColourSwatchDrawable(i));
            iconSwatches[i] = icon;

            final int optionIndex = i;
            // A tap toggles its own panel and closes all others, so afterwards at most one panel
            // is open; the open panel's icon gets the highlight colour.
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (EditorState.isPickModeDefault()) {
                        QMSHEditor.instance.playClick();
                    }
                    int currentDimIdx = EditorState.getSizeMode() - 1;
                    boolean open = !QMSHEditor.isVisible(iconRows[optionIndex]);
                    for (int other = 0; other < iconRows.length; ++other) {
                        boolean shown = open && other == optionIndex;
                        Layouts.setVisibility(iconRows[other], shown);
                        iconSwatches[other].setBackgroundColor((shown ? highlightColors : iconColors)[currentDimIdx]);
                    }
                }
            });

            optionRowInner.addView(icon);
        }

        for (int i = 0; i < 9; ++i) {
            String[] labels = optionButtons[i];
            final int buttonCount = labels.length;
            BuilderLinearLayout panel = new BuilderLinearLayout(this.context);
            iconRows[i] = panel;
            RelativeLayout.LayoutParams panelParams;
            // Panels hang just under the toolbar with height of one row per button plus the title.
            // Topology is 2 icons wide from the left edge; Colour and Widgets are 2 wide starting
            // half an icon left of their own; Shading to State are 3 wide starting one icon left
            // (Orbit, i = 3, starts at 2); View is 3 wide and half as tall because its buttons sit
            // in pairs; Capture is 2.5 wide from 6.5, so its right edge meets the toolbar's end at
            // 9.
            switch (i) {
            case 0:
                panelParams = relativeLayoutParams(toolbarHeight * 2, tabRowHeight * buttonCount + tabRowHeight,
                        i * toolbarHeight, toolbarHeight, 0);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                panelParams = relativeLayoutParams(toolbarHeight * 3, tabRowHeight * buttonCount + tabRowHeight,
                        i * toolbarHeight - toolbarHeight, toolbarHeight, 0);
                break;
            case 7:
                panelParams = relativeLayoutParams(toolbarHeight * 3, tabRowHeight * buttonCount / 2 + tabRowHeight,
                        i * toolbarHeight - toolbarHeight, toolbarHeight, 0);
                break;
            case 8: {
                int halfToolbar = toolbarHeight / 2;
                panelParams = relativeLayoutParams(toolbarHeight * 2 + halfToolbar, tabRowHeight * buttonCount + tabRowHeight,
                        i * toolbarHeight - toolbarHeight - halfToolbar, toolbarHeight, 0);
                break;
            }
            default:
                panelParams = relativeLayoutParams(toolbarHeight * 2, tabRowHeight * buttonCount + tabRowHeight,
                        i * toolbarHeight - toolbarHeight / 2, toolbarHeight, 0);
                break;
            }

            panel.setLayoutParams(panelParams);
            BuilderLinearLayout panelInner = panel.withPadding(0);
            panelInner.setOrientation(LINEAR_VERTICAL);
            panelInner.setBackgroundColor(panelColors[dimIdx]);

            // Consume touches so they do not reach the GL view below
            panel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            StyledLabel panelTitle = new StyledLabel(this.context);
            panelTitle.setLayoutParams(linearLayoutParams(LINEAR_MATCH_PARENT, tabRowHeight));
            StyledLabel panelTitleStyled = panelTitle.withPaddingAll(0);
            panelTitleStyled.setGravity(GRAVITY_CENTER | GRAVITY_CENTER_VERTICAL);
            panelTitleStyled.setTypeface(Typeface.DEFAULT_BOLD);
            StyledLabel panelTitleInner = panelTitleStyled.withTextSize(12);
            panelTitleInner.setText(optionNames[i]);
            panelTitleInner.setTextColor(-1);
            panelTitleInner.setBackgroundColor(highlightColors[dimIdx]);
            panel.addView(panelTitleInner);

            CenteredText[] buttonLabels = new CenteredText[buttonCount];

            // Every panel but View gets one full-width row per button.
            if (i != 7) {
                for (int j = 0; j < labels.length; ++j) {
                    CenteredText label = new CenteredText(this.context);
                    label.setLayoutParams(linearLayoutParams(LINEAR_MATCH_PARENT, tabRowHeight));
                    CenteredText labelInner = label.clearPadding().withTextSize(12);
                    labelInner.setText(labels[j]);
                    labelInner.setBackgroundColor(0);
                    buttonLabels[j] = labelInner;

                    // State and Capture buttons are actions and always use the selected colour;
                    // the others start from defaultSelection.
                    if (i != 5 && i != 8) {
                        boolean selected = j == defaultSelection[i];
                        labelInner.setTextColor((selected ? selectedColors : normalColors)[dimIdx]);
                        labelInner.setTypeface(selected ? boldFont : normalFont);
                    } else {
                        labelInner.setTextColor(selectedColors[dimIdx]);
                    }

                    final int optionIndex = i;
                    final int itemIndex = j;

                    labelInner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            if (EditorState.isPickModeDefault()) {
                                QMSHEditor.instance.playClick();
                            }
                            callbacks[optionIndex].accept(itemIndex);
                        }
                    });

                    panel.addView(labelInner);
                }
            } else {
                // View puts its six buttons two per row, idx = m + k * 2: Top|Base, Left|Right,
                // Front|Back; left cells align right and right cells align left so each pair meets
                // in the middle.
                for (int k = 0; k < buttonCount / 2; ++k) {
                    BuilderLinearLayout row = new BuilderLinearLayout(this.context);
                    row.setLayoutParams(linearLayoutParams(LINEAR_MATCH_PARENT, tabRowHeight));
                    BuilderLinearLayout rowInner = row.withPadding(0);
                    rowInner.setOrientation(LINEAR_HORIZONTAL);

                    for (int m = 0; m < 2; ++m) {
                        final int idx = m + k * 2;
                        CenteredText label = new CenteredText(this.context);
                        label.setLayoutParams(linearLayoutParams(0, tabRowHeight, 1.0F, 0, 0));
                        int sidePadding = tabRowHeight / 3;
                        CenteredText labelStyled = label.withPadding(sidePadding, sidePadding, 0);
                        labelStyled.setGravity((m == 0 ? GRAVITY_RIGHT : GRAVITY_LEFT) | GRAVITY_CENTER_VERTICAL);
                        CenteredText labelInner = labelStyled.withTextSize(12);
                        labelInner.setText(labels[idx]);
                        labelInner.setTextColor(selectedColors[dimIdx]);
                        labelInner.setBackgroundColor(0);
                        buttonLabels[idx] = labelInner;
                        labelInner.setSingleLine(true);
                        // Single line with an end ellipsis so a long label cannot grow the
                        // fixed-height row.
                        labelInner.setEllipsize(TextUtils.TruncateAt.END);

                        final int optionIndex = i;

                        labelInner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                if (EditorState.isPickModeDefault()) {
                                    QMSHEditor.instance.playClick();
                                }
                                callbacks[optionIndex].accept(idx);
                            }
                        });

                        rowInner.addView(labelInner);
                    }

                    panel.addView(rowInner);
                }
            }

            iconLabels[i] = panelTitleInner;
            iconButtonLabels[i] = buttonLabels;
            // Hidden until its icon is tapped; added straight to this layout.
            Layouts.setVisibility(panel, false);
            addView(panel);
        }

        // Theme-change callback for the toolbar, its panels and the P/T/G column
        viewOptionListener = new IntCallback() {
            @Override
            public void accept(int theme) {
                optionRowInner.setBackgroundColor(toolbarColors[theme]);
                for (int i = 0; i < iconSwatches.length; ++i) {
                    boolean open = QMSHEditor.isVisible(iconRows[i]);
                    iconSwatches[i].setBackgroundColor((open ? highlightColors : iconColors)[theme]);
                    iconLabels[i].setBackgroundColor(highlightColors[theme]);
                    iconRows[i].setBackgroundColor(panelColors[theme]);
                    for (int j = 0; j < iconButtonLabels[i].length; ++j) {
                        // A null row means an action panel, drawn in the selected colour.
                        boolean isSelected = optionStates[i] == null || optionStates[i][j];
                        iconButtonLabels[i][j].setTextColor((isSelected ? selectedColors : normalColors)[theme]);
                    }
                }
                tabRowInner.setBackgroundColor(panelColors[theme]);
                for (int i = 0; i < tabLabels.length; ++i) {
                    // Tab colours follow tabIndex under the new theme.
                    tabLabels[i].setTextColor((i == tabIndex ? selectedColors : normalColors)[theme]);
                }
            }
        };
        optionListeners = callbacks;
        // Clicks a P/T/G tab (0–2) from code; capturing silences its sound.
        edgeTopologySelector = new IntCallback() {
            @Override
            public final void accept(int index) {
                capturing = true;
                tabLabels[index].callOnClick();
                capturing = false;
            }
        };
        // The returned toolbar row is added by the constructor.
        this.tabHeight = toolbarHeight;
        this.toolbar = optionRowInner;
        return optionRowInner;
    }

    /**
     * Flips the flag and redraws; the translation work is in setOrbitAboutCenter.
     */
    static void toggleOrbitAboutCenter(MeshViewPanel panel) {
        panel.setOrbitAboutCenter(!panel.orbitAboutCenter, true);
    }

    /**
     * Sets the clear colour of both scenes from the size mode: 2 gives grey 0.125, 3 gives white
     * 1.0, anything else 0.05. Each value equals BACKGROUND_PRESETS at the cameraPreset set with
     * it (1, 4, 0), so preview taps continue from the current background.
     */
    public final void resetView() {
        int preset = 1;
        double colorValue;
        switch (EditorState.getSizeMode()) {
        case 2:
            colorValue = 0.125;
            break;
        case 3:
            colorValue = 1.0;
            preset = 4;
            break;
        default:
            colorValue = 0.05;
            preset = 0;
            break;
        }
        this.cameraPreset = preset;
        this.mainScene.setClearColor(colorValue, colorValue, colorValue, 1.0);
        this.captureScene.setClearColor(colorValue, colorValue, colorValue, 1.0);
    }

    /**
     * Stores angle and axis in mainScene only; animate false just writes the fields and leaves
     * redraw and stats to a later call.
     */
    public final void setRotationQuaternion(double angle, double axisX, double axisY, double axisZ, boolean animate) {
        this.mainScene.quatAngle = angle;
        this.mainScene.quatAxisX = axisX;
        this.mainScene.quatAxisY = axisY;
        this.mainScene.quatAxisZ = axisZ;
        if (animate) {
            this.glView.requestRender();
            this.updateStatsText();
        }
    }

    /**
     * Same pattern for Euler angles, which updateStatsText prints with a degree sign.
     */
    public final void setEulerRotation(double rx, double ry, double rz, boolean animate) {
        this.mainScene.rotX = rx;
        this.mainScene.rotY = ry;
        this.mainScene.rotZ = rz;
        if (animate) {
            this.glView.requestRender();
            this.updateStatsText();
        }
    }

    /**
     * The axes scale is 1 / zoom, so zoom has to be non-zero; zoom 0.5 draws the axes at twice
     * model size.
     */
    public final void setZoom(double zoom, boolean animate) {
        this.mainScene.zoom = zoom;
        this.axesRenderer.scaleUniform = 1.0 / zoom;
        if (animate) {
            this.glView.requestRender();
            this.updateStatsText();
        }
    }

    /**
     * Loads one mesh into the shared renderers: leaves MULTI state, copies colours, records
     * counts, sizes and extents, uploads surface, edge and level-of-detail data, reapplies colours
     * and visibility, then clears the mesh's per-element arrays and refreshes the overlays. A null
     * mesh is ignored.
     */
    public final void setMesh(ShadedMesh mesh, long buildMs) {
        if (mesh == null)
            return;
        // Leaving MULTI drops the sub-mesh renderers and arrays so the top-level renderers draw
        // only the new mesh.
        if (this.loadState == LoadState.MULTI) {
            this.surfaceRenderer.children = null;
            this.edgeRenderer.children = null;
            this.gridRenderer.children = null;
            this.surfaceMeshes = null;
            this.edgeMeshes = null;
            this.surfaceFlags = null;
            this.surfaceRenderers = null;
            this.edgeRenderers = null;
            this.pointRenderers = null;
        }
        this.loadState = LoadState.SINGLE;
        this.currentMesh = mesh;
        // Must follow the loadState and currentMesh assignments: it branches on loadState and
        // copies currentMesh.colors into baseColours and renderColours.
        this.copyMeshBuffers(null);
        this.buildTimeMs = buildMs;
        this.buildTimeSeconds = (double) buildMs / 1000.0;
        this.meshBytes = MeshViewPanel.meshBytes(mesh);
        // Binary units: 1,048,576 bytes is 1024 kb and 1 MB.
        this.meshKb = (double) this.meshBytes / 1024.0;
        this.meshMb = (double) this.meshBytes / 1048576.0;
        this.faceIndexCount = mesh.indices.length;
        // indexCount holds the triangulated index count: groupIds here, or the triangles built
        // below. refreshInfo prints it beside faceIndexCount and takes indexCount / 3 as the
        // triangle count.
        this.indexCount = mesh.groupIds != null ? mesh.groupIds.length : 0;
        this.vertexCount = mesh.positions.length / mesh.componentCount;
        this.dimensionCount = mesh.componentCount;
        // faceSize 0 means variable-size faces, and the face count is read from indices[0].
        this.triangleCount = mesh.faceSize == 0 ? mesh.indices[0] : mesh.indices.length / mesh.faceSize;
        this.meshExtents = mesh.stats;
        // Both helper boxes are scaled to the extent × 1.005 + 0.001, e.g. extent 2 becomes 2.011,
        // and moved to meshExtents[6..8] below.
        this.attributeRenderer.scaleX = this.boundsRenderer.scaleX = this.meshExtents[mesh.componentCount * 4 + 0] * 1.005 + 0.001;
        this.attributeRenderer.scaleY = this.boundsRenderer.scaleY = this.meshExtents[mesh.componentCount * 4 + 1] * 1.005 + 0.001;
        this.attributeRenderer.scaleZ = this.boundsRenderer.scaleZ = this.meshExtents[mesh.componentCount * 4 + 2] * 1.005 + 0.001;
        this.attributeRenderer.translateX = this.boundsRenderer.translateX = this.meshExtents[mesh.componentCount * 2 + 0];
        this.attributeRenderer.translateY = this.boundsRenderer.translateY = this.meshExtents[mesh.componentCount * 2 + 1];
        this.attributeRenderer.translateZ = this.boundsRenderer.translateZ = this.meshExtents[mesh.componentCount * 2 + 2];
        ShadedMesh paletteMesh;
        // groupIds already holds triangle indices: flagged meshes upload as segments and others as
        // plain triangles, and texCoords go where the other branch passes normals, both to
        // loadTriangles and as wireframeMesh.normals.
        if (mesh.groupIds != null) {
            if (mesh.flags > 0) {
                this.surfaceRenderer.setSegmentedMesh(mesh.positions, mesh.colors, mesh.texCoords, mesh.flags,
                        mesh.uvIndices, mesh.sortedIndices, mesh.mask);
            } else {
                this.surfaceRenderer.loadTriangles(mesh.positions, mesh.groupIds, mesh.colors, mesh.texCoords);
            }
            // wireframeMesh shares the mesh's arrays rather than copying them.
            this.wireframeMesh = new ShadedMesh();
            this.wireframeMesh.positions = mesh.positions;
            this.wireframeMesh.normals = mesh.texCoords;
            this.wireframeMesh.colors = mesh.colors;
            this.wireframeMesh.indices = mesh.groupIds;
            paletteMesh = this.wireframeMesh;
        } else {
            // Without groupIds, the surface gets triangle indices built here: from polygons for
            // faceSize 0 and from quads for faceSize 4, while faceSize 3 uses the indices as they
            // are. Any other faceSize passes null.
            int[] triangleIndices;
            switch (mesh.faceSize) {
            case 0:
                triangleIndices = MeshPrimitives.triangulatePolygons(mesh.indices);
                break;
            case 3:
                triangleIndices = mesh.indices;
                break;
            case 4:
                triangleIndices = MeshPrimitives.triangulateQuads(mesh.indices);
                break;
            default:
                triangleIndices = null;
                break;
            }
            this.surfaceRenderer.loadTriangles(mesh.positions, triangleIndices, mesh.colors, mesh.normals);
            // From here indexCount is the triangulated count, e.g. 36 for 6 quads.
            this.indexCount = triangleIndices.length;
            this.wireframeMesh = new ShadedMesh();
            this.wireframeMesh.positions = mesh.positions;
            this.wireframeMesh.normals = mesh.normals;
            this.wireframeMesh.colors = mesh.colors;
            paletteMesh = this.wireframeMesh;
            paletteMesh.indices = triangleIndices;
        }
        // The triangulated twin is always marked as triangles with the mesh's component count.
        paletteMesh.faceSize = 3;
        paletteMesh.componentCount = mesh.componentCount;
        // With sampleCount > 0 the edge model is filled; otherwise it is emptied so data from an
        // earlier mesh cannot show.
        if (mesh.sampleCount > 0) {
            this.hasEdgeData = true;
            this.edgeRenderer.setSegmentedTriangles(mesh.positions, mesh.colors, mesh.sampleCount, mesh.lineIds,
                    mesh.floatColors);
        } else {
            this.hasEdgeData = false;
            this.edgeRenderer.loadTriangles(new double[0], new int[0], new double[0], new double[0]);
        }
        // Flagged meshes build gridRenderer's levels from id arrays, using setLodVariants when
        // version, primitiveKind and groupCount are all ≤ 0 and setLods otherwise, with null
        // arrays swapped for empty ones; unflagged meshes use the short masks with positions
        // converted to floats.
        if (mesh.flags > 0) {
            int[] edgeIds = mesh.edgeIds != null ? mesh.edgeIds : new int[0];
            int[] selectionIds = mesh.selectionIds != null ? mesh.selectionIds : new int[0];
            int[] lineIndices = mesh.lineIndices != null ? mesh.lineIndices : new int[0];
            if (mesh.version <= 0 && mesh.primitiveKind <= 0 && mesh.groupCount <= 0) {
                this.gridRenderer.setLodVariants(mesh.positions, edgeIds, selectionIds, lineIndices, this.tabIndex);
            } else {
                this.gridRenderer.setLods(mesh.positions, mesh.version, mesh.tags, mesh.vertexOrder, mesh.edgeFlags,
                        mesh.primitiveKind, mesh.sideIndices, mesh.faceIds, mesh.faceFlags, mesh.groupCount,
                        mesh.pickIndices, mesh.sortIndices, mesh.jointFlags, this.tabIndex);
            }
        } else {
            short[] maskA = mesh.shortMaskA != null ? mesh.shortMaskA : new short[0];
            short[] maskB = mesh.shortMaskB != null ? mesh.shortMaskB : new short[0];
            short[] maskC = mesh.shortMaskC != null ? mesh.shortMaskC : new short[0];
            float[] floatPositions = new float[mesh.positions.length];
            for (int index = 0; index < floatPositions.length; ++index) {
                floatPositions[index] = (float) mesh.positions[index];
            }
            this.gridRenderer.setLodVariantBuffers(floatPositions, maskA, maskB, maskC, this.tabIndex);
        }
        // Only surfaceRenderer with its children and segments is counted.
        this.glBytes = MeshViewPanel.rendererBytes(this.surfaceRenderer);
        this.glKb = (double) this.glBytes / 1024.0;
        // Reapply the current look to the new colours; in RGBA without transparency nothing is
        // needed, because the surface upload already used mesh.colors.
        switch (this.colourSchemeIndex) {
        case 0:
            if (this.transparentMode) {
                this.applyColourScheme(ColourScheme.RGBA);
            }
            break;
        case 1:
            this.applyColourScheme(ColourScheme.DARK);
            break;
        case 2:
            this.applyColourScheme(ColourScheme.LIGHT);
            break;
        case 3:
            this.applyColourScheme(this.defaultScheme);
            break;
        default:
            break;
        }
        // Recentre on the new extents; the redraw comes at the end.
        if (this.orbitAboutCenter) {
            this.setOrbitAboutCenter(this.orbitAboutCenter, false);
        }
        // The surface shows when surfaceVisible and either smooth shading is on or there is no
        // edge data; the edge model shows only when visible, flat and with edge data, so flat
        // shading without edge data still shows the surface.
        this.surfaceRenderer.visible = this.surfaceVisible && this.smoothShading || this.surfaceVisible && !this.hasEdgeData;
        this.edgeRenderer.visible = this.surfaceVisible && this.hasEdgeData && !this.smoothShading;
        // Only after every read of flags, version, sampleCount and the id arrays above, since
        // resetMesh clears them.
        resetMesh(mesh);
        this.glView.requestRender();
        // Redraw, then refresh memory, info and stats text.
        this.refreshStats();
    }

    /**
     * Recolours for a scheme: a function scheme fills the float colour array from mesh data,
     * RGBA/Dark/Light fill it by loop, applyColours uploads it, and the scheme index,
     * defaultScheme and legend are updated. MULTI returns early until its buffers exist.
     */
    public final void applyColourScheme(ColourScheme scheme) {
        switch (this.loadState) {
        case LoadState.SINGLE: {
            // currentMesh is null until setMesh runs, and this branch dereferences it.
            ShadedMesh targetMesh = currentMesh;
            if (this.useColourFlags) {
                switch (scheme) {
                case ELEVATION:
                    targetMesh.elevationMultiChannel(renderColours);
                    break;
                case DEPTH:
                    targetMesh.depthMultiChannel(renderColours);
                    break;
                // Uses wireframeMesh when its normals are not currentMesh's own, as after a
                // groupIds load where it holds texCoords in that slot.
                case NORMAL:
                    (targetMesh.normals != wireframeMesh.normals ? wireframeMesh : targetMesh).normalMultiChannel(renderColours);
                    break;
                case VERTICALITY:
                    targetMesh.verticalityMultiChannel(renderColours);
                    break;
                case PLANARITY:
                    wireframeMesh.planarityMultiChannel(renderColours);
                    break;
                case CURVATURE:
                    wireframeMesh.curvatureMultiChannel(renderColours);
                    break;
                case QUALITY:
                    wireframeMesh.qualityMultiChannel(renderColours);
                    break;
                case VALENCE_NGON:
                    targetMesh.valenceMultiChannel(renderColours);
                    break;
                case VALENCE_TESS:
                    wireframeMesh.valenceMultiChannel(renderColours);
                    break;
                case DECLARATION_ORDER:
                    targetMesh.declarationOrderMultiChannel(renderColours);
                    break;
                case OPERAND:
                    targetMesh.operandMultiChannel(renderColours);
                    break;
                case FACEID:
                    targetMesh.faceIdMultiChannel(renderColours);
                    break;
                case GROUPID:
                    targetMesh.groupIdMultiChannelCombined(renderColours);
                    break;
                default:
                    break;
                }
            } else {
                switch (scheme) {
                case ELEVATION:
                    targetMesh.elevationSingleChannel(renderColours);
                    break;
                case DEPTH:
                    targetMesh.depthSingleChannel(renderColours);
                    break;
                case NORMAL:
                    (targetMesh.normals != wireframeMesh.normals ? wireframeMesh : targetMesh).normalSingleChannel(renderColours);
                    break;
                case VERTICALITY:
                    targetMesh.verticalitySingleChannel(renderColours);
                    break;
                case PLANARITY:
                    wireframeMesh.planaritySingleChannel(renderColours);
                    break;
                case CURVATURE:
                    wireframeMesh.curvatureSingleChannel(renderColours);
                    break;
                case QUALITY:
                    wireframeMesh.qualitySingleChannel(renderColours);
                    break;
                case VALENCE_NGON:
                    targetMesh.valenceSingleChannel(renderColours);
                    break;
                case VALENCE_TESS:
                    wireframeMesh.valenceSingleChannel(renderColours);
                    break;
                case DECLARATION_ORDER:
                    targetMesh.declarationOrderSingleChannel(renderColours);
                    break;
                case OPERAND:
                    targetMesh.operandSingleChannel(renderColours);
                    break;
                case FACEID:
                    targetMesh.faceIdSingleChannel(renderColours);
                    break;
                case GROUPID:
                    targetMesh.groupIdSingleChannel(renderColours);
                    break;
                default:
                    break;
                }
            }

            // For RGBA, Dark and Light no function case matched, so these loops set the colours:
            // RGBA copies baseColours back, Dark writes opaque 0.25 grey per four-float vertex,
            // Light writes 1.0 to every component.
            double[] base = baseColours;
            if (scheme == ColourScheme.RGBA) {
                for (int i = 0; i < base.length; i++) {
                    renderColours[i] = (float) base[i];
                }
            } else if (scheme == ColourScheme.DARK) {
                for (int i = 0; i < base.length; i += 4) {
                    renderColours[i + 2] = 0.25F;
                    renderColours[i + 1] = 0.25F;
                    renderColours[i + 0] = 0.25F;
                    renderColours[i + 3] = 1.0F;
                }
            } else if (scheme == ColourScheme.LIGHT) {
                for (int i = 0; i < base.length; i++) {
                    renderColours[i] = 1.0F;
                }
            }

            // -1 because meshIndex is ignored in SINGLE.
            this.applyColours(renderColours, -1);
            switch (scheme) {
            case RGBA:
                this.colourSchemeIndex = 0;
                break;
            case DARK:
                this.colourSchemeIndex = 1;
                break;
            case LIGHT:
                this.colourSchemeIndex = 2;
                break;
            default:
                this.colourSchemeIndex = 3;
                break;
            }

            // A function scheme is remembered as defaultScheme and shows the legend; the flat
            // looks hide it.
            switch (scheme) {
            case RGBA:
            case DARK:
            case LIGHT:
                this.setLegendVisible(false);
                break;
            default:
                this.defaultScheme = scheme;
                this.setLegendVisible(true);
                break;
            }

            this.glView.requestRender();
            break;
        }
        // MULTI recolours each sub-mesh whose four entries exist, reading surface-based schemes
        // from surfaceMeshes and tessellation-based ones from edgeMeshes, and writing into that
        // sub-mesh's floatBuffers entry.
        case LoadState.MULTI: {
            boolean maskReady = this.surfaceMeshes != null && this.edgeMeshes != null && this.surfaceBuffers != null
                    && this.floatBuffers != null;
            if (!maskReady) {
                return;
            }
            for (int index = 0; index < this.surfaceMeshes.length; ++index) {
                boolean meshReady = this.surfaceMeshes[index] != null && this.edgeMeshes[index] != null
                        && this.surfaceBuffers[index] != null && this.floatBuffers[index] != null;
                if (!meshReady) {
                    continue;
                }
                ShadedMesh surface = this.surfaceMeshes[index];
                ShadedMesh topology = this.edgeMeshes[index];
                float[] colorBuffer = this.floatBuffers[index];
                if (this.useColourFlags) {
                    switch (scheme) {
                    case ELEVATION:
                        surface.elevationMultiChannel(colorBuffer);
                        break;
                    case DEPTH:
                        surface.depthMultiChannel(colorBuffer);
                        break;
                    case NORMAL:
                        topology.normalMultiChannel(colorBuffer);
                        break;
                    case VERTICALITY:
                        surface.verticalityMultiChannel(colorBuffer);
                        break;
                    case PLANARITY:
                        topology.planarityMultiChannel(colorBuffer);
                        break;
                    case CURVATURE:
                        topology.curvatureMultiChannel(colorBuffer);
                        break;
                    case QUALITY:
                        topology.qualityMultiChannel(colorBuffer);
                        break;
                    case VALENCE_NGON:
                        surface.valenceMultiChannel(colorBuffer);
                        break;
                    case VALENCE_TESS:
                        topology.valenceMultiChannel(colorBuffer);
                        break;
                    case DECLARATION_ORDER:
                        surface.declarationOrderMultiChannel(colorBuffer);
                        break;
                    case OPERAND:
                        surface.operandMultiChannel(colorBuffer);
                        break;
                    case FACEID:
                        surface.faceIdMultiChannel(colorBuffer);
                        break;
                    case GROUPID:
                        surface.groupIdMultiChannel(colorBuffer);
                        break;
                    default:
                        break;
                    }
                } else {
                    switch (scheme) {
                    case ELEVATION:
                        surface.elevationSingleChannel(colorBuffer);
                        break;
                    case DEPTH:
                        surface.depthSingleChannel(colorBuffer);
                        break;
                    case NORMAL:
                        topology.normalSingleChannel(colorBuffer);
                        break;
                    case VERTICALITY:
                        surface.verticalitySingleChannel(colorBuffer);
                        break;
                    case PLANARITY:
                        topology.planaritySingleChannel(colorBuffer);
                        break;
                    case CURVATURE:
                        topology.curvatureSingleChannel(colorBuffer);
                        break;
                    case QUALITY:
                        topology.qualitySingleChannel(colorBuffer);
                        break;
                    case VALENCE_NGON:
                        surface.valenceSingleChannel(colorBuffer);
                        break;
                    case VALENCE_TESS:
                        topology.valenceSingleChannel(colorBuffer);
                        break;
                    case DECLARATION_ORDER:
                        surface.declarationOrderSingleChannel(colorBuffer);
                        break;
                    case OPERAND:
                        surface.operandSingleChannel(colorBuffer);
                        break;
                    case FACEID:
                        surface.faceIdSingleChannel(colorBuffer);
                        break;
                    case GROUPID:
                        surface.groupIdSingleChannel(colorBuffer);
                        break;
                    default:
                        break;
                    }
                }
                // The same three flat looks as in SINGLE, from this sub-mesh's base buffer.
                double[] base = this.surfaceBuffers[index];
                if (scheme == ColourScheme.RGBA) {
                    for (int comp = 0; comp < base.length; ++comp) {
                        colorBuffer[comp] = (float) base[comp];
                    }
                } else if (scheme == ColourScheme.DARK) {
                    for (int comp = 0; comp < base.length; comp += 4) {
                        colorBuffer[comp + 2] = 0.25F;
                        colorBuffer[comp + 1] = 0.25F;
                        colorBuffer[comp + 0] = 0.25F;
                        colorBuffer[comp + 3] = 1.0F;
                    }
                } else if (scheme == ColourScheme.LIGHT) {
                    for (int comp = 0; comp < base.length; ++comp) {
                        colorBuffer[comp] = 1.0F;
                    }
                }
                this.applyColours(colorBuffer, index);
            }
            switch (scheme) {
            case RGBA:
                this.colourSchemeIndex = 0;
                break;
            case DARK:
                this.colourSchemeIndex = 1;
                break;
            case LIGHT:
                this.colourSchemeIndex = 2;
                break;
            default:
                this.colourSchemeIndex = 3;
                break;
            }
            switch (scheme) {
            case RGBA:
            case DARK:
            case LIGHT:
                this.setLegendVisible(false);
                break;
            default:
                this.defaultScheme = scheme;
                this.setLegendVisible(true);
                break;
            }
            this.glView.requestRender();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Records the flag and recomputes visibility with the rule setMesh uses; in MULTI the parent
     * renderers stay visible and the rule applies per sub-mesh with surfaceFlags, so surfaceMeshes
     * and its parallel arrays must exist.
     */
    public final void setSurfaceVisible(boolean visible) {
        this.surfaceVisible = visible;
        switch (this.loadState) {
        case LoadState.SINGLE: {
            this.surfaceRenderer.visible = this.surfaceVisible && this.smoothShading || this.surfaceVisible && !this.hasEdgeData;
            this.edgeRenderer.visible = this.surfaceVisible && this.hasEdgeData && !this.smoothShading;
            break;
        }
        case LoadState.MULTI: {
            this.surfaceRenderer.visible = true;
            this.edgeRenderer.visible = true;
            ShadedMesh[] meshes = this.surfaceMeshes;
            boolean[] mask = this.surfaceFlags;
            for (int index = 0; index < meshes.length; ++index) {
                if (meshes[index] != null) {
                    this.surfaceRenderers[index].visible = this.surfaceVisible && this.smoothShading || this.surfaceVisible && !mask[index];
                    this.edgeRenderers[index].visible = this.surfaceVisible && mask[index] && !this.smoothShading;
                }
            }
            break;
        }
        default:
            break;
        }
        this.glView.requestRender();
    }

    /**
     * Moves the mesh, wireline, grid and axes models by minus the bounds centre when centre is
     * true, or back to 0 otherwise; the two boxes move by the same amount from meshExtents[6..8].
     * E.g. min (0, 0, 0) and extent (2, 4, 6) give translation (-1, -2, -3). Needs meshExtents
     * from setMesh.
     */
    public final void setOrbitAboutCenter(boolean centre, boolean requestRedraw) {
        this.orbitAboutCenter = centre;
        double cx = this.meshExtents[6];
        double cy = this.meshExtents[7];
        double cz = this.meshExtents[8];
        double tx = 0.0;
        double ty;
        double tz;

        if (centre) {
            double minX = this.meshExtents[0];
            double minY = this.meshExtents[1];
            double minZ = this.meshExtents[2];
            double extX = this.meshExtents[12];
            double extY = this.meshExtents[13];
            double extZ = this.meshExtents[14];
            tx = -(minX + extX * 0.5);
            ty = -(minY + extY * 0.5);
            tz = -(minZ + extZ * 0.5);
        } else {
            tz = 0.0;
            ty = 0.0;
        }

        Mesh triangleRenderer = this.surfaceRenderer;
        Mesh wireframeRenderer = this.edgeRenderer;
        Mesh gridRendererRef = this.gridRenderer;
        Mesh axisRenderer = this.axesRenderer;
        Mesh gridLineRenderer = this.pointRenderer;

        gridLineRenderer.translateX = tx;
        axisRenderer.translateX = tx;
        gridRendererRef.translateX = tx;
        wireframeRenderer.translateX = tx;
        triangleRenderer.translateX = tx;
        gridLineRenderer.translateY = ty;
        axisRenderer.translateY = ty;
        gridRendererRef.translateY = ty;
        wireframeRenderer.translateY = ty;
        triangleRenderer.translateY = ty;
        gridLineRenderer.translateZ = tz;
        axisRenderer.translateZ = tz;
        gridRendererRef.translateZ = tz;
        wireframeRenderer.translateZ = tz;
        triangleRenderer.translateZ = tz;

        Mesh attributeRef = this.attributeRenderer;
        Mesh boundsRef = this.boundsRenderer;
        attributeRef.translateX = boundsRef.translateX = tx + cx;
        attributeRef.translateY = boundsRef.translateY = ty + cy;
        attributeRef.translateZ = boundsRef.translateZ = tz + cz;

        if (requestRedraw) {
            this.glView.requestRender();
        }
    }

    /**
     * Refreshes colour copies: in SINGLE, baseColours and renderColours from currentMesh.colors,
     * reusing arrays of equal length; in MULTI every sub-mesh for a null mask, otherwise only
     * those whose mask entry is true.
     */
    final void copyMeshBuffers(boolean[] activeMask) {
        switch (loadState) {
            case LoadState.SINGLE: {
                if (currentMesh != null && currentMesh.colors != null) {
                    double[] source = currentMesh.colors;
                    if (baseColours != null && baseColours.length == source.length) {
                        System.arraycopy(source, 0, baseColours, 0, source.length);
                    } else {
                        // A copy, so later colour work never touches mesh.colors.
                        baseColours = Arrays.copyOf(source, source.length);
                    }
                    if (renderColours == null || renderColours.length != source.length) {
                        renderColours = new float[source.length];
                    }
                    for (int index = 0; index < source.length; ++index) {
                        renderColours[index] = (float) source[index];
                    }
                }
                break;
            }
            case LoadState.MULTI: {
                if (activeMask == null) {
                    ShadedMesh[] meshes = surfaceMeshes;
                    if (meshes == null)
                        return;
                    double[][] buffers = surfaceBuffers;
                    if (buffers == null || buffers.length != meshes.length) {
                        buffers = new double[meshes.length][];
                        surfaceBuffers = buffers;
                    }
                    for (int index = 0; index < meshes.length; ++index) {
                        if (meshes[index] != null && meshes[index].colors != null) {
                            if (buffers[index] != null && buffers[index].length == meshes[index].colors.length) {
                                System.arraycopy(meshes[index].colors, 0, buffers[index], 0,
                                        meshes[index].colors.length);
                            } else {
                                buffers[index] = Arrays.copyOf(meshes[index].colors, meshes[index].colors.length);
                            }
                        } else {
                            // Null when the sub-mesh or its colours are missing; applyColourScheme
                            // skips such entries.
                            buffers[index] = null;
                        }
                    }
                    float[][] floats = floatBuffers;
                    if (floats == null || floats.length != meshes.length) {
                        floatBuffers = new float[meshes.length][];
                    }
                    for (int index = 0; index < meshes.length; ++index) {
                        if (buffers[index] != null) {
                            if (floatBuffers[index] == null || floatBuffers[index].length != buffers[index].length) {
                                floatBuffers[index] = new float[buffers[index].length];
                            }
                            for (int comp = 0; comp < buffers[index].length; ++comp) {
                                floatBuffers[index][comp] = (float) buffers[index][comp];
                            }
                        }
                    }
                    return;
                }
                // With a mask, surfaceBuffers and floatBuffers must already exist from a null-mask
                // call, and the mask needs at least surfaceMeshes.length entries.
                ShadedMesh[] meshes = surfaceMeshes;
                if (meshes == null)
                    return;
                double[][] buffers = surfaceBuffers;
                for (int index = 0; index < meshes.length; ++index) {
                    if (activeMask[index]) {
                        if (meshes[index] != null && meshes[index].colors != null) {
                            if (buffers[index] != null && buffers[index].length == meshes[index].colors.length) {
                                System.arraycopy(meshes[index].colors, 0, buffers[index], 0,
                                        meshes[index].colors.length);
                            } else {
                                buffers[index] = Arrays.copyOf(meshes[index].colors, meshes[index].colors.length);
                            }
                        } else {
                            buffers[index] = null;
                        }
                    }
                }
                for (int index = 0; index < meshes.length; ++index) {
                    if (activeMask[index] && buffers[index] != null) {
                        if (floatBuffers[index] == null || floatBuffers[index].length != buffers[index].length) {
                            floatBuffers[index] = new float[buffers[index].length];
                        }
                        for (int comp = 0; comp < buffers[index].length; ++comp) {
                            floatBuffers[index][comp] = (float) buffers[index][comp];
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Restores view state from "#KEY:value;" lines; returns false without the build-time and zoom keys
    public final boolean applyViewportSettings(String settings) {
        // One "#KEY:value;" entry per line.
        String[] lines = settings.split("\n");
        double buildSeconds = -1.0;
        double zoom = -1.0;
        int buildMillis = -1;
        int edgeTopology = -1;
        double eulerX = 0.0;
        double eulerY = 0.0;
        double eulerZ = 0.0;
        double quatW = 0.0;
        double quatX = 0.0;
        double quatY = 0.0;
        double quatZ = 0.0;
        boolean surfaceShown = true;
        boolean edgesShown = false;
        boolean multiChannel = true;
        int colourFunction = -1;
        int colourType = -1;
        int shading = -1;
        boolean transparent = false;
        boolean specular = false;
        int orbit = -1;
        boolean aboutCenter = false;
        int projection = -1;
        boolean attributeTrace = true;
        boolean axes = false;
        boolean grids = false;
        boolean bounds = false;
        // Unparsable values leave the defaults in place
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            // The value runs from the first ':' to the first ';', e.g.
            // "#VIEWPORT_UNIFORM_SCALE:1.5;" gives "1.5"; with no ';' after the ':' it is null,
            // and the number parsers then throw and keep the default.
            int colon = line.indexOf(":");
            int semicolon = line.indexOf(";");
            int length = line.length();
            String value;
            if (colon >= 0 && colon <= length && semicolon >= 0 && semicolon <= length && semicolon > colon) {
                value = line.substring(colon + 1, semicolon);
            } else {
                value = null;
            }
            if (line.startsWith("#MESH_BUILD_TIME_MILLISECONDS:")) {
                try {
                    buildMillis = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#MESH_BUILD_TIME_SECONDS:")) {
                try {
                    buildSeconds = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_UNIFORM_SCALE:")) {
                try {
                    zoom = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_EULER_X:")) {
                try {
                    eulerX = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_EULER_Y:")) {
                try {
                    eulerY = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_EULER_Z:")) {
                try {
                    eulerZ = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_QUATERNION_W:")) {
                try {
                    quatW = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_QUATERNION_X:")) {
                try {
                    quatX = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_QUATERNION_Y:")) {
                try {
                    quatY = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#VIEWPORT_QUATERNION_Z:")) {
                try {
                    quatZ = Double.parseDouble(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#SURFACE_VISIBLE:")) {
                // Boolean.parseBoolean never throws and reads anything but "true" (ignoring case)
                // as false, so a null or misspelt boolean sets false instead of keeping the
                // default.
                try {
                    surfaceShown = Boolean.parseBoolean(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#EDGES_VISIBLE:")) {
                try {
                    edgesShown = Boolean.parseBoolean(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#EDGE_TOPOLOGY_TYPE_INDEX:")) {
                try {
                    edgeTopology = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
            } else if (line.startsWith("#COLOUR_TYPE_INDEX:")) {
                try {
                    colourType = Integer.parseInt(value);
                } catch (Exception ignored) {
                }
            } else if (!line.startsWith("#COLOUR_FUNCTION:")) {
                // Reached only for lines not starting with "#COLOUR_FUNCTION:", which are skipped;
                // "#COLOUR_FUNCTION_INDEX:" has an underscore where that prefix has a colon, so it
                // still lands here.
                if (line.startsWith("#COLOUR_FUNCTION_INDEX:")) {
                    try {
                        colourFunction = Integer.parseInt(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#MULTI_CHANNEL_COLOUR_SPACE:")) {
                    try {
                        multiChannel = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#SHADING_TYPE_INDEX:")) {
                    try {
                        shading = Integer.parseInt(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#TRANSPARENT_MODE_ACTIVE:")) {
                    try {
                        transparent = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#SPECULAR_MODE_ACTIVE:")) {
                    try {
                        specular = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#ORBIT_TYPE_INDEX:")) {
                    try {
                        orbit = Integer.parseInt(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#ORBIT_ABOUT_AABB_CENTER:")) {
                    try {
                        aboutCenter = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#PROJECTION_TYPE_INDEX:")) {
                    try {
                        projection = Integer.parseInt(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#ATTRIBUTE_TRACE_VISIBLE:")) {
                    try {
                        attributeTrace = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#AXES_VISIBLE:")) {
                    try {
                        axes = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#GRIDS_VISIBLE:")) {
                    try {
                        grids = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                } else if (line.startsWith("#BOUNDS_VISIBLE:")) {
                    try {
                        bounds = Boolean.parseBoolean(value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Nothing is applied unless build milliseconds, build seconds and zoom were all read as
        // non-negative; otherwise the method returns false with the panel untouched.
        if (buildMillis >= 0 && buildSeconds >= 0.0 && zoom >= 0.0) {
            buildTimeMs = buildMillis;
            buildTimeSeconds = buildSeconds;
            setZoom(zoom, false);
            setEulerRotation(eulerX, eulerY, eulerZ, false);
            // The four quaternion values go in order to the angle and the axis x, y, z arguments.
            setRotationQuaternion(quatW, quatX, quatY, quatZ, false);
            // Surface only is the default, so only edges-only (1) or mixed (2) is replayed; both
            // false leaves the topology as it is.
            if (!surfaceShown || edgesShown) {
                if (edgesShown && !surfaceShown) {
                    optionListeners[0].accept(1);
                } else if (surfaceShown && edgesShown) {
                    optionListeners[0].accept(2);
                }
            }
            // Level 0 is not replayed.
            if (edgeTopology > 0) {
                edgeTopologySelector.accept(edgeTopology);
            }
            // Switch to single-channel first so the chip click below applies the single-channel
            // function.
            if (!multiChannel) {
                colourFunctionSelector.accept(-1);
            }
            if (colourFunction >= 0) {
                // The saved index is the ColourScheme ordinal; minus 3 gives the chip, e.g. 5
                // (NORMAL) becomes chip 2.
                colourFunctionSelector.accept(colourFunction - 3);
            }
            if (colourType >= 0) {
                // Runs after the chip: 0–2 replace the function colours with a flat look, 3
                // reapplies the scheme the chip just stored.
                optionListeners[1].accept(colourType);
            }
            // Smooth (1) is the default and is skipped.
            if (shading >= 0 && shading != 1) {
                optionListeners[2].accept(shading);
            }
            // These calls toggle rather than set, so they reach the saved state only from the off
            // state; the same holds for about-centre, attribute trace and the widget toggles
            // below.
            if (transparent) {
                optionListeners[2].accept(2);
            }
            if (specular) {
                optionListeners[2].accept(3);
            }
            // Euler (0) is the default.
            if (orbit > 0) {
                optionListeners[3].accept(orbit);
            }
            if (aboutCenter) {
                optionListeners[3].accept(2);
            }
            // Perspective (1) is the default.
            if (projection >= 0 && projection != 1) {
                optionListeners[4].accept(projection);
            }
            if (!attributeTrace) {
                optionListeners[5].accept(0);
            }
            if (axes) {
                optionListeners[6].accept(0);
            }
            if (grids) {
                optionListeners[6].accept(1);
            }
            if (bounds) {
                optionListeners[6].accept(2);
            }
            // A final redraw and overlay refresh after all replays.
            glView.requestRender();
            refreshStats();
            return true;
        }
        return false;
    }

    /**
     * A -4096 px left margin puts the capture view outside the panel while it stays laid out.
     */
    public final void moveCaptureViewOffscreen() {
        this.captureLayoutParams.leftMargin = -4096;
        this.captureGlView.requestLayout();
    }

    /**
     * gridRenderer is shared with captureScene, so snapshots follow this flag.
     */
    public final void setGridVisible(boolean visible) {
        this.gridRenderer.visible = visible;
        this.gridVisible = visible;
        this.glView.requestRender();
    }

    /**
     * Same visibility rule as setSurfaceVisible, driven by the shading flag.
     */
    public final void setSmoothShading(boolean smooth) {
        this.smoothShading = smooth;
        switch (this.loadState) {
        case LoadState.SINGLE: {
            this.surfaceRenderer.visible = this.surfaceVisible && this.smoothShading || this.surfaceVisible && !this.hasEdgeData;
            this.edgeRenderer.visible = this.surfaceVisible && this.hasEdgeData && !this.smoothShading;
            break;
        }
        case LoadState.MULTI: {
            this.surfaceRenderer.visible = true;
            this.edgeRenderer.visible = true;
            ShadedMesh[] meshes = this.surfaceMeshes;
            boolean[] mask = this.surfaceFlags;
            for (int index = 0; index < meshes.length; ++index) {
                if (meshes[index] != null) {
                    this.surfaceRenderers[index].visible = this.surfaceVisible && this.smoothShading || this.surfaceVisible && !mask[index];
                    this.edgeRenderers[index].visible = this.surfaceVisible && mask[index] && !this.smoothShading;
                }
            }
            break;
        }
        default:
            break;
        }
        this.glView.requestRender();
    }

    /**
     * SINGLE wraps currentMesh in a new one-element array on each call; MULTI returns the
     * surfaceMeshes field itself.
     */
    public final ShadedMesh[] getDisplayMeshes() {
        if (loadState == LoadState.SINGLE) {
            return new ShadedMesh[] { currentMesh };
        }
        return surfaceMeshes;
    }

    /**
     * Both scenes get the same mode; the stats switch between the Euler and the quaternion line.
     */
    public final void setOrbitMode(boolean quaternion) {
        this.orbitMode = quaternion ? 1 : 0;
        int mode = this.mainScene.rotationMode = this.orbitMode;
        this.captureScene.rotationMode = mode;
        this.glView.requestRender();
        this.updateStatsText();
    }

    /**
     * Same shape as getDisplayMeshes, for the triangulated meshes.
     */
    public final ShadedMesh[] getEdgeMeshes() {
        if (loadState == LoadState.SINGLE) {
            return new ShadedMesh[] { wireframeMesh };
        }
        return edgeMeshes;
    }

    /**
     * Captures the current view at snapshotWidth × snapshotHeight. It collapses the parameter
     * pane, then in a posted task checks the panel size, copies the camera into captureScene,
     * shows the capture view and hands the buffers to its GL view; on completion the capture view
     * is hidden, the preview redrawn and showOverlay called.
     */
    public final void captureSnapshot() {
        ParameterView inputField = QMSHEditor.instance.meshPanelHolder.parameterPane;
        if (QMSHEditor.isVisible(inputField)) {
            inputField.setExpanded(false);
        }
        postDelayed(new Runnable() {
            @Override
            public final void run() {
                // Strictly larger in both directions, e.g. a 512 × 512 snapshot needs at least 513
                // × 513 pixels.
                if (getWidth() > snapshotWidth && getHeight() > snapshotHeight) {
                    if (snapshotBitmap == null) {
                        // Created on the first capture and reused by later ones.
                        snapshotBitmap = Bitmap.createBitmap(snapshotWidth, snapshotHeight, Bitmap.Config.ARGB_8888);
                        pixelArray = new int[snapshotWidth * snapshotHeight];
                        pixelBuffer = IntBuffer.wrap(pixelArray);
                        ((Buffer) pixelBuffer).position(0);
                        pixelCopy = new int[snapshotWidth * snapshotHeight];
                    }
                    // The completion posts its view work through runOnUiThread, since Android
                    // views may only be changed on the UI thread.
                    final Runnable onComplete = new Runnable() {
                        @Override
                        public final void run() {
                            QMSHEditor.instance.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Layouts.setVisibility(captureGlView, false);
                                    captureOverlayView.invalidate();
                                    showOverlay();
                                }
                            });
                        }
                    };
                    // The camera is copied before the view is shown so the snapshot matches the
                    // current view.
                    captureScene.copyFrom(mainScene);
                    Layouts.setVisibility(captureGlView, true);
                    // The timestamp is printed here and kept in captureTimestamp.
                    captureTimestamp = TIMESTAMP_FORMAT.format(Long.valueOf(currentTime()));
                    System.out.println("Capture-Timestamp : " + captureTimestamp);
                    System.out.println("GLScene        : " + mainScene.viewWidth + "x" + mainScene.viewHeight);
                    System.out.println("GLCaptureScene : " + captureScene.viewWidth + "x" + captureScene.viewHeight);
                    // A second zero-delay post, made after the capture view was set visible above.
                    postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            RenderContainer container = captureGlView;
                            Bitmap bitmap = snapshotBitmap;
                            int width = snapshotWidth;
                            int height = snapshotHeight;
                            int[] pixels = pixelArray;
                            IntBuffer buffer = pixelBuffer;
                            int[] pixelsCopy = pixelCopy;
                            EditorGLView renderer;
                            // GLES10 and GLES20 containers always request the capture; GLES30 only
                            // when its view exists, otherwise no request is made.
                            switch (container.glesVersion) {
                                case GLES10:
                                    renderer = container.gles10View;
                                    renderer.requestCapture(bitmap, width, height, pixels, buffer, pixelsCopy, onComplete);
                                    break;
                                case GLES20:
                                    renderer = container.gles20View;
                                    renderer.requestCapture(bitmap, width, height, pixels, buffer, pixelsCopy, onComplete);
                                    break;
                                case GLES30:
                                    if (container.gles30View != null) {
                                        renderer = container.gles30View;
                                        renderer.requestCapture(bitmap, width, height, pixels, buffer, pixelsCopy, onComplete);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A render of the capture view is requested after the capture request
                            // is queued.
                            captureGlView.requestRender();
                        }
                    }, 0L);
                    return;
                }
                // When the panel is too small the capture is skipped and a message shown.
                QMSHEditor.instance.showMessage("Invalid Screen Config.",
                        "The current screen configuration is insufficient for image-capture.<br><br>The requested snapshot image-resolution is 512x512 pixels - however the available OpenGL ReadPixels resolution is not large enough to satisfy this request.<br><br><b>Note</b>: you can either - alter the screen configuration (i.e. by changing the orientation) - or reduce the requested snapshot image-resolution.");
            }
        }, 0L);
    }

    /**
     * Returns early when the mode is unchanged; perspective maps to MODE_ONE and orthographic to
     * MODE_TWO, on both scenes.
     */
    public final void setProjection(boolean perspective) {
        if (perspective && this.projectionMode == 1 || !perspective && this.projectionMode == 0) {
            return;
        }
        this.projectionMode = perspective ? 1 : 0;
        this.mainScene.setProjectionMode(perspective ? PhysicsState.Mode.MODE_ONE : PhysicsState.Mode.MODE_TWO);
        this.captureScene.setProjectionMode(perspective ? PhysicsState.Mode.MODE_ONE : PhysicsState.Mode.MODE_TWO);
        this.glView.requestRender();
    }

    /**
     * Euler 30°, 30°, 0°, quaternion 0° about Y and zoom 1; only the last call redraws and
     * refreshes the stats, once.
     */
    public final void resetCamera() {
        this.setEulerRotation(30.0, 30.0, 0.0, false);
        this.setRotationQuaternion(0.0, 0.0, 1.0, 0.0, false);
        this.setZoom(1.0, true);
    }

    /**
     * Free and total heap of the VM now and the limit it may grow to, from Runtime.
     */
    final void updateMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        this.freeMemoryBytes = runtime.freeMemory();
        this.totalMemoryBytes = runtime.totalMemory();
        this.maxMemoryBytes = runtime.maxMemory();
    }

    /**
     * Memory first, so the stats text uses fresh figures.
     */
    final void refreshStats() {
        updateMemoryStats();
        refreshInfo();
        updateStatsText();
    }

    /**
     * The frame time is clamped to at least 1 ms, so fps tops out at 1000; 16 ms gives 62.5 fps.
     * Used is total minus free, both as percentages of total: total 64 MB and free 16 MB give used
     * 48 MB, 75% and 25%.
     */
    final void updateStatsText() {
        final double zoom = this.mainScene.zoom;
        final double rx = this.mainScene.rotX;
        final double ry = this.mainScene.rotY;
        final double rz = this.mainScene.rotZ;
        final double qa = this.mainScene.quatAngle;
        final double qx = this.mainScene.quatAxisX;
        final double qy = this.mainScene.quatAxisY;
        final double qz = this.mainScene.quatAxisZ;
        long renderTimeMs = this.glView.getFrameTime();
        if (renderTimeMs < 1L) {
            renderTimeMs = 1L;
        }
        double fpsExact = 1000.0 / (double) renderTimeMs;
        int syncCount = this.fpsSync;
        int syncWidth = this.mainScene.viewWidth;
        int syncHeight = this.mainScene.viewHeight;
        double glesKb = this.glKb;
        double maxMb = (double) this.maxMemoryBytes / 1048576.0;
        double totalMb = (double) this.totalMemoryBytes / 1048576.0;
        double freeMb = (double) this.freeMemoryBytes / 1048576.0;
        double usedMb = (double) (this.totalMemoryBytes - this.freeMemoryBytes) / 1048576.0;
        double freePercent = freeMb / totalMb * 100.0;
        double usedPercent = usedMb / totalMb * 100.0;
        this.statsBuilder.delete(0, this.statsBuilder.length());
        this.statsBuilder.append("zoom: ").append(this.numberFormat.format(zoom)).append(" \u2192 ").append(this.numberFormat.format(zoom * 100.0)).append("%\n");
        // The rotation line matches the scene's mode: Euler angles for 0, angle and axis for 1.
        if (this.mainScene.rotationMode == 0) {
            this.statsBuilder.append("euler(x:").append(this.numberFormat.format(rx)).append("\u00b0,y:").append(this.numberFormat.format(ry))
                .append("\u00b0,z:").append(this.numberFormat.format(rz)).append("\u00b0)\n");
        } else if (this.mainScene.rotationMode == 1) {
            this.statsBuilder.append("\u03b8(").append(this.numberFormat.format(qa)).append("\u00b0):[").append(this.numberFormat.format(qx)).append(",")
                .append(this.numberFormat.format(qy)).append(",").append(this.numberFormat.format(qz)).append("]\n");
        }
        this.statsBuilder.append("rt: ").append(renderTimeMs).append(" ms (").append(this.numberFormat.format(fpsExact)).append(" fps)\n");
        this.statsBuilder.append("sync: ").append(syncCount).append(" fps (").append(syncWidth).append("x").append(syncHeight).append(")\n");
        this.statsBuilder.append("glmesh: ").append(this.numberFormat.format(glesKb)).append(" kb\n");
        this.statsBuilder.append("vm: ").append(this.numberFormat.format(totalMb)).append(" MB (").append(maxMb).append(" MB)\n");
        this.statsBuilder.append("used: ").append(this.numberFormat.format(usedMb)).append(" MB | ").append(this.numberFormat.format(usedPercent)).append("%\n");
        this.statsBuilder.append("free: ").append(this.numberFormat.format(freeMb)).append(" MB | ").append(this.numberFormat.format(freePercent)).append("%");
        this.statsText.replace(0, this.statsText.length(), this.statsBuilder.toString());
    }

    /**
     * Uses KERNEL.assembleDefault() when it returns a mesh, otherwise three grey, blue and amber
     * copies of primitive 0 offset by 1 along each axis; the timing covers the build and the
     * fallback.
     */
    public final void loadDefaultMesh() {
        long startTime = System.currentTimeMillis();
        ShadedMesh kernelMesh = KERNEL.assembleDefault();
        setMesh(kernelMesh == null
                ? ShadedMesh.merge(new ShadedMesh[] {
                    MeshPrimitives.create(0).setRgb(0.375, 0.375, 0.375),
                    MeshPrimitives.create(0).setRgb(0.0, 0.5, 1.0).translate(1.0, 1.0, 1.0),
                    MeshPrimitives.create(0).setRgb(1.0, 0.75, 0.0).translate(2.0, 2.0, 2.0) })
                    .computeNormals().computeStats()
                : kernelMesh,
                System.currentTimeMillis() - startTime);
    }

    /**
     * Two amber copies of primitive 0: one moved to y = -2, one stretched 3× in Y and moved to y =
     * 1.
     */
    public final void loadSampleMesh() {
        long startTime = System.currentTimeMillis();
        setMesh(ShadedMesh.merge(
                MeshPrimitives.create(0).translate(0.0, -2.0, 0.0).setRgb(1.0, 0.75, 0.0),
                MeshPrimitives.create(0).scaleAxes(1.0, 3.0, 1.0).translate(0.0, 1.0, 0.0).setRgb(1.0, 0.75, 0.0))
                .computeNormals().computeStats(), System.currentTimeMillis() - startTime);
    }

    /**
     * Int constants rather than an enum, so they can be case labels in switches on the int field
     * loadState; values() hands out a copy so callers cannot change VALUES.
     */
    static final class LoadState {
        public static final int SINGLE = 1;
        public static final int MULTI = 2;

        private static final int[] VALUES = new int[] { SINGLE, MULTI };

        public static int[] values() {
            return VALUES.clone();
        }

        protected LoadState() {
        }
    }

    /**
     * Order matters: the first three are the flat looks, and ELEVATION onward match the legend
     * chips in order, so a chip index is the ordinal minus 3.
     */
    enum ColourScheme {
        RGBA,
        DARK,
        LIGHT,
        ELEVATION,
        DEPTH,
        NORMAL,
        VERTICALITY,
        PLANARITY,
        CURVATURE,
        QUALITY,
        VALENCE_NGON,
        VALENCE_TESS,
        DECLARATION_ORDER,
        OPERAND,
        FACEID,
        GROUPID
    }
}
