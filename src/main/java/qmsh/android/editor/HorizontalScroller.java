/*
 * Wraps the platform horizontal scroll view in setters that each apply one setting and return the
 * same instance, so padding, scrollbar, fill and child can be configured in one chained
 * expression.
 */
package qmsh.android.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

class HorizontalScroller extends HorizontalScrollView {

    public HorizontalScroller(Context context) {
        super(context);
    }

    public final HorizontalScroller hideHorizontalScrollBar() {
        setHorizontalScrollBarEnabled(false);
        return this;
    }

    /**
     * Top and bottom padding are forced to zero, discarding any earlier vertical padding.
     */
    public final HorizontalScroller setHorizontalPadding(int left, int right) {
        int verticalMargin = 0;
        setPadding(left, verticalMargin, right, verticalMargin);
        return this;
    }

    /**
     * A HorizontalScrollView takes only one direct child, so a second call throws
     * IllegalStateException.
     */
    public final HorizontalScroller addChildView(View view) {
        addView(view);
        return this;
    }

    public final HorizontalScroller applyLayoutParams(ViewGroup.LayoutParams layoutParams) {
        setLayoutParams(layoutParams);
        return this;
    }

    /**
     * When true, a child narrower than the scroller is stretched to its width.
     */
    public final HorizontalScroller fillViewport(boolean isFill) {
        setFillViewport(isFill);
        return this;
    }

    public final HorizontalScroller clearPadding() {
        int verticalMargin = 0;
        int horizontalMargin = 0;
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        return this;
    }
}
