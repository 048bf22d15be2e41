/*
 * Paints a drawable over the system-window inset bands along the four edges of a RelativeLayout.
 * The drawable comes from the shared insetForeground attribute, and fitSystemWindows stores a copy
 * of the insets, turns drawing on only when a drawable exists and schedules a redraw. draw lets
 * the children paint first, then covers the top and bottom bands at full width and the side bands
 * only between them.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable insetForeground;
	private Rect insets;
	private Rect scrimRect = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {
		// Shares the ScrimInsetsFrameLayout styleable and reads insetForeground only. The TypedArray
		// is recycled right after.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);
		if (attributes == null) {
			return;
		}

		insetForeground = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();

		// Drawing stays off until fitSystemWindows provides insets and a drawable is present.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null) {
			int sc = canvas.save();
			// The scroll offset is added so the bands stay on the visible edges as the content
			// scrolls, and restoreToCount reverts it.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimRect.set(0, 0, width, insets.top);
			insetForeground.setBounds(scrimRect);
			insetForeground.draw(canvas);

			// Bottom
			scrimRect.set(0, height - insets.bottom, width, height);
			insetForeground.setBounds(scrimRect);
			insetForeground.draw(canvas);

			// Left
			scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
			insetForeground.setBounds(scrimRect);
			insetForeground.draw(canvas);

			// Right
			scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			insetForeground.setBounds(scrimRect);
			insetForeground.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy is stored so that the caller changing its Rect later has no effect, and returning
		// true consumes the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(insetForeground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (insetForeground != null) {
			// The callback lets an animated drawable trigger redraws of this view, and it is
			// cleared on detach so the drawable no longer refers to the view.
			insetForeground.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (insetForeground != null) {
			insetForeground.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}
}
