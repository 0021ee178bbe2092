/*
 * Recolours the thirteen scheme labels and header for colour index n. The selected label is read
 * from selectedIndexHolder[0] at call time, so the latest choice written by a click handler
 * sharing that array keeps its highlight.
 */
package qmsh.android.editor;

final class MeshViewPanel$27 implements IntCallback {
    MeshViewPanel$27(final MeshViewPanel panel, final BuilderLinearLayout headerRow, final int[] headerColours, final CenteredText[] labels, final int[] selectedIndexHolder, final int[] selectedColours, final int[] normalColours) {
        this.panel = panel;
        this.headerRow = headerRow;
        this.headerColours = headerColours;
        count = 13;
        this.labels = labels;
        this.selectedIndexHolder = selectedIndexHolder;
        this.selectedColours = selectedColours;
        this.normalColours = normalColours;
    }

    @Override
    public final void accept(final int n) {
        headerRow.setBackgroundColor(headerColours[n]);
        for (int i = 0; i < count; ++i) {
            // If selectedIndexHolder[0] is outside 0 to 12, no label is highlighted.
            labels[i].setTextColor(((i == selectedIndexHolder[0]) ? selectedColours : normalColours)[n]);
        }
    }


    final MeshViewPanel panel;

    final BuilderLinearLayout headerRow;

    final int[] headerColours;

    final int count;

    final CenteredText[] labels;

    final int[] selectedColours;

    final int[] normalColours;

    final int[] selectedIndexHolder;


}
