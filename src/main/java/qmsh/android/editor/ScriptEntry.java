/*
 * Groups one script's texts, its source kind and the views that display it. All fields are public
 * and are filled in by callers after construction.
 */
package qmsh.android.editor;

import android.widget.RelativeLayout;

final class ScriptEntry {
	
	public enum EntrySource {
		DEFAULT,
		EXAMPLE,
		FILE,
		CLONE,
		EMPTY,
		EXTERNAL;
	}
	
	/**
	 * Starts at -1 rather than 0, so it differs from the first slot until it is set.
	 */
	public int index = -1;
	
	public EntrySource source;
	
	public String title, subtitle;
	public String summary;
	public String body;
	public String footer;
	public String tag;
	
	public StyledLabel label;
	public FluentLayout container;
	public RelativeLayout.LayoutParams layoutParams;
	
	public ScriptEntry (EntrySource src) {
		source = src;
	}
	
}
