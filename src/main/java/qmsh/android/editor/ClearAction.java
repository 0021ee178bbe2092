/*
 * Posts a task step to the panel's root layout so that, once queued UI work has run, the bottom
 * panel is re-aligned and a scroll is scheduled.
 */
package qmsh.android.editor;

final class ClearAction implements TaskStep {
	final CodeEditorPanel panel;

	ClearAction(CodeEditorPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void execute() {
		panel.rootLayout.post(new Runnable() {
			@Override
			public final void run() {
				panel.alignBottomPanel();
				panel.scheduleScroll();
			}
		});
	}
}
