/*
 * A thin RelativeLayout subclass whose setters return the layout itself, so padding, children,
 * layout params and background can be set in one chained expression.
 */
package qmsh.android.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

class FluentLayout extends RelativeLayout
{
	public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static int CENTER_IN_PARENT = android.widget.RelativeLayout.CENTER_IN_PARENT;
	
	/**
	 * These are the same values as RelativeLayout's ALIGN_LEFT, ALIGN_TOP, ALIGN_RIGHT and
	 * ALIGN_BOTTOM rule indices, for use with RelativeLayout.LayoutParams.addRule.
	 */
	public static int ALIGN_LEFT = 5;
	public static int ALIGN_RIGHT = 7;
	public static int ALIGN_TOP = 6;
	public static int ALIGN_BOTTOM = 8;
	
	public FluentLayout(Context context)
	{
		super(context);
	}
	
	public final FluentLayout withPadding(int amount)
	{
		setPadding(amount, amount, amount, amount);
		return this;
	}
	
	public final FluentLayout addChild(View view)
	{
		addView(view);
		return this;
	}
	
	public final FluentLayout withLayoutParams(ViewGroup.LayoutParams params)
	{
		setLayoutParams(params);
		return this;
	}
	
	public final FluentLayout withBackgroundColor(int color)
	{
		setBackgroundColor(color);
		return this;
	}
}
