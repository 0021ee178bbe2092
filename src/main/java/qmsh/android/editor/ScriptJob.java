/*
 * A job that exposes a Script and a ScriptParser, and binds a Script into a ShadedMesh.
 */
package qmsh.android.editor;

interface ScriptJob {

    Script getSource();
    ScriptParser getRoot();

    ShadedMesh bind(Script source);
}
