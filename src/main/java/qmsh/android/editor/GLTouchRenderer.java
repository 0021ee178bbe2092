/*
 * Callbacks that a GL surface host forwards to its renderer: surface creation and resize,
 * per-frame drawing for both the GL10 and GLES 2.0 paths, and touch events with their
 * GLSurfaceView.
 */
package qmsh.android.editor;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

interface GLTouchRenderer
{
	public void onViewportChanged(int w, int h);
	public void onDrawFrame(GL10 gl);
	public boolean onTouchEvent(GLSurfaceView surfaceView, MotionEvent event);
	public void onGles20SurfaceCreated();
	public void onGles20DrawFrame();
	public void onSurfaceCreated(GL10 gl);
	public void onSurfaceChanged(GL10 gl, int width, int height);
}
