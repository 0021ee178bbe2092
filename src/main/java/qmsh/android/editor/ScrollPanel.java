/*
 * Wraps a ScrollView with setters that return the same instance, so padding, a child and layout
 * parameters can be set in one chain.
 */
package qmsh.android.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

class ScrollPanel extends ScrollView {
	
	public ScrollPanel (Context c) {
		super(c);
	}
	
	public final ScrollPanel clearPadding (){
		super.setPadding(0, 0, 0, 0);
		return ScrollPanel.this;
	}
	
	public final ScrollPanel setVerticalPadding (int top, int bottom){
		super.setPadding(0, top, 0, bottom);
		return ScrollPanel.this;
	}
	
	/**
	 * ScrollView throws when given a second direct child, so this method succeeds only once per
	 * panel.
	 */
	public final ScrollPanel addChild (View v){
		super.addView(v);
		return ScrollPanel.this;
	}
	
	public final ScrollPanel withLayoutParams (ViewGroup.LayoutParams params){
		super.setLayoutParams(params);
		return ScrollPanel.this;
	}
	
}
