/*
 * Handles a click on one of thirteen colour-scheme labels. It recolours every label so only the
 * clicked one shows as selected, applies the matching scheme to the panel and records the index.
 * The index goes into element 0 of a one-element array, so any other holder of that same array can
 * read the latest choice.
 */
package qmsh.android.editor;

import android.view.View;

final class MeshViewPanel$25 implements View.OnClickListener {
    MeshViewPanel$25(final MeshViewPanel panel, final CenteredText[] labels, final int index, final int[] selectedColours, final int[] normalColours, final MeshViewPanel.ColourScheme[] schemes, final int[] selectedIndexHolder) {
        this.panel = panel;
        count = 13;
        this.labels = labels;
        this.index = index;
        this.selectedColours = selectedColours;
        this.normalColours = normalColours;
        this.schemes = schemes;
        this.selectedIndexHolder = selectedIndexHolder;
    }

    @Override
    public final void onClick(final View view) {
        // No refresh happens while panel.capturing is set, even in default pick mode.
        if (EditorState.isPickModeDefault() && !panel.capturing) {
            QMSHEditor.instance.refresh();
        }
        final int n = EditorState.getSizeMode() - 1;
        // All thirteen labels are recoloured, so labels must hold at least count entries.
        for (int i = 0; i < count; ++i) {
            labels[i].setTextColor(((i == index) ? selectedColours : normalColours)[n]);
        }
        // schemes[index] must exist for every clickable index, or this throws.
        this.panel.applyColourScheme(schemes[index]);
        selectedIndexHolder[0] = index;
    }


    final MeshViewPanel panel;

    final int count;

    final CenteredText[] labels;

    final int index;

    final int[] selectedColours;

    final int[] normalColours;

    final MeshViewPanel.ColourScheme[] schemes;

    final int[] selectedIndexHolder;


}
