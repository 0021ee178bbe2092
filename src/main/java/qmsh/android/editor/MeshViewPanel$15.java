/*
 * Handles a click on one of nine rows, toggling it as the single selection stored in
 * panel.frameCounter, with -1 meaning none. The old row is cleared before the new one is
 * highlighted, and both use colours for the current size mode. Afterwards the detail row's
 * selected state is recomputed from the grid setting and the new selection.
 */
package qmsh.android.editor;

import android.view.View;

final class MeshViewPanel$15 implements View.OnClickListener {
    MeshViewPanel$15(final MeshViewPanel panel, final BuilderLinearLayout[] rows, final ImageBuilder[] swatches, final int[] normalColours, final int index, final int[] selectedColours, final BuilderLinearLayout detailRow) {
        this.panel = panel;
        this.rows = rows;
        this.swatches = swatches;
        this.normalColours = normalColours;
        this.index = index;
        this.selectedColours = selectedColours;
        this.detailRow = detailRow;
        count = 9;
    }

    @Override
    public final void onClick(final View view) {
        // In default pick mode the editor is refreshed before the selection changes.
        if (EditorState.isPickModeDefault()) {
            QMSHEditor.instance.refresh();
        }
        final int n = EditorState.getSizeMode() - 1;
        // The old row must be cleared before frameCounter is overwritten, or its index is lost and
        // it stays highlighted.
        if (panel.frameCounter >= 0) {
            QMSHEditor.setSelected(rows[panel.frameCounter], false);
            swatches[panel.frameCounter].setBackgroundColor(normalColours[n]);
        }
        // Clicking the selected row clears it: frameCounter 3 with index 3 gives -1, while index 5
        // gives 5.
        this.panel.frameCounter = ((index == panel.frameCounter) ? -1 : index);
        if (panel.frameCounter >= 0) {
            QMSHEditor.setSelected(rows[panel.frameCounter], true);
            swatches[panel.frameCounter].setBackgroundColor(selectedColours[n]);
        }
        // count - 2 is 7, so indices -1 to 6 qualify and 7 and 8 do not; with nothing selected and
        // the grid visible, the detail row is selected.
        QMSHEditor.setSelected(detailRow, panel.gridVisible && panel.frameCounter < count - 2);
    }


    final MeshViewPanel panel;

    final BuilderLinearLayout[] rows;

    final ImageBuilder[] swatches;

    final int[] normalColours;

    final int index;

    final int[] selectedColours;

    final BuilderLinearLayout detailRow;

    final int count;
}
