/*
 * Base drawable that passes the canvas size to drawContent, which draws nothing here and is meant
 * for subclasses to override. Alpha and color filter calls are ignored, and the reported opacity
 * is translucent. The static helpers turn a flat list of x,y values into a Path.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

class PathDrawable extends Drawable {
	public PathDrawable() {
	}

	/**
	 * Values are x,y pairs: the first pair is moved to, each later pair gets a line, and the path
	 * closes back to the start. For example, 0,0,10,0,10,10 gives a triangle. A trailing odd value
	 * is ignored.
	 */
	public static Path closedPath(int... points) {
		Path path = new Path();
		path.moveTo(points[0], points[1]);

		for (int i = 2; i < points.length - 1; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}

		path.close();
		return path;
	}

	/**
	 * Same walk as closedPath, but the path is left open.
	 */
	public static Path openPath(int... points) {
		Path path = new Path();
		path.moveTo(points[0], points[1]);

		for (int i = 2; i < points.length - 1; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}

		return path;
	}

	public void drawContent(Canvas canvas, int width, int height) {
	}

	@Override
	public void draw(Canvas canvas) {
		// Uses the canvas size, not the drawable's bounds.
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		this.drawContent(canvas, w, h);
	}

	@Override
	public int getOpacity() {
		return -3;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
	}
}
