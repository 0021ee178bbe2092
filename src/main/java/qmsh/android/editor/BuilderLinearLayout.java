/*
 * A LinearLayout whose setters return the layout itself, so a view tree can be built in one
 * chained expression such as new
 * BuilderLinearLayout(ctx).withOrientation(VERTICAL).withPadding(8).addChild(v). Each with or add
 * method applies one standard LinearLayout or View setter and then returns this. Call order
 * matters only when two calls set the same property, and then the later call wins.
 */
package qmsh.android.editor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/*--------------------------------------------------------------------------------------*
 *                     LINEAR-LAYOUT WITH CHAINABLE SETTERS                             *
 *--------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
class BuilderLinearLayout
        extends
        LinearLayout
        //-------------------------//
{
    //---------------------------------------------------------------------------------------//
    public static int
            MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT,
            WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;


    //---------------------------------------------------------------------------------------//
    public BuilderLinearLayout(Context context)
    //---------------------------------------------------------------------------------------//
    {
        super(context);
    }

    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout withOrientation(int orientation)
    //---------------------------------------------------------------------------------------//
    {
        // HORIZONTAL lays children out left to right and VERTICAL top to bottom. Orientation
        // decides which axis weights in the children's LinearLayout params share out.
        setOrientation(orientation);
        return(this);
    }
    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout addChild(final View view)
    //---------------------------------------------------------------------------------------//
    {
        // The child goes after any existing children. If the child has layout params they are
        // used, so set them before adding it.
        addView(view);
        return(this);
    }

    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout withLayoutParams(final ViewGroup.LayoutParams params)
    //---------------------------------------------------------------------------------------//
    {
        // These params are read by the parent this layout is placed in, not by this layout's own
        // children.
        setLayoutParams(params);
        return(this);
    }

    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout withPadding(int padding)
    //---------------------------------------------------------------------------------------//
    {
        // Applies the same value to all four sides and replaces any earlier padding, so
        // withPadding(0) clears it.
        setPadding(padding, padding, padding, padding);
        return(this);
    }

    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout withTopPadding(int topPadding)
    //---------------------------------------------------------------------------------------//
    {
        // Sets only the top and resets left, right and bottom to 0, so calling it after
        // withPadding(8) leaves just the top padding.
        setPadding(0, topPadding, 0, 0);
        return(this);
    }

    //---------------------------------------------------------------------------------------//
    public final BuilderLinearLayout withBackground(int color)
    //---------------------------------------------------------------------------------------//
    {
        // A solid ARGB color that replaces any background drawable. For example, 0xfff8f8f8 is
        // fully opaque.
        setBackgroundColor(color);
        return(this);
    }

    //---------------------------------------------------------------------------------------//
}
