/*
 * Layout and gravity constants plus static helpers that build LinearLayout and RelativeLayout
 * params, convert dp to pixels through QMSHEditor, draw a filled rounded rectangle and show or
 * hide a view. Other classes, such as ColumnHeaderRow, combine the gravity constants with | and
 * pass the results of the params helpers straight to setLayoutParams. The class is abstract and
 * has only static members, so it is used only through them.
 */
package qmsh.android.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/*---------------------------------------------------------------------------*
 *      LAYOUT CONSTANTS AND HELPERS FOR BUILDING VIEWS IN CODE              *
 *---------------------------------------------------------------------------*/

//---------------------------------------------------------------------------//
abstract public class Layouts
{
    /**================================================================================**/
    public static int
            MATCH_PARENT = -1,
            WRAP_CONTENT = -2,
            VERTICAL = 1,
            HORIZONTAL;
    /**
     * HORIZONTAL above has no initializer, so it is 0. None of these fields is final, so any code
     * can reassign them.
     */
    public static int
            REL_MATCH_PARENT = -1,
            REL_WRAP_CONTENT = -2;

    /**
     * Verb values for RelativeLayout.LayoutParams.addRule, passed as the rules of
     * newRelativeParamsWithRules.
     */
    public static int
            ALIGN_PARENT_LEFT = 9,
            ALIGN_PARENT_RIGHT = 11,
            ALIGN_PARENT_TOP = 10,
            ALIGN_PARENT_BOTTOM = 12;

    /**
     * Gravity flags meant to be combined with OR: CENTER is CENTER_HORIZONTAL | CENTER_VERTICAL (1
     * | 16 = 17), and LEFT | CENTER_VERTICAL is 19.
     */
    public static int
            CENTER_HORIZONTAL = 1,
            CENTER_VERTICAL = 16,
            CENTER = 17,
            TOP = 48,
            LEFT = 3,
            RIGHT = 5,
            BOTTOM = 80;

    public static int
            ALIGN_CENTER = 1,
            ALIGN_RIGHT = 2,
            ALIGN_LEFT = 0;

    //---------------------------------------------------------------------------------//
    public static int dpToPx(float value)
    //---------------------------------------------------------------------------------//
    {
        // Delegates to QMSHEditor, so the result follows that conversion and is a whole number of
        // pixels.
        return QMSHEditor.dpToPx(value);
    }

    //---------------------------------------------------------------------------------//
    public static float dp2()
    //---------------------------------------------------------------------------------//
    {
        // Two dp as an unrounded float from QMSHEditor's exact conversion, unlike dpToPx, which
        // returns an int.
        return QMSHEditor.dpToPxExact(2.f);
    }

    
    //---------------------------------------------------------------------------------//
    public static LinearLayout.LayoutParams newLinearParams(final int width, final int height, final float weight, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin)
    //---------------------------------------------------------------------------------//
    {
        LinearLayout.LayoutParams llp;
        // width and height may be pixel sizes or MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        llp = new LinearLayout.LayoutParams(width, height);
        // The weight shares leftover space among siblings. With width 0 and weight 1.0 a child
        // takes all the remaining width, as ColumnHeaderRow's scroller does.
        llp.weight = weight;
        llp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        return(llp);
    }

    //---------------------------------------------------------------------------------//
    public static LinearLayout.LayoutParams newWrappedLinearParams(final int width, final int height) { return(newLinearParams(width, height, 0.0f, 0, 0, 0, 0)); }
    //---------------------------------------------------------------------------------//


    //---------------------------------------------------------------------------------//
    public static RelativeLayout.LayoutParams newRelativeParams(final int width, final int height)
    //---------------------------------------------------------------------------------//
    {
        // Passes no rules. The empty varargs array skips the rule loop, giving plain params with
        // zero margins.
        return(newRelativeParamsWithRules(width, height, 0, 0, 0, 0));
    }

    //---------------------------------------------------------------------------------//
    public static RelativeLayout.LayoutParams newRelativeParamsWithRules(final int width, final int height, final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin, final int ... rules)
    //---------------------------------------------------------------------------------//
    {
        RelativeLayout.LayoutParams
                rlp = new RelativeLayout.LayoutParams(width, height);
        rlp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        for(int i = 0; i < rules.length; ++i)
        {
            // Each rule goes through the one-argument addRule, which makes it a parent alignment
            // such as ALIGN_PARENT_RIGHT (11). A repeated rule just sets the same rule again.
            rlp.addRule(rules[i]);
        }
        return(rlp);
    }
    
    //---------------------------------------------------------------------------------//
    public static void drawRoundedRect(final Canvas canvas, int left, int top, int right, int bottom, int radius, Paint paint)
    //---------------------------------------------------------------------------------//
    {
        // Draws a filled rounded rectangle from two overlapping rectangles that form a cross, plus
        // four corner circles. For (0,0,100,60) with radius 10, this draws rects (0,10,100,50) and
        // (10,0,90,60) and circles at (10,10), (10,50), (90,50) and (90,10). The radius must be at
        // most half the width and half the height for the pieces to meet.
        canvas.drawRect(left, top + radius, right, bottom - radius, paint);
        canvas.drawRect(left + radius, top, right - radius, bottom, paint);
        canvas.drawCircle(left + radius, top + radius, radius, paint);
        canvas.drawCircle(left + radius, bottom - radius, radius, paint);
        canvas.drawCircle(right - radius, bottom - radius, radius, paint);
        canvas.drawCircle(right - radius, top + radius, radius, paint);
    }
    
    //---------------------------------------------------------------------------------//
    public static void setVisibility(final View view, boolean isVisible)
    //---------------------------------------------------------------------------------//
    {
        if(view != null)
        {
            // false gives INVISIBLE, which hides the view but keeps its space in the layout. A
            // null view is ignored.
            view.setVisibility(isVisible? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    //---------------------------------------------------------------------------------//

}
