/*
 * Wraps a TextView with setters that each return the same instance, so a label can be sized,
 * padded, styled, filled with text and coloured in one chained expression. It applies no defaults
 * of its own, so TextView's gravity and text size hold until a setter changes them.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

class StyledLabel extends TextView {

	public StyledLabel (Context c) {
		super(c);
	}
	
	/**
	 * The size is in dp rather than sp, so it does not follow the user's font-scale setting.
	 */
	public final StyledLabel withTextSize (int dip){
		super.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dip);
		return StyledLabel.this;
	}
	
	public final StyledLabel withPadding (int left, int top, int right, int bottom){
		super.setPadding(left, top, right, bottom);
		return StyledLabel.this;
	}
	
	public final StyledLabel withTypeface (Typeface typeface){
		super.setTypeface(typeface);
		return StyledLabel.this;
	}
	
	public final StyledLabel withBackground (Drawable background){
		super.setBackground(background);
		super.setBackgroundDrawable(background);
		return StyledLabel.this;
	}
	
	public final StyledLabel withLayoutParams (ViewGroup.LayoutParams params){
		super.setLayoutParams(params);
		return StyledLabel.this;
	}
	
	/**
	 * Accepts any CharSequence, so spans such as those from StyledText keep their formatting.
	 * withTextValue takes a plain String.
	 */
	public final StyledLabel withText (CharSequence text){
		super.setText(text);
		return StyledLabel.this;
	}
	
	public final StyledLabel withTextValue (String text){
		super.setText(text);
		return StyledLabel.this;
	}
	
	public final StyledLabel withPaddingAll (int padding){
		super.setPadding(padding, padding, padding, padding);
		return StyledLabel.this;
	}
	
	/**
	 * Requests italic on the given typeface. TextView fakes a slant when the font has no italic
	 * face.
	 */
	public final StyledLabel withItalicTypeface (Typeface typeface){
		super.setTypeface(typeface, Typeface.ITALIC);
		return StyledLabel.this;
	}
	
	public final StyledLabel withGravity (int gravity){
		super.setGravity(gravity);
		return StyledLabel.this;
	}
	
	public final StyledLabel withBackgroundColor (int color){
		super.setBackgroundColor(color);
		return StyledLabel.this;
	}
	
	public final StyledLabel withTextColor (int color){
		super.setTextColor(color);
		return StyledLabel.this;
	}

}
