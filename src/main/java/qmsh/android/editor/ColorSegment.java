/*
 * Builds one labelled colour strip: a text label and a ColorBar stacked in a row or column,
 * coloured from arrays supplied by the caller. The arrays are kept so that updateColors and
 * updateAlternate can recolour the existing views without rebuilding them. The alternate flag
 * selects whether the bar reads from the first or the second bar-colour array.
 */
package qmsh.android.editor;

import android.content.Context;
import android.view.ViewGroup;

final class ColorSegment extends BuilderLinearLayout {
	
	private boolean alternate;
	
	private int[] 	backgroundColors,
					textColors,
					primaryColors,
					secondaryColors;
	
	private Context context;
	
	public final ColorBar bar;
	public final StyledLabel label;
	
	public ColorSegment (
		Context c, String titleText, boolean alt,
		int[] labelBC, int[] labelTC, int[] colors1, int[] colors2,
		char alignEdge, int barDimension, ViewGroup.LayoutParams containerParams, int index)
	{
		super(c);
		context = c;
		
		alternate = alt;
		
		backgroundColors = labelBC;
		textColors = labelTC;
		primaryColors = colors1;
		secondaryColors = colors2;
		
		// alignEdge is matched case-insensitively. N and S give a vertical stack, and any other
		// letter gives a horizontal one.
		final boolean
		N = (alignEdge == 'N' || alignEdge == 'n'),
		S = (alignEdge == 'S' || alignEdge == 's'),
		W = (alignEdge == 'W' || alignEdge == 'w');
		// The constructor's index is one-based, so index 1 reads element 0 of every colour array,
		// and index 0 would throw.
		final int groupIndex = index - 1;
		
		setLayoutParams(containerParams);
		
		final BuilderLinearLayout self = super.withPadding(0);
		self.setOrientation((N || S) ? VERTICAL : HORIZONTAL);
		
		self.setBackgroundColor(labelBC[groupIndex]);
		
		StyledLabel lbl = new StyledLabel(context);
		lbl.setLayoutParams(Layouts.newLinearParams(((N || S) ? BuilderLinearLayout.MATCH_PARENT : 0), ((N || S) ? 0 : BuilderLinearLayout.MATCH_PARENT), 1.0f, 0, 0, 0, 0));
		lbl = lbl.withPaddingAll(0);
		lbl.setGravity(Layouts.CENTER | Layouts.CENTER_VERTICAL);
		lbl.setTextColor(labelTC[groupIndex]);
		lbl.setText(titleText);
		label = lbl.withTextSize(12);
		
		bar = new ColorBar(context);
		bar.setLayoutParams((N || S) ?
			Layouts.newWrappedLinearParams(BuilderLinearLayout.MATCH_PARENT, barDimension) :
			Layouts.newWrappedLinearParams(barDimension, BuilderLinearLayout.MATCH_PARENT));
		bar.clearPadding().setBackgroundColor((alt ? colors1 : colors2)[groupIndex]);
		
		// N and W put the bar before the label, which places it on top or at the left. S, E or any
		// other letter put it after the label.
		if (N || W){
			addView(bar);
			addView(label);
		} else {
			addView(label);
			addView(bar);
		}
	}
	
	/**
	 * This method takes a zero-based index, unlike the constructor and updateAlternate. It sets
	 * the label's background, whereas the constructor coloured the segment itself.
	 */
	public final void updateColors (int index){
		label.setTextColor(textColors[index]);
		label.setBackgroundColor(backgroundColors[index]);
		bar.setBackgroundColor((alternate ? primaryColors : secondaryColors)[index]);
	}
	
	/**
	 * The flag is stored so a later updateColors picks from the same array. As in the constructor,
	 * the index here is one-based.
	 */
	public final void updateAlternate (int index, boolean alt){
		alternate = alt;
		final int i = index - 1;
		bar.setBackgroundColor((alt ? primaryColors : secondaryColors)[i]);
	}
}
