/*
 * A two-color LinearGradient built from double coordinates, which are narrowed to float before
 * they reach the platform constructor. It also gives short aliases for the three Shader tile
 * modes.
 */
package qmsh.android.editor;

import android.graphics.LinearGradient;
import android.graphics.Shader;

/* ----------------------------------------------------------------------------------------*/
final class GradientShader
        extends
        LinearGradient
        /*-------------------------------*/
{
    public static final Shader.TileMode
            CLAMP_TILE = Shader.TileMode.CLAMP,
            MIRROR_TILE = Shader.TileMode.MIRROR,
            REPEAT_TILE = Shader.TileMode.REPEAT;

    /*----------------------------------------------------------------------*/
    public GradientShader(double x0, double y0, double x1, double y1, int c0, int c1, Shader.TileMode tile_mode)
    {
        // The gradient runs from color c0 at (x0,y0) to color c1 at (x1,y1). The cast to float
        // rounds each coordinate to the nearest float, so very large or very precise doubles lose
        // precision.
        super((float)x0, (float)y0, (float)x1, (float)y1, c0, c1, tile_mode);
    }

    /*----------------------------------------------------------------------*/
}
