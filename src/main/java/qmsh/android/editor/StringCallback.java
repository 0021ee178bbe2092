package qmsh.android.editor;

/**
 * One-method callback interface that receives a single String value.
 */
interface StringCallback {
	void accept(String value);
}
