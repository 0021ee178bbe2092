/*
 * A theme listener that recolors seven label cells. In the LIGHT theme each cell gets a pale
 * background with its own color as text, and in any other theme the two are swapped.
 */
package qmsh.android.editor;

final class ReferencePanel$27 implements EditorState.ValueListener {
    final int
            count;
    final ReferencePanel
            outer;
    final StyledLabel[]
            cells;
    final int[]
            colors;

    ReferencePanel$27(final ReferencePanel outer, final StyledLabel[] cells, final int[] colors)
    //----------------------------------------------------------------------------//
    {
        this.outer  = outer;
        // Fixed at 7, so cells and colors must each hold at least seven entries.
        this.count  = 7;
        this.cells  =  cells;
        this.colors =  colors;
    }

    /**---------------------------------------------------------------------------------**/
    @Override public final void onValueChanged(int newValue) {
        // Every value other than LIGHT takes the swapped branch, so there is no separate case for
        // each other theme.
        if(newValue == EditorState.ThemeStyle.LIGHT) {
            for(int i=0;  i<count;  i++) {
                StyledLabel
                        cell = cells[i];
                cell.setBackgroundColor(0xfff8f8f8);
                cell.setTextColor(colors[i]);
            }
        }
        else {
            for(int i=0;  i<count;  i++) {
                StyledLabel
                        cell = cells[i];
                cell.setBackgroundColor(colors[i]);
                cell.setTextColor(0xfff8f8f8);
            }
        }
    }
}
