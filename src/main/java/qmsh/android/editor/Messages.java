/*
 * Holds two warning texts about exporting or 3D printing without a valid mesh. Their bold and
 * line-break tags only render through an HTML-aware text display.
 */
package qmsh.android.editor;

final class Messages {
	
	public static String EXPORT_WARNING = 
		"<b>Warning</b>: no valid mesh to export." +
		"<br><br><b>Note</b>: assemble a mesh first in order to use the export function.";
	
	public static String PRINT_WARNING =
		"<b>Warning</b>: no valid mesh to 3D print." +
		"<br><br><b>Note</b>: assemble a mesh first in order to use the print function.";
	
}
