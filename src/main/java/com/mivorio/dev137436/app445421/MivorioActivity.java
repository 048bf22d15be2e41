/*
 * Gives every screen the same start. onCreate lets the subclass set its layout, then makes the
 * toolbar the action bar, showing Up according to isParentReachable. onPostCreate reports the
 * toolbar colour and posts onDelayedAdLoad to run after the messages already waiting on the main
 * thread. Subclasses answer the abstract questions and finish their menus through the
 * three-argument onCreateOptionsMenu. ParentChecker matches getParentClassNamesArray against the
 * app's declared activities.
 */
package com.mivorio.dev137436.app445421;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * The base of the app's screens. It sets the subclass's layout, makes that layout's toolbar
 * (R.id.toolbar, themed by the toolbar_theme attribute) the action bar, and tells the subclass
 * the toolbar's colour once the screen is built.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Stays null when isToolbarEnabled is false or the layout has no R.id.toolbar, and
	 * onPostCreate then reports no colour.
	 */
	private Toolbar toolbar;

	/** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/** @return the class names of the screens that can be this screen's parent */
	public abstract String[] getParentClassNamesArray();

	/** @return true to show the Up button in the toolbar */
	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the screen is built, with the toolbar's colour and the colour for text and
	 * icons on it; -1 for either means none, take it from the theme.
	 */
	protected abstract void onToolbarSwatchReady(int swatch, int textColor);

	/** Called once the window shows, to load what can wait, such as the ad. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before findViewById, or the toolbar lookup finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// A null action bar means the theme provides none, and the Up setting is
					// skipped.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only a plain ColorDrawable background yields a colour. Any other drawable, or no
		// toolbar, gives -1, and the text colour passed here is always -1.
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
		// Posting to the decor view defers the call until the messages already queued on the main
		// thread have run.
		getWindow().getDecorView().post(new Runnable() {
			public void run() {
				// The screen may have been finished in the meantime, and then nothing is loaded.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu once it has inflated its items.
	 *
	 * @param showIfEmpty whether to show the menu when no item is visible
	 * @return whether to show the menu
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIfEmpty) {
		// A false answer from the superclass hides the menu whatever showIfEmpty says. Otherwise a
		// menu with no visible item shows only when showIfEmpty is true.
		return super.onCreateOptionsMenu(menu) && (showIfEmpty || menu.hasVisibleItems());
	}

	/**
	 * Tells whether a parent screen can be reached: one named in getParentClassNamesArray() whose
	 * class name holds the given kind (case aside) and that this app declares as an activity.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String kind) {
			String wanted = kind.toLowerCase(Locale.US);
			for (String className : activity.getParentClassNamesArray()) {
				// kind is matched as a substring, so "main" matches a name ending in
				// .MainActivity. The screen's own class is skipped, so a screen is never its own
				// parent.
				if (className.toLowerCase(Locale.US).contains(wanted)
						&& !className.equals(activity.getClass().getName())) {
					try {
						// The ComponentName uses this app's package. getActivityInfo throws
						// NameNotFoundException when no activity of that class is declared, and
						// the loop then tries the next name.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return true;
					} catch (PackageManager.NameNotFoundException e) {
						// not an activity of this app
					}
				}
			}
			return false;
		}
	}
}
