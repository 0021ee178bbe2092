/*
 * An ImageView whose setters return the view itself, so an image cell can be set up in one chained
 * expression. Each method wraps one standard ImageView or View setter. Calls can come in any
 * order, except that a later call for the same property replaces an earlier one.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/*--------------------------------------------------------------------------------------*
 *                     IMAGE-VIEW WITH CHAINABLE SETTERS                                *
 *--------------------------------------------------------------------------------------*/

//---------------------------------------------------------------------------------------//
final class ImageBuilder
        extends
        ImageView
        //----------------------------//
{
    /**=====================================================================================**/
    public static ImageView.ScaleType
            DEFAULT_SCALE_TYPE = ImageView.ScaleType.CENTER_INSIDE;

    /**---------------------------------------------------------------------------------**/
    public ImageBuilder(final Context context)
    {
        // The constructor does not apply DEFAULT_SCALE_TYPE. The scale type stays at the platform
        // default until withScaleType is called.
        super(context);
    }

    /**---------------------------------------------------------------------------------**/
    public final ImageBuilder withoutPadding()
    {
        // Clears padding on all four sides, so the drawable can use the full bounds of the view.
        setPadding(0,0, 0,0);
        return(this);
    }

    /**---------------------------------------------------------------------------------**/
    public final ImageBuilder withBackgroundColor(int color)
    {
        // The color fills the view behind the drawable and shows wherever the scaled image leaves
        // space.
        setBackgroundColor(color);
        return(this);
    }

    /**---------------------------------------------------------------------------------**/
    public final ImageBuilder withDrawable(final Drawable img)
    {
        // Replaces any image shown before. Passing null clears the image.
        setImageDrawable(img);
        return(this);
    }

    /**---------------------------------------------------------------------------------**/
    public final ImageBuilder withLayoutParams(final ViewGroup.LayoutParams params) {
        setLayoutParams(params);
        return(this);
    }

    /**---------------------------------------------------------------------------------**/
    public final ImageBuilder withScaleType(final ImageView.ScaleType scaleType)
    {
        // Controls how the drawable fits the bounds. DEFAULT_SCALE_TYPE, CENTER_INSIDE, shrinks
        // large images to fit and never enlarges small ones.
        setScaleType(scaleType);
        return(this);
    }
    /**---------------------------------------------------------------------------------**/
}
