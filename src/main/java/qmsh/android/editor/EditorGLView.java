/*
 * Hosts one GL surface whose renderer is chosen from the requested OpenGL ES version and what the
 * device supports, and passes surface, draw and touch callbacks on to an optional GLTouchRenderer.
 * After each frame is drawn, a one-shot capture armed by requestCapture reads the framebuffer into
 * the caller's arrays, flips it to y-down order, swaps two color bytes and fills the caller's
 * bitmap before running the completion callback. Each frame's duration goes into a ten-slot ring
 * that feeds frameTimeAverage. requestCapture and onDrawFrame lock the same renderer object, so a
 * capture request is never seen half-written.
 */
package qmsh.android.editor;

final class EditorGLView extends android.opengl.GLSurfaceView {

    private android.content.Context context;
    private GlesVersion glesVersion = GlesVersion.GLES10;
    private android.opengl.GLSurfaceView.Renderer renderer;
    /**
     * Mirrors the chosen version as 1, 2 or 3 and changes together with glesVersion in the
     * constructor.
     */
    private int clientVersion = 1;

    /**
     * Last size reported to onSurfaceChanged by whichever renderer is installed.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    public GLTouchRenderer touchHandler;

    public EditorGLView(android.content.Context context, GlesVersion state) {
        super(context);
        this.context = context;

        // reqGlEsVersion keeps the major version in its high 16 bits, so a device reporting
        // 0x30000 passes both checks and one reporting 0x20000 passes only the 2.0 check.
        android.app.ActivityManager activityManager = (android.app.ActivityManager) this.context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        android.content.pm.ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        boolean supports20 = (configurationInfo.reqGlEsVersion >= 0x20000);
        boolean supports30 = (configurationInfo.reqGlEsVersion >= 0x30000);

        // A version the device lacks falls back to 1.0, not to the next lower version: GLES30
        // asked for on a 2.0-only device still ends up as GLES10.
        if((state == GlesVersion.GLES20) && supports20) {
            clientVersion = 2;
            glesVersion = GlesVersion.GLES20;
        }

        if((state == GlesVersion.GLES30) && supports30) {
            clientVersion = 3;
            glesVersion = GlesVersion.GLES30;
        }

        // glesVersion can only be GLES10, GLES20 or GLES30 here, so one case always runs and
        // renderer is never null when it reaches setRenderer.
        switch(glesVersion) {
            case GLES10 : {
                setEGLContextClientVersion(1);
                renderer = new Gles10Renderer();
            } break;
            case GLES20 : {
                setEGLContextClientVersion(2);
                // Only the 2.0 and 3.0 paths install ConfigChooser, and the 1.0 path keeps
                // GLSurfaceView's default config choice.
                setEGLConfigChooser(new ConfigChooser());
                renderer = new Gles20Renderer();
            } break;
            case GLES30 : {
                setEGLContextClientVersion(3);
                setEGLConfigChooser(new ConfigChooser());
                renderer = new Gles30Renderer();
            } break;
        }

        // GLSurfaceView needs the client version and the config chooser set before setRenderer,
        // which is why they come first.
        setRenderer(renderer);
        // Frames are drawn only on requestRender, so an armed capture waits until the next frame
        // that something requests.
        setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    /**
     * Mean duration in milliseconds of the last ten onDrawFrame calls, capture work included, and
     * 0 until ten frames have run.
     */
    public long frameTimeAverage;

    private long frameCount = 0;
    private int frameIndex = 0;
    /**
     * Ring of the last ten frame durations, and frameIndex is the slot the next duration goes
     * into.
     */
    private long frameTimes[] = new long[10];

    /**
     * Capture request set by requestCapture and cleared by the next onDrawFrame; a non-null
     * pixelBitmap is what arms it.
     */
    private android.graphics.Bitmap pixelBitmap;
    private int captureWidth;
    private int captureHeight;
    private int[] pixelBuffer;
    private java.nio.IntBuffer pixelIntBuffer;
    private int[] pixelRow;
    private java.lang.Runnable captureDone;

    final class Gles10Renderer implements android.opengl.GLSurfaceView.Renderer {

        @Override
        public final synchronized void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
            // The start time is taken before the handler draws, so the measured duration covers
            // both drawing and any capture.
            long timeA = java.lang.System.currentTimeMillis();

            if(touchHandler != null) {
                touchHandler.onDrawFrame(gl);
            }

            if(pixelBitmap != null) {

                int renderWidth = captureWidth;
                int renderHeight = captureHeight;

                // Rewinding makes glReadPixels write from the start of the buffer even if the
                // buffer was used before.
                pixelIntBuffer.position(0);
                try {
                    // Reads a block starting at the bottom-left corner, so the buffer must hold at
                    // least captureWidth * captureHeight ints.
                    gl.glReadPixels(0, 0, renderWidth, renderHeight, javax.microedition.khronos.opengles.GL10.GL_RGBA, javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE, pixelIntBuffer);

                    // GL rows run bottom-up and bitmap rows top-down, so source row i is written
                    // to destination row renderHeight - i - 1.
                    for(int i = 0; i < captureHeight; i++){
                        // remember: GL cors are y-up.
                        int k = i * renderWidth;
                        // Example: with a height of 4, source row 0 lands in row 3 and source row
                        // 3 in row 0, each offset by a full row of width pixels.
                        int l = (renderHeight - i - 1) * renderWidth;
                        for(int j = 0; j < captureWidth; j++) {
                            // The read went into pixelIntBuffer but this loop reads pixelBuffer,
                            // so the caller has to pass the array that backs that buffer.
                            int ix = pixelBuffer[j + k];

                            // AARRGGBB
                            ix = (ix & 0xff00ff00) | ((ix & 0x000000ff) << 16) | ((ix & 0x00ff0000) >> 16);
                            // After the swap, for example, 0x80332211 has become 0x80112233, so
                            // the top byte and the second byte keep their place while the lowest
                            // and third bytes trade places.
                            pixelRow[j + l] = ix;
                        }

                    }

                    // Writes every row in one call with a stride of one row, so the bitmap must be
                    // at least captureWidth by captureHeight.
                    pixelBitmap.setPixels(pixelRow, 0, renderWidth, 0, 0, renderWidth, renderHeight);
                } catch(java.lang.Exception ignore) {
                    java.lang.System.out.println("ERROR-CONSTRUCTING-BITMAP-FROM-SURFACE");
                    ignore.printStackTrace();
                }

                // The callback runs on the GL thread while the renderer lock is still held, so it
                // must not wait on a thread that is calling requestCapture.
                if(captureDone != null) {
                    captureDone.run();
                }

                // pass out references
                pixelBitmap = null;
                // Dropping the references ends the one-shot request, so the next frame skips
                // capture until requestCapture is called again.
                pixelBuffer = null;
                pixelIntBuffer = null;
                pixelRow = null;
                captureDone = null;

            }

            long timeB = java.lang.System.currentTimeMillis();

            // Stores this frame's duration in the current ring slot, overwriting the oldest one
            // once the ring is full.
            frameTimes[frameIndex] = timeB-timeA;
            frameCount++;

            frameIndex++;
            if(frameIndex == 10) {
                frameIndex = 0;
            }

            // Example: ten durations summing to 165 ms give 16, since the division truncates;
            // before the tenth frame the average stays unchanged.
            if(frameCount >= 10) {
                frameTimeAverage = 0;
                for(int i = 0; i < 10; i++) {
                    frameTimeAverage += frameTimes[i];
                }
                frameTimeAverage /= 10;
            }

        }

        @Override
        public final void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {

            if(touchHandler != null) {
                touchHandler.onSurfaceChanged(gl, width, height);
            }

            surfaceWidth = width;
            surfaceHeight = height;

            // catch dim
            java.lang.System.out.println("GL_SURFACE_VIEW_DIMENSIONS : " + width + " x " + height);

        }

        @Override
        public final void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {

            if(touchHandler != null) {
                touchHandler.onSurfaceCreated(gl);
            }

        }

    }

    /**
     * Same timing and capture flow as the 1.0 renderer, but it calls the handler's 2.0 entry
     * points, which take no GL10 object.
     */
    final class Gles20Renderer implements android.opengl.GLSurfaceView.Renderer {

        @Override
        public final synchronized void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
            long timeA = java.lang.System.currentTimeMillis();

            if(touchHandler != null) {
                touchHandler.onGles20DrawFrame();
            }

            if(pixelBitmap != null) {
                int renderWidth = captureWidth;
                int renderHeight = captureHeight;
                pixelIntBuffer.position(0);
                try {
                    // glReadPixels is still called through the GL10 object that GLSurfaceView
                    // passes in, even though the context is 2.0.
                    gl.glReadPixels(0, 0, renderWidth, renderHeight, javax.microedition.khronos.opengles.GL10.GL_RGBA, javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE, pixelIntBuffer);

                    for(int i = 0; i < captureHeight; i++){
                        // remember: GL cors are y-up.
                        int k = i * captureWidth;
                        // The row stride here is captureWidth, which holds the same value as
                        // renderWidth.
                        int l = (renderHeight - i - 1) * captureWidth;
                        for(int j = 0; j < captureWidth; j++) {
                            int ix = pixelBuffer[j + k];

                            // AARRGGBB
                            ix = (ix & 0xff00ff00) | ((ix & 0x000000ff) << 16) | ((ix & 0x00ff0000) >> 16);
                            pixelRow[j + l] = ix;
                        }

                    }

                    pixelBitmap.setPixels(pixelRow, 0, captureWidth, 0, 0, captureWidth, captureHeight);
                } catch(java.lang.Exception ignore) {
                    java.lang.System.out.println("ERROR-CONSTRUCTING-BITMAP-FROM-SURFACE");
                    ignore.printStackTrace();
                }

                if(captureDone != null) {
                    captureDone.run();
                }

                // pass out references
                pixelBitmap = null;
                pixelBuffer = null;
                pixelIntBuffer = null;
                pixelRow = null;
                captureDone = null;

            }

            long timeB = java.lang.System.currentTimeMillis();

            frameTimes[frameIndex] = timeB-timeA;
            frameCount++;

            frameIndex++;
            if(frameIndex == 10) {
                frameIndex = 0;
            }

            if(frameCount >= 10) {
                frameTimeAverage = 0;
                for(int i = 0; i < 10; i++) {
                    frameTimeAverage += frameTimes[i];
                }
                frameTimeAverage /= 10;
            }

        }

        @Override
        public final void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {

            if(touchHandler != null) {
                // The 2.0 and 3.0 renderers give the handler only the new size, and only the 1.0
                // renderer passes the GL10 object to it.
                touchHandler.onViewportChanged(width, height);
            }

            surfaceWidth = width;
            surfaceHeight = height;

            // catch dim
            java.lang.System.out.println("GL_SURFACE_VIEW_DIMENSIONS : " + width + " x " + height);

        }

        @Override
        public final void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {

            if(touchHandler != null) {
                touchHandler.onGles20SurfaceCreated();
            }

        }

    }

    /**
     * Shares the handler's 2.0 entry points, so one GLTouchRenderer serves the 2.0 and 3.0 views
     * alike.
     */
    final class Gles30Renderer implements android.opengl.GLSurfaceView.Renderer {

        @Override
        public final synchronized void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
            long timeA = java.lang.System.currentTimeMillis();

            if(touchHandler != null) {
                touchHandler.onGles20DrawFrame();
            }

            if(pixelBitmap != null) {
                int renderWidth = captureWidth;
                int renderHeight = captureHeight;
                pixelIntBuffer.position(0);
                try {
                    gl.glReadPixels(0, 0, renderWidth, renderHeight, javax.microedition.khronos.opengles.GL10.GL_RGBA, javax.microedition.khronos.opengles.GL10.GL_UNSIGNED_BYTE, pixelIntBuffer);

                    for(int i = 0; i < captureHeight; i++){
                        // remember: GL cors are y-up.
                        int k = i * renderWidth;
                        int l = (renderHeight - i - 1) * renderWidth;
                        for(int j = 0; j < captureWidth; j++) {
                            int ix = pixelBuffer[j + k];

                            // AARRGGBB
                            ix = (ix & 0xff00ff00) | ((ix & 0x000000ff) << 16) | ((ix & 0x00ff0000) >> 16);
                            pixelRow[j + l] = ix;
                        }

                    }

                    pixelBitmap.setPixels(pixelRow, 0, renderWidth, 0, 0, renderWidth, renderHeight);
                } catch(java.lang.Exception ignore) {
                    java.lang.System.out.println("ERROR-CONSTRUCTING-BITMAP-FROM-SURFACE");
                    ignore.printStackTrace();
                }

                if(captureDone != null) {
                    captureDone.run();
                }

                // pass out references
                pixelBitmap = null;
                pixelBuffer = null;
                pixelIntBuffer = null;
                pixelRow = null;
                captureDone = null;

            }

            long timeB = java.lang.System.currentTimeMillis();

            frameTimes[frameIndex] = timeB-timeA;
            frameCount++;

            frameIndex++;
            if(frameIndex == 10) {
                frameIndex = 0;
            }

            if(frameCount >= 10) {
                frameTimeAverage = 0;
                for(int i = 0; i < 10; i++) {
                    frameTimeAverage += frameTimes[i];
                }
                frameTimeAverage /= 10;
            }

        }

        @Override
        public final void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {

            if(touchHandler != null) {
                touchHandler.onViewportChanged(width, height);
            }

            surfaceWidth = width;
            surfaceHeight = height;

            // catch dim
            java.lang.System.out.println("GL_SURFACE_VIEW_DIMENSIONS : " + width + " x " + height);

        }

        @Override
        public final void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
            if(touchHandler != null) {
                touchHandler.onGles20SurfaceCreated();
            }
        }

    }

    /**
     * Arms a one-shot capture for the next frame. All the arrays and the bitmap stay owned by the
     * caller, and the renderer drops its references once it finishes.
     */
    public final void requestCapture(android.graphics.Bitmap pixelBitmap, int captureWidth, int captureHeight, int[] pixelBuffer, java.nio.IntBuffer pixelIntBuffer, int[] pixelRow, java.lang.Runnable captureDone) {
        // Locks the same renderer object that onDrawFrame synchronizes on, so a frame in progress
        // sees either the old request or all seven new fields.
        synchronized(renderer) {
        this.pixelBitmap = pixelBitmap;
        this.captureWidth = captureWidth;
        this.captureHeight = captureHeight;
        this.pixelBuffer = pixelBuffer;
        this.pixelIntBuffer = pixelIntBuffer;
        this.pixelRow = pixelRow;
        this.captureDone = captureDone;
        }

    }

    @Override
    public final boolean onTouchEvent(android.view.MotionEvent event) {
        // Touches go to the handler together with this view, so the handler can call back into it.
        if(touchHandler != null) {
            return touchHandler.onTouchEvent(this, event);
        }
        // With no handler, the event is still consumed, so touches never reach views behind this
        // one.
        return true;
    }

    /**
     * Picks a 16-bit RGB 5-6-5 config with a 16-bit depth buffer that can render ES 2.0. It tries
     * multisampling first, then coverage anti-aliasing, then neither, and throws when none of the
     * three matches.
     */
    final class ConfigChooser implements android.opengl.GLSurfaceView.EGLConfigChooser {

        /**
         * One-slot array that EGL writes into: first the number of matching configs, later each
         * attribute value read back.
         */
        private int[] numConfig = new int[1];
        /**
         * Set only when the coverage anti-aliasing spec matched, and never when the first or third
         * spec was used.
         */
        private boolean fallbackUsed;

        @Override
        public final javax.microedition.khronos.egl.EGLConfig chooseConfig(javax.microedition.khronos.egl.EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display) {

            // OBTAIN MANDATORY CONFIG

            int[] configSpec = new int[] {
                javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE, 5,
                javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE, 6,
                javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE, 5,
                javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE, 16,
                javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                javax.microedition.khronos.egl.EGL10.EGL_SAMPLE_BUFFERS, 1,
                javax.microedition.khronos.egl.EGL10.EGL_SAMPLES, 2,
                javax.microedition.khronos.egl.EGL10.EGL_NONE};

            // Get the number of minimally matching EGL configurations
            if(!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                throw new java.lang.IllegalArgumentException("EGL Choose Config Failed");
            }

            // The call above passed a null array, so it only counted the matches for the spec.
            int numConfigs = numConfig[0];

            // no multisampled config: retry with coverage anti-aliasing
            if(numConfigs <= 0) {
                // Same color, depth and renderable type as before, with the two multisample
                // entries swapped for the coverage pair.
                configSpec = new int[] {
                    javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE, 5,
                    javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE, 6,
                    javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE, 5,
                    javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE, 16,
                    javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                    0x30E0, 1, // EGL_COVERAGE_BUFFERS_NV
                    0x30E1, 2, // EGL_COVERAGE_SAMPLES_NV
                    javax.microedition.khronos.egl.EGL10.EGL_NONE};

                if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                    throw new java.lang.IllegalArgumentException("EGL Choose Config II Failed");
                }

                numConfigs = numConfig[0];
                // The third spec drops all anti-aliasing entries, and if even that matches nothing
                // an exception ends the choice.
                if (numConfigs <= 0) {
                    // still nothing: retry without anti-aliasing
                    configSpec = new int[]{
                            javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE, 5,
                            javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE, 6,
                            javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE, 5,
                            javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE, 16,
                            javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE, android.opengl.EGL14.EGL_OPENGL_ES2_BIT,
                            javax.microedition.khronos.egl.EGL10.EGL_NONE};

                    if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                        throw new java.lang.IllegalArgumentException("EGL Choose Config III Failed");
                    } else {
                        numConfigs = numConfig[0];
                        if (numConfigs <= 0) {
                            //can't find any suitable configurations?
                            throw new java.lang.IllegalArgumentException("No EGL Configs Match The Config Specification");
                        }
                    }

                } else {
                    fallbackUsed = true;
                }
            }

            // ALLOCATE RESULTS
            javax.microedition.khronos.egl.EGLConfig[] configs = new javax.microedition.khronos.egl.EGLConfig[numConfigs];
            // Second call with the final spec, now filling an array sized from the count.
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, numConfig)) {
                throw new java.lang.IllegalArgumentException("Data EGL Choose Config Failed");
            }

            // RETRIEVE DATA
            int std = -1;
            // EGL may list configs with more color bits first, so this keeps the first one whose
            // red channel is exactly 5 bits.
            for (int i = 0; i < configs.length; ++i) {
                int redSize = 0;
                // Reading the attribute overwrites numConfig[0], which is no longer needed as a
                // count by this point.
                if (egl.eglGetConfigAttrib(display, configs[i], javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE, numConfig)) {
                    redSize = numConfig[0];
                }
                if (redSize == 5) {
                    std = i;
                    break;
                }
            }

            // If no config has 5-bit red, index 0 is used, which is the config EGL ranked first.
            if(std == -1) {
                android.util.Log.w("MSCC", "Did not find valid configuration, using the first");
                std = 0;
            }

            javax.microedition.khronos.egl.EGLConfig result = null;

            // Every path that reaches this line saw a count above zero, so configs holds at least
            // one slot.
            if(configs.length > 0) {
                result = configs[std];
            }

            if(result == null) {
                throw new java.lang.IllegalArgumentException("No Config Chosen");
            } else {
                return result;
            }

        }

    }

}
