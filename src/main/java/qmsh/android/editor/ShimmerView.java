/*
 * Draws a shimmer placeholder: an inner container holds a ColorBar that is painted with a mirrored
 * diagonal gradient, and a fade and a slide animation are configured alongside it. Neither
 * animation is started in this class. setWidthRatio sizes the container as a fraction of this
 * view's current width, which limits how much of the gradient bar shows.
 */
package qmsh.android.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

final class ShimmerView extends FluentLayout {
	
	private Context context;
	private int size;
	private StyledPaint paint;
	private GradientShader gradient;
	
	ColorBar bar;
	FluentLayout container;
	AlphaAnimation fadeAnimation;
	TranslateAnimation slideAnimation;
	
	private double widthRatio = 1.0;
	private RelativeLayout.LayoutParams barParams;
	
	private int	startColor =  0xC080C0FF,
				endColor =    0x4080C0FF;
	
	private boolean started = true;
	private boolean enabled = true;
	
	public ShimmerView (Context c, int shadeSize) {
		super(c);
		context = c;
		
		paint = new StyledPaint();
		paint.setAntiAlias(true);
		
		// shadeSize / 4 is integer division done before the cast, so a shadeSize of 10 ends the
		// gradient at (2.0, 2.0).
		gradient = new GradientShader(
			0.0, 0.0,
			(double)(shadeSize / 4), (double)(shadeSize / 4),
			startColor, endColor,
			GradientShader.MIRROR_TILE);
		
		paint.setShader(gradient);
		size = shadeSize;
		
		bar = new ColorBar(context) {
			// Draws the normal background first, then covers the whole canvas with the gradient
			// paint.
			@Override public final void draw (Canvas canvas) {
				super.draw(canvas);
				final int w = canvas.getWidth(),
						  h = canvas.getHeight();
				canvas.drawRect(0, 0, w, h, paint);
			}
		};
		bar.setLayoutParams(
			Layouts.newRelativeParamsWithRules(
				FluentLayout.MATCH_PARENT,
				FluentLayout.MATCH_PARENT,
			-shadeSize * 2, 0, -shadeSize * 2, 0));
		
		barParams = Layouts.newRelativeParams(FluentLayout.MATCH_PARENT, FluentLayout.MATCH_PARENT);
		
		container = new FluentLayout(context);
		container.setLayoutParams(barParams);
		container.addView(bar);
		addView(container);
		
		// Fades between full and quarter opacity, reversing each second without end.
		fadeAnimation = new AlphaAnimation(1.0f, 0.25f);
		fadeAnimation.setDuration(1000);
		fadeAnimation.setRepeatMode(Animation.REVERSE);
		fadeAnimation.setRepeatCount(Animation.INFINITE);
		
		// Computed as (-shadeSize / 4) * 4, which rounds toward zero to a multiple of four, so 10
		// gives a distance of -8.
		slideAnimation = new TranslateAnimation(0, -shadeSize / 4 * 4, 0, 0);
		slideAnimation.setDuration(400);
		slideAnimation.setRepeatMode(Animation.RESTART);
		slideAnimation.setRepeatCount(Animation.INFINITE);
		slideAnimation.setInterpolator(new LinearInterpolator());
	}
	
	/**
	 * Uses this view's current width, so before layout getWidth() is 0 and the container gets zero
	 * width. After layout, 400 at a ratio of 0.5 gives 200. requestLayout is needed because
	 * editing the params field alone does not trigger a new measure.
	 */
	public final void setWidthRatio (double ratio) {
		widthRatio = ratio;
		barParams.width = (int)(getWidth() * ratio);
		container.invalidate();
		invalidate();
		requestLayout();
	}

}
