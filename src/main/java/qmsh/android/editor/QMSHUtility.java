/*
 * Editor activity that reads six string extras from its launching intent. Only when all six are
 * present does it log them and set the path, data, execution-mode, theme and orientation fields it
 * inherits from QMSHEditor. It then hands over to QMSHEditor.onCreate. Mode keywords are found by
 * substring, so one mode string can carry several of them.
 */
package qmsh.android.editor;

import android.content.Intent;
import android.os.Bundle;

/*--------------------------------------------------------------------------------------*
 *   EDITOR ENTRY POINT THAT TAKES ITS START-UP SETTINGS FROM THE LAUNCHING INTENT      *
 *--------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
public class QMSHUtility
        extends
        QMSHEditor
{
    /**---------------------------------------------------------------------------------**/
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        Intent
                intent = getIntent();
        String
                ss;
        ss = intent.getStringExtra("task");
        String
                task = ss;
        ss = intent.getStringExtra("user");
        String
                user = ss;
        ss = intent.getStringExtra("data");
        String
                data = ss;
        ss = intent.getStringExtra("path");
        String
                path = ss;
        ss = intent.getStringExtra("mode");
        String
                mode = ss;
        ss = intent.getStringExtra("post");
        String
                post = ss;

        // If any extra is missing, all setup is skipped, and initialised and the other inherited
        // fields keep whatever values QMSHEditor gives them.
        if(       task == null || user == null ||
                   data == null || path == null ||
                   mode == null || post == null) {}
        else {
            System.out.println("GREETINGS-FROM-THE-QMSH-EDITOR-UTILITY: -> INITIALISING WITH THE FOLLOWING ATTRIBUTES...");
            System.out.println("→ TASK" + " : " + "[\""+task+"\"]");
            System.out.println("→ USER" + " : " + "[\""+user+"\"]");
            System.out.println("→ DATA" + " : " + "[\""+data+"\"]");
            System.out.println("→ PATH" + " : " + "[\""+path+"\"]");
            System.out.println("→ MODE" + " : " + "[\""+mode+"\"]");
            System.out.println("→ POST" + " : " + "[\""+post+"\"]");
            // task, user and post are only logged. path and data are stored.
            initialised = true;

            this.path = path;
            this.data = data;
            // Each test is independent, so when the string holds two keywords from the same group,
            // the later test wins. For example, "BASIC_CSG_MESH OPTIMAL_CSG_MESH SENSOR" ends with
            // OPTIMAL_CSG_MESH and AUTO orientation.
            if(mode.contains("PURE_UNION_MESH"))  executeMode = KERNEL.ExecuteMode.PURE_UNION_MESH;
            if(mode.contains("BASIC_CSG_MESH"))  executeMode = KERNEL.ExecuteMode.BASIC_CSG_MESH;
            if(mode.contains("OPTIMAL_CSG_MESH"))  executeMode = KERNEL.ExecuteMode.OPTIMAL_CSG_MESH;
            if(mode.contains("DARK"))  themeStyle = EditorState.SizeMode.SMALL;
            if(mode.contains("SILVER"))  themeStyle = EditorState.SizeMode.MEDIUM;
            if(mode.contains("LIGHT"))  themeStyle = EditorState.SizeMode.LARGE;
            if(mode.contains("PORTRAIT"))  orientation = EditorState.OrientationMode.PORTRAIT;
            if(mode.contains("LANDSCAPE"))  orientation = EditorState.OrientationMode.LANDSCAPE;
            if(mode.contains("SENSOR"))  orientation = EditorState.OrientationMode.AUTO;
        }

        // The fields are assigned before this call, so they already hold the intent values while
        // QMSHEditor.onCreate runs. Passing null instead of savedInstanceState means no saved
        // state reaches the superclass.
        super.onCreate(null);
    }
}
