package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that its marquee text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

	@SuppressWarnings("unused")
	public ScrollingTextView(Context context) {
		super(context);
	}

	@SuppressWarnings({"unused"})
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings({"unused"})
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Make the ScrollingTextView appear as being focused, which it needs to make it scrollable.
	 *
	 * @return 'true' to make the ScrollingTextView scrollable.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Only passes focus gains on to the super implementation; focus losses are ignored so the
	 * view stays scrollable.
	 *
	 * @see TextView#onFocusChanged(boolean, int, Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
