/*
 * One-method callback interface that receives a single int value.
 */
package qmsh.android.editor;

interface IntCallback {
	void accept(int val);
}
