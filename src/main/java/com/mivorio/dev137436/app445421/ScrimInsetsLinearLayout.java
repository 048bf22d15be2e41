/*
 * Paints a drawable over the system-window inset bands along the four edges of a LinearLayout. The
 * drawable comes from the shared insetForeground attribute, and fitSystemWindows stores a copy of
 * the insets, turns drawing on only when a drawable exists and schedules a redraw. draw lets the
 * children paint first, then covers the top and bottom bands at full width and the side bands only
 * between them.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable insetForeground;
	private Rect insets;
	private Rect scrimRect = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {
		// This reuses the ScrimInsetsFrameLayout styleable, and only insetForeground is read. The
		// TypedArray is recycled after the read.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);
		if (attributes == null) {
			return;
		}

		insetForeground = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();

		// Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && insetForeground != null) {
			int sc = canvas.save();
			// Translating by the scroll offset pins the bands to the visible edges while the
			// content scrolls; restoreToCount removes the translation.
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
		// Copying the Rect keeps the bands independent of later changes by the caller, and
		// returning true marks the insets as consumed.
		this.insets = new Rect(insets);
		setWillNotDraw(insetForeground == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (insetForeground != null) {
			// With the callback set, an animated drawable invalidates this view; clearing it on
			// detach stops the drawable from holding on to the view.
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
