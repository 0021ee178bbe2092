/*
 * One-method callback interface that receives a single File.
 */
package qmsh.android.editor;

import java.io.File;

interface FileCallback {
	void accept(File file);
}
