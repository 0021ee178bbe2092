/*
 * OpenGL ES versions the editor's GL views can be set to.
 */
package qmsh.android.editor;

enum GlesVersion {
    GLES10,
    GLES20,
    GLES30,
    GLES40
}
