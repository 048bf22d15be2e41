/*
 * Reads the accent colour from the context's current theme as a packed ARGB int, and formats any
 * colour int as a six-digit uppercase hex label. Both helpers are static, and the class is never
 * instantiated.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.util.TypedValue;

import java.util.Locale;

/**
 * The app's accent colour, taken from the theme, and a label for a colour.
 */
final class AccentColors {
	private AccentColors() {
	}

	/** @return the theme's colorAccent, or -1 when the theme sets none */
	static int getDefault(Context context) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to their final value. Only a value typed
		// as a colour int, from TYPE_FIRST_COLOR_INT through TYPE_LAST_COLOR_INT, is accepted; any
		// other type falls through to -1.
		if (context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return -1;
	}

	/** @return the colour as "#RRGGBB" */
	static String getLabel(Context context, int color) {
		// Masking with 0xffffff drops the alpha byte, so 0x80FF8800 gives "#FF8800". %06X pads
		// with zeros, so 0xFF0000FF gives "#0000FF".
		return String.format(Locale.US, "#%06X", color & 0xffffff);
	}
}
