/*
 * Builds one horizontal row: on the left a fixed-width, bold, centred title cell, and across the
 * remaining width a scroller holding a single-line subtitle that can be scrolled sideways when it
 * is too long. Every color comes from caller-supplied arrays picked by a 1-based index, so one set
 * of arrays can style a run of rows differently. The whole layout is put together in the
 * constructor. Afterwards titleView and subtitleView give direct access to the two text cells.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

/*---------------------------------------------------------------------------------------*
 *  ROW WITH A BOLD TITLE CELL FOLLOWED BY A HORIZONTALLY SCROLLING SINGLE-LINE SUBTITLE  *
 *---------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
final class ColumnHeaderRow
        //---------------------------------------------------------------------------------------//
        extends BuilderLinearLayout
        //---------------------------------------------------------------------------------------//
{
    private Context context;
    /**
     * Public, so callers can change the subtitle text or color after construction.
     */
    public StyledLabel subtitleView;
    public StyledLabel titleView;
    /**
     * These hold references to the caller's arrays, not copies, so later changes the caller makes
     * to them show through here.
     */
    int[] backgroundColors,
            subtitleColors, rowBackgroundColors, textColors;


    public ColumnHeaderRow(Context context, String title, String subtitle, int[] backgroundColors, final int[] textColors, final int[] rowBackgroundColors, final int[] subTitleColors, final int rowHeight, final int pad, final int titleWidth, final ViewGroup.LayoutParams lparams, final int index)
    {
        super(context);
        this.context = context;
        this.backgroundColors = backgroundColors;
        this.textColors = textColors;
        this.rowBackgroundColors = rowBackgroundColors;
        this.subtitleColors = subTitleColors;

        // index is 1-based: index 1 reads element 0 of every color array. So index must be at
        // least 1 and no larger than the shortest of the four arrays.
        int
                colorIndex = index - 1;

        setLayoutParams(lparams);

        // withPadding returns this, so rowLayout is this row itself, and the next two calls style
        // the row.
        BuilderLinearLayout
                rowLayout = withPadding(0);
        rowLayout.setOrientation(HORIZONTAL);
        rowLayout.setBackgroundColor(rowBackgroundColors[colorIndex]);

        StyledLabel
                titleLabel = new StyledLabel(this.context);
        // The title has a fixed width, the full row height and no weight, so it never shrinks or
        // grows with the subtitle.
        titleLabel.setLayoutParams(Layouts.newWrappedLinearParams(titleWidth, BuilderLinearLayout.MATCH_PARENT));
        StyledLabel
                paddedTitle = titleLabel.withPaddingAll(0);
        // Layouts.CENTER | CENTER_VERTICAL is 17 | 16 = 17, the same value as CENTER alone.
        paddedTitle.setGravity(Layouts.CENTER | Layouts.CENTER_VERTICAL);
        paddedTitle.setTypeface(Typeface.DEFAULT_BOLD);
        StyledLabel
                sizedTitle = paddedTitle.withTextSize(13);
        sizedTitle.setTextColor(textColors[colorIndex]);
        sizedTitle.setBackgroundColor(backgroundColors[colorIndex]);
        sizedTitle.setText(title);
        titleView = sizedTitle;

        StyledLabel
                subtitleLabel = new StyledLabel(this.context);
        // The width wraps the content, so a long subtitle can be wider than the visible area and
        // be scrolled.
        subtitleLabel.setLayoutParams(Layouts.newWrappedLinearParams(BuilderLinearLayout.WRAP_CONTENT, rowHeight));
        StyledLabel
                paddedSubtitle = subtitleLabel.withPadding(pad, 0, pad, 0);
        paddedSubtitle.setGravity(Layouts.LEFT | Layouts.CENTER_VERTICAL);
        StyledLabel
                sizedSubtitle = paddedSubtitle.withTextSize(13);
        sizedSubtitle.setTextColor(subtitleColors[colorIndex]);
        sizedSubtitle.setText(subtitle);
        subtitleView = sizedSubtitle;
        // Single-line mode keeps the text on one row, so any overflow runs sideways into the
        // scroller instead of wrapping.
        subtitleView.setSingleLine();

        HorizontalScroller
                scroller = new HorizontalScroller(this.context);
        // A width of 0 with weight 1.0 gives the scroller all the width left over after the
        // fixed-width title cell.
        scroller.setLayoutParams(Layouts.newLinearParams(0, rowHeight, 1.0f, 0, 0, 0, 0));
        // Integer half of pad: pad 10 gives 5 on each side, and pad 7 gives 3.
        int
                halfPad = pad / 2;
        HorizontalScroller
                paddedScroller = scroller.setHorizontalPadding(halfPad, halfPad);
        paddedScroller.setHorizontalScrollBarEnabled(false);
        paddedScroller.setFillViewport(true);
        paddedScroller.addView(subtitleView);

        // The title is added first, so it sits on the left in this horizontal row.
        addView(titleView);
        addView(paddedScroller);
    }
}
