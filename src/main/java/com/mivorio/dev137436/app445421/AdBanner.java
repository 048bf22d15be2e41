/*
 * Keeps the screens' banner area empty. load clears whatever views the given layout holds and sets
 * it GONE so it takes no space, and refresh does nothing; the activity argument is never read.
 */
package com.mivorio.dev137436.app445421;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is not rebuilt: it shows no ad. The screens' ad
 * area stays empty and takes no room.
 */
final class AdBanner {
	private AdBanner() {
	}

	/** Would put a banner into the layout; this stand-in empties and hides it. */
	static void load(Activity activity, LinearLayout layout) {
		// A null layout is ignored, so a screen without a banner area can call load all the same.
		if (layout != null) {
			layout.removeAllViews();
			layout.setVisibility(View.GONE);
		}
	}

	/** Would fetch a new ad for the banner shown; this stand-in has none to refresh. */
	static void refresh() {
	}
}
