/*
 * Reapplies a new theme to the views and paints built by KeyboardLayout. On each value change it
 * maps mode 1 to 3 onto index 0 to 2 of the KeyboardLayout theme tables. It then recolors
 * backgrounds and paints, swaps the key gradients and invalidates the drawn views so their next
 * draw picks up the new colors.
 */
package qmsh.android.editor;

/** An update listener for keyboard themes. */
final class KeyboardThemeListener implements EditorState.ValueListener {
		final KeyboardLayout owner;
		
		final StyledPaint textPaint;
		final StyledPaint portraitPaint;
		final GradientShader[] portraitShaders;
		final ColorBar portraitBoard;
		
		final StyledPaint landscapePaint;
		final GradientShader[] landscapeShaders;
		final ColorBar landscapeBoard;

		final int buttonCount;
		final ImageBuilder[] keyButtons;
		final ImageBuilder clipboardIcon;
		
		final StyledPaint framePaint;
		
		/**
		 * Keeps references to the live paints, shaders and views from buildLayout, so changing
		 * them here changes what those views draw.
		 */
		KeyboardThemeListener(KeyboardLayout owner, StyledPaint textPaint, StyledPaint portraitPaint, GradientShader[] portraitShaders, ColorBar portraitBoard, 
											   StyledPaint landscapePaint, GradientShader[] landscapeShaders, ColorBar landscapeBoard,
											   ImageBuilder[] keyButtons, ImageBuilder clipboardIcon, StyledPaint framePaint){
			this.owner = owner;
			
			this.textPaint = textPaint;
			this.portraitPaint = portraitPaint;
			this.portraitShaders = portraitShaders;
			this.portraitBoard = portraitBoard;
			
			this.landscapePaint = landscapePaint;
			this.landscapeShaders = landscapeShaders;
			this.landscapeBoard = landscapeBoard;
			
			// Fixed at eight, the number of command buttons, so keyButtons needs at least eight
			// entries.
			this.buttonCount = 8;
			this.keyButtons = keyButtons;
			this.clipboardIcon = clipboardIcon;
			this.framePaint = framePaint;
		}
		
		@Override
		public final void onValueChanged(final int newValue){
			final int sizeMode = newValue - 1;
			owner.setBackgroundColor(KeyboardLayout.themeBackgroundColors[sizeMode]);
			owner.keyRows.setBackgroundColor(KeyboardLayout.themeRowColors[sizeMode]);
			
			textPaint.withColor(KeyboardLayout.themeTextColors[sizeMode]);
			
			portraitPaint.setShader(portraitShaders[sizeMode]);
			// Both grids are invalidated, including the one not attached at the moment, because
			// the paints are shared.
			portraitBoard.invalidate();
			
			landscapePaint.setShader(landscapeShaders[sizeMode]);
			landscapeBoard.invalidate();
			
			// Invalidating the buttons makes each icon redraw and pick up the gray level for the
			// new mode.
			for(int look = 0; look < buttonCount; ++look){
				keyButtons[look].invalidate();
			}
			
			// Only active shift and selection-tools highlights need a new color. Inactive colors
			// are transparent in every theme.
			if(owner.shiftActive){
				keyButtons[2].setBackgroundColor(KeyboardLayout.themeActiveColors[sizeMode]);
			}
			if(owner.symbolsActive){
				keyButtons[3].setBackgroundColor(KeyboardLayout.themeActiveColors[sizeMode]);
			}
			clipboardIcon.invalidate();
			
			// Recolors the strip under the keys; the change shows on the next grid draw.
			framePaint.withColor(KeyboardLayout.themeKeyColors[sizeMode]);
		}
}
