/*
 * Wraps GradientDrawable with a corner-radius setter that returns the drawable for chaining, plus
 * short static names for four of its orientations.
 */
package qmsh.android.editor;

import android.graphics.drawable.GradientDrawable;

final class OrientedGradient extends GradientDrawable {
  public OrientedGradient(Orientation orientation, int... colors) {
    super(orientation, colors);
  }
  public final OrientedGradient withCornerRadius(double radius) {
    setCornerRadius((float) radius);
    return this;
  }
  public static final Orientation
  topToBottom = Orientation.TOP_BOTTOM, bottomToTop = Orientation.BOTTOM_TOP,
  leftToRight = Orientation.LEFT_RIGHT, rightToLeft = Orientation.RIGHT_LEFT;
}
