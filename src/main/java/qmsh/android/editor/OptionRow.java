/*
 * Builds one selectable option row: a weighted label on the left and a square swatch on the right
 * whose color marks selection. Colors come from parallel per-theme arrays; the constructor and
 * updateState index them by sizeMode - 1, while applyTheme takes the index directly. An HTML label
 * never changes typeface, whereas a plain one turns bold when selected.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.ViewGroup;

final class OptionRow extends BuilderLinearLayout {

    public OptionRow(Context context, String text, String subtitle, boolean selected, int[] backgroundColors, int[] textColors, int[] onColors, int[] offColors, int rowWidth, int spacing, ViewGroup.LayoutParams layoutParams, int sizeMode, boolean html) {
        super(context);
        this.context = context;
        this.text = text;
        this.subtitle = subtitle;
        this.selected = selected;
        this.activeColors = backgroundColors;
        this.textColors = textColors;
        this.onColors = onColors;
        this.offColors = offColors;
        this.html = html;
        final int k = sizeMode - 1;
        setLayoutParams(layoutParams);
        BuilderLinearLayout root = withPadding(0);
        root.setOrientation(HORIZONTAL);
        root.setBackgroundColor(backgroundColors[k]);
        StyledLabel styledLabel = new StyledLabel(context);
        // Width 0 with weight 1 lets the label take whatever width the swatch leaves.
        styledLabel.setLayoutParams(Layouts.newLinearParams(0, BuilderLinearLayout.MATCH_PARENT, 1.0F, 0, 0, 0, 0));
        styledLabel = styledLabel.withPadding(spacing * 4, 0, 0, 0);
        styledLabel.setGravity(Layouts.LEFT | Layouts.CENTER_VERTICAL);
        styledLabel.setTextColor(textColors[k]);
        label = styledLabel.withTextSize(12);
        // The starting typeface is kept so that updateState can drop bold by restoring it.
        typeface = label.getTypeface();
        if(html) {
            label.setText(Html.fromHtml(text));
        }
        else {
            label.setText(text);
            if(selected) {
                label.setTypeface(typeface, Typeface.BOLD);
            }
        }
        ColorBar colorBar = new ColorBar(context);
        // The square's side plus a spacing margin on each side fills rowWidth, so rowWidth 40 with
        // spacing 4 gives a 32 square with 4 around it.
        colorBar.setLayoutParams(Layouts.newLinearParams((rowWidth - spacing * 2), (rowWidth - spacing * 2), (0), (spacing), (spacing), (spacing), (spacing)));
        divider = colorBar.clearPadding();
        (divider).setBackgroundColor((selected? onColors[k] : offColors[k]));
        addView(label);
        addView(divider);
    }

    /**
     * The stored selection is updated so that a later applyTheme colors the swatch to match.
     */
    public final void updateState(int sizeMode, boolean selected) {
        this.selected = selected;
        final int k = sizeMode - 1;
        (divider).setBackgroundColor((selected? onColors[k] : offColors[k]));
        if(!html) {
            if(selected) {
                label.setTypeface(typeface, Typeface.BOLD);
                return;
            }
            label.setTypeface(typeface);
        }
    }

    /**
     * theme is already a 0-based index, unlike sizeMode elsewhere in this class.
     */
    public final void applyTheme(int theme) {
        setBackgroundColor(activeColors[theme]);
        label.setTextColor(textColors[theme]);
        (divider).setBackgroundColor((selected? onColors[theme] : offColors[theme]));
    }

    private Context context;
    private final StyledLabel label;
    private final ColorBar divider;
    private final Typeface typeface;
    private final String text;
    private final String subtitle;
    private boolean selected;
    private final int[] activeColors;
    private final int[] textColors;
    private final int[] onColors;
    private final int[] offColors;
    private final boolean html;
}
