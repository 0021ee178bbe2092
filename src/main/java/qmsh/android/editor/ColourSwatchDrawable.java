/*
 * Draws one of nine fixed icons, built from filled rectangles and circles, scaled to the width n
 * and height n2 passed to drawContent. The constructor fixes the icon by shapeIndex and builds one
 * anti-aliased fill paint that is reused for every draw. Colour is looked up again on each draw
 * from colors using EditorState.getSizeMode() minus one, so the size mode must be 1 to 3. All
 * coordinates use integer division, so for small sizes fractions such as n / 20 truncate to zero
 * and give zero-width bars.
 */
package qmsh.android.editor;

import android.graphics.Canvas;

final class ColourSwatchDrawable extends PathDrawable {
    /**
     * The paint is built once here and reused for every draw; only its colour changes, in
     * drawContent.
     */
    ColourSwatchDrawable(final int shapeIndex) {
        this.shapeIndex = shapeIndex;
		final StyledPaint paint = new StyledPaint();
		paint.setAntiAlias(true);
		paint.setStyle(StyledPaint.fillStyle);
		this.paint = paint;
        // Indexed by size mode minus one: modes 1 and 2 share the first two equal entries, and
        // mode 3 uses the last.
        colors = new int[] { -8355712, -8355712, -460552 };
    }

    // Each group of four values is left, top, right, bottom.
    private void drawRects(final Canvas canvas, final int... array) {
        // The array length must be a multiple of four, or array[i + 3] runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < array.length; i += 4) {
            canvas.drawRect((float)array[i], (float)array[i + 1], (float)array[i + 2], (float)array[i + 3], paint);
        }
    }

    @Override
    public final void drawContent(final Canvas canvas, final int n, final int n2) {
        // The colour is read at draw time, so a size-mode change shows on the next redraw without
        // rebuilding the drawable; a size mode outside 1 to 3 throws.
        paint.withColor(colors[EditorState.getSizeMode() - 1]);
        final int shapeIndex = this.shapeIndex;
        int i = 0;
        if (shapeIndex == 0) {
            // Example with n = n2 = 120: a bar 40..80 wide and 40..52 high, then a stem 54..66
            // wide hanging from 52 down to 80.
            this.drawRects(canvas, n / 3, n2 / 3, n - n / 3, n2 / 3 + n2 / 10, n / 2 - n / 20, n2 / 3 + n2 / 10, n / 2 + n / 20, n2 - n2 / 3);
            return;
        }
        if (shapeIndex == 1) {
            this.drawRects(canvas, n / 4, n2 / 3, n / 4 + n / 10, n2 - n2 / 4, n / 2 - n / 20, n2 / 4, n / 2 + n / 20, n2 - n2 / 4, n - n / 4 - n / 10, n2 / 2, n - n / 4, n2 - n2 / 4);
            return;
        }
        if (shapeIndex == 2) {
            this.drawRects(canvas, n / 2 - n / 40, n2 / 4, n / 2 + n / 40, n2 - n2 / 4, n / 4, n2 / 2 - n2 / 5, n / 4 + n / 6, n2 / 2 - n2 / 5 + n2 / 6, n / 4, n2 / 2 + n2 / 5 - n2 / 6, n / 4 + n / 6, n2 / 2 + n2 / 5);
            // Each group of three values is centre x, centre y, radius.
            final int[] circles = { n - n / 4 - n / 12, n2 / 2 - n2 / 10, n / 12, n - n / 4 - n / 12, n2 / 2 + n2 / 10, n / 12 };
            // This reuses i from above, still 0, so the loop draws exactly the two circles at
            // offsets 0 and 3.
            for (; i < 6; i += 3) {
                canvas.drawCircle(circles[i], circles[i + 1], circles[i + 2], paint);
            }
            return;
        }
        if (shapeIndex == 3) {
            canvas.drawCircle(n / 2, n2 / 2, n / 8, paint);
            this.drawRects(canvas, n / 4, n2 / 2 - n2 / 20, n / 4 + n / 20, n2 / 2 + n2 / 20, n - n / 4 - n / 20, n2 / 2 - n2 / 20, n - n / 4, n2 / 2 + n2 / 20, n / 2 - n / 20, n2 / 4, n / 2 + n / 20, n2 / 4 + n2 / 20, n / 2 - n / 20, n2 - n2 / 4 - n2 / 20, n / 2 + n / 20, n2 - n2 / 4);
            return;
        }
        if (shapeIndex == 4) {
            this.drawRects(canvas, n / 4, n2 / 4, n / 4 + n / 6, n2 / 4 + n2 / 6, n - n / 4 - n / 6, n2 / 4, n - n / 4, n2 / 4 + n2 / 6, n / 2 - n / 12, n2 / 2 - n2 / 12, n / 2 + n / 12, n2 / 2 + n2 / 12, n / 4, n2 - n2 / 4 - n2 / 6, n / 4 + n / 6, n2 - n2 / 4, n - n / 4 - n / 6, n2 - n2 / 4 - n2 / 6, n - n / 4, n2 - n2 / 4);
            return;
        }
        if (shapeIndex == 5) {
            this.drawRects(canvas, n / 2 - n / 8, n2 / 2 - n2 / 24, n / 2 + n / 8, n2 / 2 + n2 / 24, n / 2 - n / 24, n2 / 2 - n2 / 8, n / 2 + n / 24, n2 / 2 + n2 / 8, n / 4, n2 / 4, n / 4 + n / 20, n2 - n2 / 4, n - n / 4 - n / 20, n2 / 4, n - n / 4, n2 - n2 / 4, n / 4, n2 / 4, n - n / 4, n2 / 4 + n2 / 20, n / 4, n2 - n2 / 4 - n2 / 20, n - n / 4, n2 - n2 / 4);
            return;
        }
        if (shapeIndex == 6) {
            this.drawRects(canvas, n / 4, n2 / 2 - n2 / 24, n - n / 4, n2 / 2 + n2 / 24, n / 2 - n / 24, n2 / 4, n / 2 + n / 24, n2 - n2 / 4, n / 4, n2 / 2 - n2 / 10, n / 4 + n / 24, n2 / 2 + n2 / 10, n - n / 4 - n / 24, n2 / 2 - n2 / 10, n - n / 4, n2 / 2 + n2 / 10, n / 2 - n / 10, n2 / 4, n / 2 + n / 10, n2 / 4 + n2 / 24, n / 2 - n / 10, n2 - n2 / 4 - n2 / 24, n / 2 + n / 10, n2 - n2 / 4);
            return;
        }
        if (shapeIndex == 7) {
            this.drawRects(canvas, n / 4, n2 / 4 + n2 / 10, n / 4 + n / 20, n2 - n2 / 4 - n2 / 10, n - n / 4 - n / 20, n2 / 4 + n2 / 10, n - n / 4, n2 - n2 / 4 - n2 / 10, n / 4 + n / 10, n2 / 4, n - n / 4 - n / 10, n2 / 4 + n2 / 20, n / 4 + n / 10, n2 - n2 / 4 - n2 / 20, n - n / 4 - n / 10, n2 - n2 / 4);
            return;
        }
        // Any index outside 0 to 8 draws nothing.
        if (shapeIndex != 8) {
            return;
        }
        canvas.drawCircle(n / 2, n2 / 2, n / 8, paint);
        // These are the quarter insets of a square frame, e.g. n = n2 = 100 gives 25 and 75 with
        // bars 5 thick, drawn around the centre circle.
        final int n3 = n / 4;
        final int n4 = n2 / 4;
        final int n5 = n - n / 4;
        final int n6 = n2 - n2 / 4;
        this.drawRects(canvas, n3, n4, n3 + n / 20, n6, n5 - n / 20, n4, n5, n6, n3, n4, n5, n4 + n2 / 20, n3, n6 - n2 / 20, n5, n6);
    }

    final StyledPaint paint;

    final int shapeIndex;

    final int[] colors;
}
