/*
 * Recolours the whole nine-row panel for colour index n: header, swatches, row labels, rows, cell
 * text, footer and tab labels. Here n is used directly as the array index, so every colour array
 * needs an entry at n. The current selection state is read from the panel on each call, so the
 * swatch in frameCounter and the tab in tabIndex keep their highlight after the recolour.
 */
package qmsh.android.editor;

final class MeshViewPanel$19 implements IntCallback {
    MeshViewPanel$19(final MeshViewPanel panel, final BuilderLinearLayout headerRow, final int[] headerColours, final ImageBuilder[] swatches, final int[] selectedColours, final int[] normalColours, final StyledLabel[] labels, final BuilderLinearLayout[] rows, final int[] rowColours, final CenteredText[][] cellLabels, final int[] textColours, final boolean[][] cellActive, final int[] inactiveTextColours, final BuilderLinearLayout footerRow, final StyledLabel[] tabLabels) {
        this.panel = panel;
        this.headerRow = headerRow;
        this.headerColours = headerColours;
        count = 9;
        this.swatches = swatches;
        this.selectedColours = selectedColours;
        this.normalColours = normalColours;
        this.labels = labels;
        this.rows = rows;
        this.rowColours = rowColours;
        this.cellLabels = cellLabels;
        this.textColours = textColours;
        this.cellActive = cellActive;
        this.inactiveTextColours = inactiveTextColours;
        this.footerRow = footerRow;
        this.tabLabels = tabLabels;
    }

    @Override
    public final void accept(final int n) {
        headerRow.setBackgroundColor(headerColours[n]);
        for (int i = 0; i < count; ++i) {
            // frameCounter is read at call time, so the selected swatch keeps its selected colour;
            // -1 leaves every swatch normal.
            swatches[i].setBackgroundColor(((i == panel.frameCounter) ? selectedColours : normalColours)[n]);
            // Invalidating forces the swatch content to redraw, not just its background.
            swatches[i].invalidate();
            // Row labels always take the selected colour, whatever the selection.
            labels[i].setBackgroundColor(selectedColours[n]);
            rows[i].setBackgroundColor(rowColours[n]);
            // Rows 5, 7 and 8 show all cell text in the active colour; other rows dim cells whose
            // cellActive flag is false, so cellActive[i] must be at least as long as
            // cellLabels[i].
            if (i == 5 || i == 7 || i == 8) {
                for (int j = 0; j < cellLabels[i].length; ++j) {
                    cellLabels[i][j].setTextColor(textColours[n]);
                }
            } else {
                for (int k = 0; k < cellLabels[i].length; ++k) {
                    cellLabels[i][k].setTextColor(cellActive[i][k] ? textColours[n] : inactiveTextColours[n]);
                }
            }
        }
        footerRow.setBackgroundColor(rowColours[n]);
        for (int l = 0; l < tabLabels.length; ++l) {
            // Only the tab at panel.tabIndex gets the active text colour; the rest use the
            // inactive colour.
            tabLabels[l].setTextColor((l == panel.tabIndex) ? textColours[n] : inactiveTextColours[n]);
        }
    }


    final MeshViewPanel panel;

    final BuilderLinearLayout headerRow;

    final int[] headerColours;

    final int count;

    final ImageBuilder[] swatches;

    final int[] selectedColours;

    final int[] normalColours;

    final StyledLabel[] labels;

    final BuilderLinearLayout[] rows;

    final int[] rowColours;

    final CenteredText[][] cellLabels;

    final int[] textColours;

    final boolean[][] cellActive;

    final int[] inactiveTextColours;

    final BuilderLinearLayout footerRow;

    final StyledLabel[] tabLabels;
}
