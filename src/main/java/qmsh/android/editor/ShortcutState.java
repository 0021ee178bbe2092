/*
 * Theme listener for the code editor panel. On a mode change it recolors the panel's header,
 * editor area, footer, bottom handle, scope panel and four bars. It also retints three paints and
 * invalidates the content layout, nine icons and two of the bars. Finally it reloads the source.
 * Every color array is indexed by mode minus one, so each needs one entry per mode from 1 up.
 * gradientColors holds a start and an end color per mode.
 */
package qmsh.android.editor;

final class ShortcutState implements EditorState.ValueListener {
	final CodeEditorPanel panel;
	final int[] headerColors;
	final int[] editorColors;
	final int[] footerColors;
	final StyledPaint primaryPaint;
	final int[] primaryColors;
	final FluentLayout contentLayout;
	final StyledPaint startPaint;
	final int[][] gradientColors;
	final StyledPaint endPaint;
	final int iconCount;
	final ImageBuilder[] icons;
	final int[] scopeColors;
	final ColorBar bar1;
	final int[] barColors;
	final ColorBar bar2;
	final ColorBar bar3;
	final ColorBar bar4;

	ShortcutState(CodeEditorPanel panel, int[] headerColors, int[] editorColors, int[] footerColors,
			StyledPaint primaryPaint, int[] primaryColors, FluentLayout contentLayout,
			StyledPaint startPaint, int[][] gradientColors, StyledPaint endPaint,
			ImageBuilder[] icons, int[] scopeColors, ColorBar bar1,
			int[] barColors, ColorBar bar2, ColorBar bar3,
			ColorBar bar4) {
		this.panel = panel;
		this.headerColors = headerColors;
		this.editorColors = editorColors;
		this.footerColors = footerColors;
		this.primaryPaint = primaryPaint;
		this.primaryColors = primaryColors;
		this.contentLayout = contentLayout;
		this.startPaint = startPaint;
		this.gradientColors = gradientColors;
		this.endPaint = endPaint;
		// Fixed at nine, so icons must hold at least nine builders.
		this.iconCount = 9;
		this.icons = icons;
		this.scopeColors = scopeColors;
		this.bar1 = bar1;
		this.barColors = barColors;
		this.bar2 = bar2;
		this.bar3 = bar3;
		this.bar4 = bar4;
	}

	@Override
	public final void onValueChanged(int mode) {
		panel.headerLayout.setBackgroundColor(headerColors[mode - 1]);
		panel.editorArea.setBackgroundColor(editorColors[mode - 1]);
		panel.footerLayout.setBackgroundColor(footerColors[mode - 1]);
		// Paints change only their color; the invalidate calls make the views that draw with them
		// repaint.
		primaryPaint.withColor(primaryColors[mode - 1]);
		contentLayout.invalidate();
		startPaint.withColor(gradientColors[mode - 1][0]);
		endPaint.withColor(gradientColors[mode - 1][1]);

		for (int i = 0; i < iconCount; ++i) {
			icons[i].invalidate();
		}

		panel.bottomHandle.setBackgroundColor(editorColors[mode - 1]);
		panel.scopePanel.setBackgroundColor(scopeColors[mode - 1]);
		bar1.setBackgroundColor(barColors[mode - 1]);
		bar2.setBackgroundColor(barColors[mode - 1]);
		bar3.setBackgroundColor(barColors[mode - 1]);
		bar3.invalidate();
		bar4.setBackgroundColor(barColors[mode - 1]);
		bar4.invalidate();
		panel.reloadSource();
	}
}
