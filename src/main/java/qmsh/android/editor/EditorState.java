/*
 * Holds the editor's display and input settings as static fields that start at fixed defaults.
 * Most setters store the value and then push it straight into the UI through QMSHEditor.instance,
 * so they need that instance and its panels built. Orientation and size changes go to listener
 * slots that are gathered into an array on the first setOrientation or setSizeMode call. Small
 * holder classes give the int codes for orientation, size, screen and render modes.
 */
package qmsh.android.editor;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

final class EditorState {

    // region: ENUMS

    public static final class OrientationMode {

        /**
         * Plain int codes, not an enum, so any int can be stored, and setScreenOrientation falls
         * back to portrait for unknown codes.
         */
        public static final int PORTRAIT = 1;
        public static final int LANDSCAPE = 2;
        public static final int AUTO = 3;

        private static final int[] VALUES = {PORTRAIT, LANDSCAPE, AUTO};

        /**
         * Returns a copy, so callers cannot change the shared VALUES array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected OrientationMode() {}

    }

    public static final class SizeMode {

        public static final int SMALL = 1;
        public static final int MEDIUM = 2;
        public static final int LARGE = 3;

        private static final int[] VALUES = {SMALL, MEDIUM, LARGE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected SizeMode() {}

    }

    public static final class ScreenMode {

        public static final int FULL = 1;
        public static final int CROPPED = 2;

        private static final int[] VALUES = {FULL, CROPPED};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ScreenMode() {}

    }

    public static final class RenderMode {

        public static final int SINGLE = 1;
        public static final int DOUBLE = 2;
        public static final int TRIPLE = 3;

        private static final int[] VALUES = {SINGLE, DOUBLE, TRIPLE};

        public static int[] values() {
            return VALUES.clone();
        }

        protected RenderMode() {}

    }

    // endregion

    // region: FLAGS

    // flag: orientation mode, passed on to the SizeListener slots when set
    private static int orientation = OrientationMode.PORTRAIT;

    /**
     * Only stored and read back, and no setter here acts on it.
     */
    private static boolean forceLandscape = false;

    // flag: used to indicate what size symbols should be used
    private static int sizeMode = SizeMode.MEDIUM;

    // flag: changing it reloads the code editor source
    private static boolean showAnimation = true;

    private static boolean touchEnabled = true;

    // flag: GLES version used by the mesh view
    private static GlesVersion glesVersion = GlesVersion.GLES20;

    private static boolean keepScreenOn = false;

    /**
     * Together with toolMode, decides whether the code editor's selection key is enabled.
     */
    private static int editState = 0;

    // flag: requested orientation of the activity
    private static int screenOrientation = OrientationMode.PORTRAIT;

    /**
     * Only stored and read back here, and it starts at 128 until setMaxTextureSize changes it.
     */
    private static int maxTextureSize = 128;

    // flag: frame rate of the mesh view
    private static int frameRate = 20;

    // flag: width and height of the capture view
    private static int canvasSize = 1024/2;

    private static boolean fullScreen = false;

    private static boolean drawEnabled = true;

    // flag: sets or clears the window's fullscreen flag
    private static boolean fullScreenFlag = false;

    private static int renderMode = RenderMode.DOUBLE;

    private static int toolMode = 0;

    /**
     * The default of 2 counts as neither default nor active in the two pick-mode checks.
     */
    private static int pickMode = 2;

    // flag: sets whether or not all symbols should be visible or only some
    private static int screenMode = ScreenMode.FULL;

    // flag: used to show or hide our code preview drawer
    private static boolean previewVisible = true;

    private static int zoomLevel = 0;

    private static boolean gridVisible = true;

    private static boolean snapEnabled = false;

    // endregion

    // region: ACCESSORS

    public static final int getOrientation() { return orientation; }

    public static final boolean isForceLandscape() { return forceLandscape; }

    public static final int getSizeMode() { return sizeMode; }

    public static final boolean isShowAnimation() { return showAnimation; }

    public static final boolean isTouchEnabled() { return touchEnabled; }

    public static final int getEditState() { return editState; }

    public static final int getScreenMode() { return screenMode; }

    public static final int getZoomLevel() { return zoomLevel; }

    public static final boolean isPreviewVisible() { return previewVisible; }

    public static final boolean isGridVisible() { return gridVisible; }

    public static final boolean isSnapEnabled() { return snapEnabled; }

    public static final boolean isFullScreen() { return fullScreen; }

    public static final boolean isDrawEnabled() { return drawEnabled; }

    public static final int getToolMode() { return toolMode; }

    /**
     * True only for 0, while isPickModeActive also accepts 1, so 0 is the only value that passes
     * both checks.
     */
    public static final boolean isPickModeDefault() { return pickMode == 0; }

    public static final boolean isPickModeActive() { return (pickMode == 0) || (pickMode == 1); }

    public static final int getRenderMode() { return renderMode; }

    public static final int getMaxTextureSize() { return maxTextureSize; }

    // endregion

    // region: MUTATORS

    public static final void setOrientation(int state) {
        // Stored before any listener runs, so a listener that calls getOrientation sees the new
        // value.
        orientation = state;

        // Gathers the slots as they stand right now, so a slot assigned after the array exists is
        // not notified.
        if(sizeListenerArray == null) {
                // Listeners are called in this order: orientationListeners, then B2 to Z2, then A
                // to G.
                sizeListenerArray = new SizeListener[] {
                orientationListeners,
                sizeListenerB2,
                sizeListenerC2,
                sizeListenerD2,
                sizeListenerE2,
                sizeListenerF2,
                sizeListenerG2,
                sizeListenerH2,
                sizeListenerI2,
                sizeListenerJ2,
                sizeListenerK2,
                sizeListenerL2,
                sizeListenerM2,
                sizeListenerN2,
                sizeListenerO2,
                sizeListenerP2,
                sizeListenerQ2,
                sizeListenerR2,
                sizeListenerS2,
                sizeListenerT2,
                sizeListenerU2,
                sizeListenerV2,
                sizeListenerW2,
                sizeListenerX2,
                sizeListenerY2,
                sizeListenerZ2,
                sizeListenerA,
                sizeListenerB,
                sizeListenerC,
                sizeListenerD,
                sizeListenerE,
                sizeListenerF,
                sizeListenerG
            };
        }

        // Empty slots are skipped, and each listener is handed the new orientation code.
        for(SizeListener listener : sizeListenerArray) {
            if(listener != null) {
                listener.onSizeChanged(orientation);
            }
        }

    }

    public static final void setGlesVersion(GlesVersion state) {
        // No getter returns this field, so only the views learn the new version.
        glesVersion = state;
        QMSHEditor env = QMSHEditor.instance;

        MeshViewPanel meshView = env.meshPanelHolder.geometryView;
        // The mesh view and the capture view both switch, and each container returns early when it
        // already has that version.
        meshView.glView.setGlesVersion(glesVersion);
        meshView.captureGlView.setGlesVersion(glesVersion);

    }

    public static final void setForceLandscape(boolean state) {
        forceLandscape = state;
    }

    public static final void setSizeMode(int state) {
        // Stored before notification, so listeners that read getSizeMode see the new mode.
        sizeMode = state;

        // Like the size listener array, this is built once from the value slots H to An filled at
        // that moment.
        if(valueListenerArray == null) {
                valueListenerArray = new ValueListener[] {
                valueListenerH,
                valueListenerI,
                valueListenerJ,
                valueListenerK,
                valueListenerL,
                valueListenerM,
                valueListenerN,
                valueListenerO,
                valueListenerP,
                valueListenerQ,
                valueListenerR,
                valueListenerS,
                valueListenerT,
                valueListenerU,
                valueListenerV,
                valueListenerW,
                valueListenerX,
                valueListenerY,
                valueListenerZ,
                valueListenerAa,
                valueListenerAb,
                valueListenerAc,
                valueListenerAd,
                valueListenerAe,
                valueListenerAf,
                valueListenerAg,
                valueListenerAh,
                valueListenerAi,
                valueListenerAj,
                valueListenerAk,
                valueListenerAl,
                valueListenerAm,
                valueListenerAn
            };
        }

        for(ValueListener listener : valueListenerArray) {
            if(listener != null) {
                listener.onValueChanged(sizeMode);
            }
        }

    }

    public static final void setShowAnimation(boolean state) {
        // Nothing checks whether the value changed, so every call reloads the code editor source.
        showAnimation = state;
        QMSHEditor env = QMSHEditor.instance;

        env.codeEditor.reloadSource();

    }

    public static final void setTouchEnabled(boolean state) {
        touchEnabled = state;
    }

    public static final void setEditState(int state) {
        editState = state;
        QMSHEditor env = QMSHEditor.instance;

        // Enabled only while toolMode is 1 and editState is 0; setToolMode computes the same test,
        // so calling either setter leaves the key right.
        env.codeEditor.setSelectionKeyEnabled(toolMode == 1 && editState == 0);
    }

    public static final void setScreenOrientation(int state) {
        // No getter reads this back, and unlike setOrientation it notifies no listeners.
        screenOrientation = state;
        QMSHEditor env = QMSHEditor.instance;

        int intAction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // A code outside the three modes keeps the portrait value set above.
        switch(screenOrientation) {
            case OrientationMode.PORTRAIT: {
                intAction = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } break;
            case OrientationMode.LANDSCAPE: {
                intAction = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } break;
            case OrientationMode.AUTO: {
                intAction = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            } break;
        }
        // The activity is handed the ActivityInfo constant chosen by the switch above.
        env.setRequestedOrientation(intAction);

    }

    public static final void setMaxTextureSize(int state) {
        maxTextureSize = state;
    }

    public static final void setFrameRate(int state) {
        frameRate = state;
        QMSHEditor env = QMSHEditor.instance;

        MeshViewPanel meshView = env.meshPanelHolder.geometryView;

        // The raw rate is also copied into fpsSync, and the stats text is refreshed after the
        // interval is updated.
        meshView.fpsSync = frameRate;
        // Example: a frameRate of 20 gives 1000 / 20 = 50 ms, and 30 gives 33 ms after integer
        // division. The > 0 test keeps 0 or a negative rate from reaching the division.
        // frame interval in milliseconds, -1 when no rate is set
        meshView.mainScene.minFrameIntervalMillis = frameRate > 0L ? 1000 / frameRate : -1L;
        meshView.updateStatsText();

    }

    public static final void setCanvasSize(int state) {
        canvasSize = state;
        QMSHEditor env = QMSHEditor.instance;

        MeshViewPanel meshView = env.meshPanelHolder.geometryView;

        // The capture area is always square, with canvasSize as both its width and its height.
        meshView.snapshotWidth = canvasSize;
        meshView.snapshotHeight = canvasSize;
        meshView.captureLayoutParams.width = canvasSize;
        meshView.captureLayoutParams.height = canvasSize;
        // The new layout params only take effect when the capture view is laid out again.
        meshView.captureGlView.requestLayout();

        if(meshView.snapshotBitmap != null) {
            // Drops the snapshot bitmap, which still has the old size.
            meshView.snapshotBitmap = null;
        }

    }

    public static final void setFullScreenFlag(boolean state) {
        fullScreenFlag = state;
        QMSHEditor env = QMSHEditor.instance;

        if(fullScreenFlag) {
            // Setting or clearing the window flag happens on every call, even if the value is
            // unchanged.
            env.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            env.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    public static final void setFullScreen(boolean state) {
        // Only stored here and separate from fullScreenFlag, so it does not touch the window
        // flags.
        fullScreen = state;
    }

    public static final void setDrawEnabled(boolean state) {
        drawEnabled = state;
    }

    public static final void setRenderMode(int state) {
        // Only stored here; EditorGLView always uses its own on-demand render mode.
        renderMode = state;
    }

    public static final void setToolMode(int state) {
        toolMode = state;
        QMSHEditor env = QMSHEditor.instance;

        env.codeEditor.setSelectionKeyEnabled(toolMode == 1 && editState == 0);
    }

    public static final void setPickMode(int state) {
        pickMode = state;
    }

    public static final void setScreenMode(int state) {
        // The mode is stored first, then the symbol order is rebuilt from it.
        screenMode = state;
        QMSHEditor env = QMSHEditor.instance;

        ReferencePanel referencePanel = env.referencePanel;

        // rebuild the table of listed symbol indices
        if(ReferencePanel.symbolNames != null && ReferencePanel.symbolGroupIndex != null && ReferencePanel.symbolOrder != null) {
            // symbolOrder must be at least symbolNames.length long, because FULL writes one entry
            // per symbol.
            int symbolCount = ReferencePanel.symbolNames.length;

            // Any other mode code leaves symbolOrder as it was.
            switch(screenMode) {
                case ScreenMode.FULL: {
                    for(int i = 0; i < symbolCount; i++) {
                        // FULL lists each symbol once in its natural order, so entry i holds i.
                        ReferencePanel.symbolOrder[i] = i;
                    }
                } break;
                case ScreenMode.CROPPED: {
                    // CROPPED lists symbols group by group in groupOrder's order, so with
                    // groupOrder {3, 1} all group 3 symbols come first, then all group 1 symbols.
                    int[] croppedCodes = ReferencePanel.groupOrder;
                    int listed = 0;
                    for(int i = 0; i < croppedCodes.length; i++) {
                        // Only the first symbolCount - 26 symbols are searched, so the last 26
                        // never appear in the cropped list.
                        for(int j = 0; j < symbolCount - 6 - 12 - 8; j++) {
                            if(ReferencePanel.symbolGroupIndex[j] == croppedCodes[i]) {
                                // Entries from index listed onward keep their earlier values, and
                                // a group repeated in groupOrder lists its symbols twice.
                                ReferencePanel.symbolOrder[listed] = j;
                                listed++;
                            }
                        }
                    }
                } break;
            }
        }

        // Both listeners get the size index, not the screen mode, and run even when the symbol
        // tables were not set.
        if(referencePanel.groupListener != null) {
            // The group column and kernel list take a zero-based size index, and SizeMode starts
            // at 1.
            referencePanel.groupListener.accept(sizeMode - 1);
        }

        if(referencePanel.kernelListener != null) {
            referencePanel.kernelListener.accept(sizeMode - 1);
        }
    }

    public static final void setPreviewVisible(boolean state) {
        previewVisible = state;
        QMSHEditor env = QMSHEditor.instance;

        // The panel action runs on every call, even if the visibility did not change.
        if(previewVisible) {
            env.codeEditor.showPanelAction.execute();
        } else {
            env.codeEditor.hidePanelAction.execute();
        }

    }

    public static final void setZoomLevel(int state) {
        zoomLevel = state;
    }

    public static final void setGridVisible(boolean state) {
        gridVisible = state;
    }

    public static final void setSnapEnabled(boolean state) {
        snapEnabled = state;
    }

    // endregion

    // region: EVENT LISTENERS

    public interface SizeListener {
        /**
         * Receives the new orientation code from setOrientation.
         */
        void onSizeChanged(int state);
    }

    /**
     * Always the first entry gathered into sizeListenerArray, so it is notified before every other
     * size listener.
     */
    public static SizeListener orientationListeners;

    /**
     * Built on the first setOrientation; orientationListeners is always its first entry. A new
     * QMSHEditor clears it, so its own panels are collected on its first call.
     */
    static SizeListener[] sizeListenerArray;
    /**
     * The A to G slots are notified last, after the B2 to Z2 slots.
     */
    public static SizeListener sizeListenerA;
    public static SizeListener sizeListenerB;
    public static SizeListener sizeListenerC;
    public static SizeListener sizeListenerD;
    public static SizeListener sizeListenerE;
    public static SizeListener sizeListenerF;
    public static SizeListener sizeListenerG;

    public interface ValueListener {
        /**
         * Receives the new size mode from setSizeMode.
         */
        void onValueChanged(int state);
    }

    /**
     * Built on the first setSizeMode from the slots assigned at that time; cleared by a new
     * QMSHEditor like sizeListenerArray.
     */
    static ValueListener[] valueListenerArray;
    /**
     * The value slots H to An are notified in the order of these fields.
     */
    public static ValueListener valueListenerH;
    public static ValueListener valueListenerI;
    public static ValueListener valueListenerJ;
    public static ValueListener valueListenerK;
    public static ValueListener valueListenerL;
    public static ValueListener valueListenerM;
    public static ValueListener valueListenerN;
    public static ValueListener valueListenerO;
    public static ValueListener valueListenerP;
    public static ValueListener valueListenerQ;
    public static ValueListener valueListenerR;
    public static ValueListener valueListenerS;
    public static ValueListener valueListenerT;
    public static ValueListener valueListenerU;
    public static ValueListener valueListenerV;
    public static ValueListener valueListenerW;
    public static ValueListener valueListenerX;
    public static ValueListener valueListenerY;
    public static ValueListener valueListenerZ;
    public static ValueListener valueListenerAa;
    public static ValueListener valueListenerAb;
    public static ValueListener valueListenerAc;
    public static ValueListener valueListenerAd;
    public static ValueListener valueListenerAe;
    public static ValueListener valueListenerAf;
    public static ValueListener valueListenerAg;
    public static ValueListener valueListenerAh;
    public static ValueListener valueListenerAi;
    public static ValueListener valueListenerAj;
    public static ValueListener valueListenerAk;
    public static ValueListener valueListenerAl;
    public static ValueListener valueListenerAm;
    public static ValueListener valueListenerAn;

    /**
     * These slots are notified right after orientationListeners and before sizeListenerA.
     */
    public static SizeListener sizeListenerB2;
    public static SizeListener sizeListenerC2;
    public static SizeListener sizeListenerD2;
    public static SizeListener sizeListenerE2;
    public static SizeListener sizeListenerF2;
    public static SizeListener sizeListenerG2;
    public static SizeListener sizeListenerH2;
    public static SizeListener sizeListenerI2;
    public static SizeListener sizeListenerJ2;
    public static SizeListener sizeListenerK2;
    public static SizeListener sizeListenerL2;
    public static SizeListener sizeListenerM2;
    public static SizeListener sizeListenerN2;
    public static SizeListener sizeListenerO2;
    public static SizeListener sizeListenerP2;
    public static SizeListener sizeListenerQ2;
    public static SizeListener sizeListenerR2;
    public static SizeListener sizeListenerS2;
    public static SizeListener sizeListenerT2;
    public static SizeListener sizeListenerU2;
    public static SizeListener sizeListenerV2;
    public static SizeListener sizeListenerW2;
    public static SizeListener sizeListenerX2;
    public static SizeListener sizeListenerY2;
    public static SizeListener sizeListenerZ2;

    // endregion

}
