/*
 * Wraps a TextView so that each setter returns the same instance, which lets a caller build and
 * style a centred label in one chained expression. The constructor sets centred gravity and a 14
 * dp text size before any chained call runs, so later calls override those defaults.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

final class CenteredText extends TextView {

	public CenteredText (Context c) {
		super(c);
		super.setGravity(Gravity.CENTER);
		withTextSize(14);
	}
	
	public final CenteredText clearPadding (){
		super.setPadding(0, 0, 0, 0);
		return CenteredText.this;
	}
	
	/**
	 * Sizes are in density-independent pixels, so 14 keeps the same physical size across screen
	 * densities.
	 */
	public final CenteredText withTextSize (int dip){
		super.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
		return CenteredText.this;
	}
	
	/**
	 * Top padding is always set to zero. Only left, right and bottom are taken, in pixels.
	 */
	public final CenteredText withPadding (int left, int right, int bot){
		super.setPadding(left, 0, right, bot);
		return CenteredText.this;
	}
	
	public final CenteredText withTypeface (Typeface typeface){
		super.setTypeface(typeface);
		return CenteredText.this;
	}
	
	public final CenteredText withBackground (Drawable background){
		super.setBackground(background);
		super.setBackgroundDrawable(background);
		return this;
	}
	
	public final CenteredText withLayoutParams (ViewGroup.LayoutParams params){
		super.setLayoutParams(params);
		return CenteredText.this;
	}
	
	public final CenteredText withText (String text){
		super.setText(text);
		return CenteredText.this;
	}
	
	public final CenteredText withGravity (int gravity){
		super.setGravity(gravity);
		return CenteredText.this;
	}
	
	public final CenteredText withBackgroundColor (int color){
		super.setBackgroundColor(color);
		return CenteredText.this;
	}
	
	public final CenteredText withTextColor (int color){
		super.setTextColor(color);
		return CenteredText.this;
	}

}
