/*
 * Click handler that turns a click's vertical position, read from coords[1], into a scroll offset
 * for the panel's scrollView. In FULL screen mode each row of the clicked strip is one cell high.
 * In CROPPED mode the strip is split into nine groups of groupHeight. Both modes use letterCounts
 * as section starts in rows, and trailingRows for the three sections after the letters.
 * prepareScroll is called before each smooth scroll.
 */
package qmsh.android.editor;

import android.view.View;

final class ReferencePanel$6 implements View.OnClickListener {
    final int[]
            coords;
    final char[]
            letters;
    final int
            cellHeight,  rowCount,
            groupCount,  groupHeight;
    final ReferencePanel
            outer;
    final int[] letterCounts, trailingRows, groupRows;


    ReferencePanel$6(ReferencePanel outer, int[] coords, int cellHeight, int rowCount, int[] letterCounts, int[] trailingRows, char[] letters, int groupHeight, int[] groupRows)
    //----------------------------------------------------------------------------//
    {
        this.outer = outer;
        this.coords = coords;
        this.cellHeight = cellHeight;
        this.rowCount = rowCount;
        this.letterCounts = letterCounts;
        this.trailingRows = trailingRows;
        this.letters = letters;
        this.groupHeight = groupHeight;
        this.groupCount = 9;
        this.groupRows = groupRows;
    }

    /**---------------------------------------------------------------------------------**/
    @Override public final void onClick(View view) {
        // The click sound plays only in the default pick mode. The scrolling below happens either
        // way.
        if(EditorState.isPickModeDefault()) { 
            QMSHEditor.clickFeedback.play(); 
        }

        int
                scrollY;

        // Screen modes other than FULL and CROPPED skip both branches, so the click does nothing
        // more.
        int
                screenMode = EditorState.getScreenMode();

        if(screenMode == EditorState.ScreenMode.FULL)
        {
            scrollY=0;
            // The vertical position divided by the cell height: with cellHeight 40, a y of 130
            // gives row 3.
            int
                    rowIndex = coords[1] / cellHeight;
            if((rowIndex >= 0) && (rowIndex < rowCount)) {
                // Row 0 scrolls to the top. Rows rowCount-3 to rowCount-1 are the three trailing
                // entries, which start after letterCounts[25] + 1 rows plus their trailingRows
                // offset.
                if(rowIndex == 0) {
                    scrollY = 0;
                }
                else if(rowIndex == rowCount - 3) {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[0];
                }
                else if(rowIndex == rowCount - 2) {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[1];
                }
                else if(rowIndex == rowCount - 1) {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[2];
                }
                else {
                    // letters holds one character per row, starting at row 1. Subtracting 65 turns
                    // 'A' into 0 and 'Z' into 25, the index into letterCounts. For example, row 3
                    // with letters[2] == 'C' scrolls to letterCounts[2] * cellHeight.
                    int
                            c = letters[rowIndex - 1] - 65;

                    scrollY = letterCounts[c] * cellHeight + 0;
                }

                // In FULL mode only in-range rows reach this point, so a click outside them does
                // not scroll.
                outer.prepareScroll();

                outer.scrollView.smoothScrollTo(0, scrollY);
            }
        }
        else if(screenMode == EditorState.ScreenMode.CROPPED)
        {
            scrollY=0;

            // Despite the name, this is a pixel offset: y minus one and a half cells. For example,
            // cellHeight 40 subtracts 60.
            int
                    rowIndex = coords[1] - (cellHeight / 2 + cellHeight);
            if(rowIndex >= 0)
            {
                // groupCount is 9, so offsets from 8, 7 and 6 times groupHeight upward go to
                // trailingRows[2], [1] and [0]. The first six groups map to groupRows.
                if(rowIndex >= groupHeight * (groupCount - 1))
                {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[2];
                }
                else if(rowIndex >= groupHeight * (groupCount - 2))
                {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[1];
                }
                else if(rowIndex >= groupHeight * (groupCount - 3))
                {
                    scrollY=cellHeight * (letterCounts[25] + 1) + cellHeight * trailingRows[0];
                }
                else
                {
                    int
                            index = rowIndex / groupHeight;

                    // Here index is below 6, so groupRows needs at least six entries.
                    if((index >= 0) && (index < groupCount - 3))
                    {
                        scrollY=groupRows[index] * cellHeight + 0;
                    }
                }
            }

            // In CROPPED mode the scroll always runs. A negative offset leaves scrollY at 0, so
            // clicks above the first group go to the top.
            outer.prepareScroll();

            outer.scrollView.smoothScrollTo(0, scrollY);
        }
    }
}
