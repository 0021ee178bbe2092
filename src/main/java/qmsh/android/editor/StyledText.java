package qmsh.android.editor;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

final class StyledText extends SpannableString {
	public StyledText (String text) {
		super(text);
	}
	
	// apply a specific TextStyle to the text of this SpannableString
	private final StyledText applyStyle (int style, int start, int end) {
		StyleSpan span = new StyleSpan(style);
		final int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
		setSpan(span, start, end, flag);
		return this;
	}
	
	// bold the substring between [start] and [end] of this SpannableString
	public final StyledText bold (int start, int end) {
		return applyStyle(android.graphics.Typeface.BOLD, start, end);
	}
	
	// italic the substring between [start] and [end] of this SpannableString
	public final StyledText italic (int start, int end) {
		return applyStyle(android.graphics.Typeface.ITALIC, start, end);
	}
	
	/**
	 * The size is 0.75 times the surrounding text. start and end must lie within the string, with
	 * end not before start, or setSpan throws.
	 */
	public final StyledText smaller (int start, int end){
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.75f);
		setSpan(sizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}
	
	/**
	 * color is a packed ARGB int. Each call adds one more span, and the method returns this so
	 * calls can be chained.
	 */
	public final StyledText foregroundColor (int color, int start, int end){
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
		setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return this;
	}
}
