/*
 * Replaces the panel's selection with the given text and moves the cursor to the selection start.
 * It then inserts the text and resizes the gutter to the new content height.
 */
package qmsh.android.editor;

final class ReplaceAction implements TaskStep {
	final CodeEditorPanel panel;
	final String text;

	ReplaceAction(CodeEditorPanel panel, String text) {
		this.panel = panel;
		this.text = text;
	}

	@Override
	public final void execute() {
		// The selection may run backward, so start takes the smaller end and end the larger.
		int start = panel.selectionStart < panel.selectionEnd ? panel.selectionStart : panel.selectionEnd;
		int end = panel.selectionStart > panel.selectionEnd ? panel.selectionStart : panel.selectionEnd;
		panel.editText.applyEdit(start, end);
		panel.setSelectionMode(false);
		panel.setCursorPosition(start);
		panel.setSelectionMode(true);
		panel.insertText(text);
		panel.gutterParams.height = panel.editText.contentHeight;
		panel.updateGutterWidth();
		if (EditorState.getEditState() == 1) {
			panel.setSelectionMode(false);
		}

	}
}
