/*
 * On each global layout pass, when tool mode is 1 and a popup is present, works out the room left
 * for the editor. That room is the content root height minus the popup height, a fixed bottom
 * offset, and an orientation offset that is zero in full screen. With the keyboard hidden, it
 * resizes the bottom area to that value and may schedule a scroll. With the keyboard shown, it
 * only records the value and runs any pending task step.
 */
package qmsh.android.editor;

import android.view.ViewTreeObserver;

final class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final CodeEditorPanel panel;
	final int portraitOffset;
	final int landscapeOffset;
	final int bottomOffset;

	PopupLayoutListener(CodeEditorPanel panel, int portraitOffset, int landscapeOffset, int bottomOffset) {
		this.panel = panel;
		this.portraitOffset = portraitOffset;
		this.landscapeOffset = landscapeOffset;
		this.bottomOffset = bottomOffset;
	}

	@Override
	public final void onGlobalLayout() {
		if (EditorState.getToolMode() != 1) {
			return;
		}

		if (panel.popupContent == null) {
			return;
		}

		int panelHeight;
		int keyboardOffset;
		int editorWindowHeight;
		int heightDiff;
		if (!KeyboardLayout.isKeyboardShown()) {
			panelHeight = panel.popupContent.getHeight();
			keyboardOffset = EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? portraitOffset : landscapeOffset;
			keyboardOffset = !QMSHEditor.instance.fullScreen ? keyboardOffset : 0;
			editorWindowHeight = QMSHEditor.instance.contentRoot.getHeight();
			// For example, a window of 1800, a popup of 600, a bottom offset of 100 and a portrait
			// offset of 200 give 900.
			heightDiff = editorWindowHeight - panelHeight - bottomOffset - keyboardOffset;
			panel.setBottomHeight(heightDiff);

			// Skips scrolling while a selection is in progress or when no room remains.
			if (heightDiff > 0 && !panel.selecting) {
				panel.scheduleScroll();
			}

			panel.pendingCount = heightDiff;
			return;
		}

		panelHeight = panel.popupContent.getHeight();
		keyboardOffset = EditorState.getOrientation() == EditorState.OrientationMode.PORTRAIT ? portraitOffset : landscapeOffset;
		keyboardOffset = !QMSHEditor.instance.fullScreen ? keyboardOffset : 0;
		editorWindowHeight = QMSHEditor.instance.contentRoot.getHeight();
		heightDiff = editorWindowHeight - panelHeight - bottomOffset - keyboardOffset;
		panel.pendingCount = heightDiff;

		// The pending step is cleared after it runs, so later layout passes do not repeat it.
		if (panel.pendingAction != null) {
			panel.pendingAction.execute();
			CodeEditorPanel.clearPendingAction(panel);
		}
	}
}
