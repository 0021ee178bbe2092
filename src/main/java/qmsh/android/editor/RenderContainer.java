/*
 * Stacks separate EditorGLView instances for OpenGL ES 1.0 and 2.0, plus 3.0 when the device
 * supports it, and shows only the one matching glesVersion. The container routes render requests
 * and frame-time queries to that view. Touch handlers, pausing and resuming go to every view it
 * holds, because hidden views still exist and keep their own GL threads.
 */
package qmsh.android.editor;

final class RenderContainer extends android.widget.RelativeLayout {

    private android.content.Context context;
    GlesVersion glesVersion = GlesVersion.GLES10;
    private GLTouchRenderer touchHandler;

    EditorGLView gles10View;
    EditorGLView gles20View;
    EditorGLView gles30View;
    EditorGLView activeView;

    public RenderContainer(android.content.Context context, GlesVersion glesVersion) {
        super(context);
        this.context = context;

        android.app.ActivityManager activityManager = (android.app.ActivityManager) this.context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.content.pm.ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // Only 3.0 is checked here, and the 2.0 view is always built, relying on EditorGLView to
        // fall back to 1.0 itself.
        boolean supports30 = (configurationInfo.reqGlEsVersion >= 0x30000);

        this.glesVersion = glesVersion;

        gles10View = new EditorGLView(context, GlesVersion.GLES10);
        gles20View = new EditorGLView(context, GlesVersion.GLES20);

        if(supports30) {
            gles30View = new EditorGLView(context, GlesVersion.GLES30);
        }

        // only the view of the requested version is shown and enabled
        setViewActive(gles10View, glesVersion == GlesVersion.GLES10);
        setViewActive(gles20View, glesVersion == GlesVersion.GLES20);

        if(supports30) {
            setViewActive(gles30View, glesVersion == GlesVersion.GLES30);
        }

        gles10View.setLayoutParams(Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT, 0, 0, 0, 0));
        gles20View.setLayoutParams(Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT, 0, 0, 0, 0));

        if(supports30) {
            gles30View.setLayoutParams(Layouts.newRelativeParamsWithRules(Layouts.MATCH_PARENT, Layouts.MATCH_PARENT, 0, 0, 0, 0));
        }

        addView(gles10View);
        addView(gles20View);

        if(supports30) {
            addView(gles30View);
        }

        // Any version other than 1.0 or 2.0 maps to gles30View, which is null on devices without
        // 3.0.
        activeView = glesVersion == GlesVersion.GLES10 ? gles10View : glesVersion == GlesVersion.GLES20 ? gles20View : gles30View;

    }

    /**
     * Visibility and enabled state are set together, so a hidden view also stops taking input.
     */
    private static void setViewActive(android.view.View view, boolean mode) {
        QMSHEditor env = QMSHEditor.instance;
        Layouts.setVisibility(view, mode);
        view.setEnabled(mode);
    }

    public final void requestRender() {
        // GLES40 has no case, so it requests no frame.
        switch(glesVersion) {
            case GLES10 : {
                gles10View.requestRender();
            } break;
            case GLES20 : {
                gles20View.requestRender();
            } break;
            case GLES30 : {
                if(gles30View != null) {
                    gles30View.requestRender();
                }
            } break;
        }

    }

    public final void setTouchHandler(GLTouchRenderer handler) {
        // Every view gets the handler, so switching versions later keeps the same touch handling.
        touchHandler = handler;
        gles10View.touchHandler = handler;
        gles20View.touchHandler = handler;

        if(gles30View != null) {
            gles30View.touchHandler = handler;
        }

    }

    public final void setGlesVersion(GlesVersion state) {
        // Returning early avoids toggling the views again when the version is unchanged.
        if(state == glesVersion) {
            return;
        }
        glesVersion = state;

        setViewActive(gles10View, glesVersion == GlesVersion.GLES10);
        setViewActive(gles20View, glesVersion == GlesVersion.GLES20);

        // Without a 3.0 view, choosing GLES30 hides both other views and leaves activeView null.
        if(gles30View != null) {
            setViewActive(gles30View, glesVersion == GlesVersion.GLES30);
        }

        activeView = glesVersion == GlesVersion.GLES10 ? gles10View : glesVersion == GlesVersion.GLES20 ? gles20View : gles30View;

    }

    public final void pauseAll() {
        // Hidden views are paused too, since each one runs its own GL thread.
        gles10View.onPause();
        gles20View.onPause();

        if(gles30View != null) {
            gles30View.onPause();
        }

    }

    public final void resumeAll() {
        gles10View.onResume();
        gles20View.onResume();

        if(gles30View != null) {
            gles30View.onResume();
        }

    }

    public final long getFrameTime() {
        // Returns 0 during the first ten frames of the active view, and -1 when GLES40 is set or
        // no 3.0 view exists.
        switch(glesVersion) {
            case GLES10 : {
                return gles10View.frameTimeAverage;
            }
            case GLES20 : {
                return gles20View.frameTimeAverage;
            }
            case GLES30 : {
                if(gles30View != null) {
                    return gles30View.frameTimeAverage;
                }
            }
        }


        return -1;
    }

}
