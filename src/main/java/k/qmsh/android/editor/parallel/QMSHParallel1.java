/*
 * Declares an empty subclass of QMSHParallel that adds or overrides nothing.
 */
package k.qmsh.android.editor.parallel;

import qmsh.android.editor.QMSHParallel;

public class QMSHParallel1 extends QMSHParallel{
    
}
