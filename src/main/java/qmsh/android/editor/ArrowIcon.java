package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/** Draws a circular arrow icon. */

final class ArrowIcon extends PathDrawable {

  /** Icon color for every theme. */
  final int[] colors = new int[] {0xFFC0C0C0, 0xFFC0C0C0, 0xFFFFFFFF};

  /** Paint for the filled parts of the icon. */
  final StyledPaint fillPaint;

  /** Paint for the arc of the icon. */
  final StyledPaint strokePaint;

  /** Path for the arrow head. */
  Path path;

  /** Arc bounds for the current arrow icon. */
  RectF arcBounds;

  ArrowIcon() {
    final StyledPaint fill = new StyledPaint();
    fill.setAntiAlias(true);
    fill.setStyle(StyledPaint.fillStyle);
    fillPaint = fill;
    final StyledPaint stroke = new StyledPaint();
    stroke.setAntiAlias(true);
    stroke.setStyle(StyledPaint.strokeStyle);
    strokePaint = stroke;
  }

  @Override
  public final void drawContent(Canvas step, int w, int h) {
    // The size mode is 1-based; colors has one entry per mode.
    final int index = EditorState.getSizeMode() - 1;
    fillPaint.withColor(colors[index]);
    strokePaint.withColor(colors[index]);

    // Creates the arrow head and the arc bounds.
    if (path == null) {
      // Built once, from the first drawn size. For 90 by 90: left 30, right 60, gap 4, arrow-head
      // points (24, 45), (36, 45) and (30, 56), stroke width 4.
      final int left = w / 3, right = w - left, gap = w / 20;
      path = closedPath(left - gap - w / 40, h / 2, left + gap + w / 40, h / 2, left, h / 2 + h / 8);
      final int top = h / 3, bottom = h - top;
      arcBounds = new RectF(left, top, right, bottom);
      strokePaint.setStrokeWidth(gap);
    }

    // Draws a small bar below the center, then the arrow head.
    final int center = w / 2, barrel = w / 40, offset = h - h / 3, height = h / 20;
    // The bar marks the arc's lower end. The arc starts at the left and sweeps 270 degrees
    // clockwise, through the top, to the bottom.
    step.drawRect(center - barrel, offset - height, center + barrel, offset + height, fillPaint);
    step.drawPath(path, fillPaint);

    // Draws the arc.
    step.drawArc(arcBounds, 180, 270, false, strokePaint);
  }
}
