/*
 * Provides a plain View used as a solid block of colour, with setters that return the same
 * instance so padding, colour, drawable and layout parameters can be chained. Colour and drawable
 * both set the view's background, so whichever is called last wins.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

class ColorBar extends View {

	public ColorBar (Context c) {
		super(c);
	}
	
	public final ColorBar clearPadding (){
		super.setPadding(0, 0, 0, 0);
		return ColorBar.this;
	}
	
	public final ColorBar withColor (int color){
		super.setBackgroundColor(color);
		return ColorBar.this;
	}
	
	public final ColorBar withDrawable (Drawable background){
		super.setBackground(background);
		super.setBackgroundDrawable(background);
		return ColorBar.this;
	}
	
	public final ColorBar withLayoutParams (ViewGroup.LayoutParams params){
		super.setLayoutParams(params);
		return ColorBar.this;
	}

}
