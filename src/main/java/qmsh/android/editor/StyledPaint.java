/*
 * Extends the platform Paint with setters that return the same paint, so a paint can be configured
 * in one chained expression, as NumberPadView does for its key labels. The static fields alias the
 * common style and alignment constants.
 */
package qmsh.android.editor;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

final class StyledPaint extends Paint {

    public static final Paint.Style fillStyle = Style.FILL;

    public static final Paint.Style strokeStyle = Style.STROKE;

    public static final Align leftAlign = Align.LEFT;

    public static final Align rightAlign = Align.RIGHT;

    public static final Align centerAlign = Align.CENTER;

    public StyledPaint() { }

    public final StyledPaint withTextSize(float size) {
        setTextSize(size);
        return this;
    }

    public final StyledPaint withArgb(int red, int green, int blue, int alpha) {
        int pack = Color.argb(alpha, red, green, blue);
        setColor(pack);
        // setARGB receives the same channels as the packed color, so the result equals a single
        // setColor call.
        setARGB(alpha, red, green, blue);
        return this;
    }

    public final StyledPaint withColor(int color) {
        setColor(color);
        setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        return this;
    }

    public final StyledPaint withAlign(Align align) {
        setTextAlign(align);
        return this;
    }

    public final StyledPaint withStyle(Style style) {
        setStyle(style);
        return this;
    }

    public final StyledPaint withTypeface(Typeface typeface) {
        setTypeface(typeface);
        return this;
    }

    public final StyledPaint withAntiAlias(boolean on) {
        setAntiAlias(on);
        return this;
    }

    public final StyledPaint withItalic(Typeface typeface) {
        int style = Typeface.ITALIC;
        // Typeface.create derives an italic variant of the given typeface, which is then installed
        // on this paint.
        setTypeface(Typeface.create(typeface, style));
        return this;
    }
}
