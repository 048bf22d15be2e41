/*
 * Resolves theme attributes to resource ids, and builds a copy of a context's theme with a style
 * laid over it. Colours are then read from such a theme through one shared helper.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from a theme attribute that names a style, such as toolbar_theme.
 */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/** @return the resource id the context's theme gives the attribute, or 0 when it gives none */
	static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute that points to another attribute yields
		// the final resource id.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** @return the context's theme with the style laid over it */
	static Resources.Theme getStyle(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// setTo copies the context's theme into the new one. applyStyle with force true then
		// overrides its values without changing the context's own theme.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** @return the theme's primary text colour (textColorPrimary) */
	static int getTextColor(Resources.Theme theme) {
		// The fallback 0 is a fully transparent colour, and it is returned when the theme has no
		// textColorPrimary.
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/** @return the theme's colour for activated controls (colorControlActivated), else the fallback */
	static int getActiveTextColor(Resources.Theme theme, int fallback) {
		return getColor(theme, R.attr.colorControlActivated, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		// A one-entry attribute array, so index 0 below is the requested attribute.
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, fallback);
		// The TypedArray goes back to the platform's pool here, which is why the colour is read
		// into a local first.
		a.recycle();
		return color;
	}
}
