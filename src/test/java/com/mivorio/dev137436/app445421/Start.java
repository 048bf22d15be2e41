/*
 * Loads the named class from this package and launches it, then draws its decor view into an ARGB
 * bitmap the size of the laid-out window and writes it as PNG. It then walks the view tree depth
 * first to print the non-empty text of each shown TextView. The server is closed in finally even
 * when a step throws.
 */
package com.mivorio.dev137436.app445421;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import station.StationServer;

/**
 * The start: launches one screen in Robolectric, the host, as the README says:
 * {@code mvn -q test -Dtest=Start -Dscreen=Radio87735}. The stations are the stand-in in stubs/;
 * the screen is written to target/<screen>.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Radio87735");
		StationServer stations = Host.startStations();
		try {
			// The name is resolved in this test's package, so -Dscreen takes a simple class name;
			// an unknown one throws ClassNotFoundException.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
			Activity activity = Host.launch(type).get();
			Host.idle();
			View root = activity.getWindow().getDecorView();
			// The size comes from the w360dp-h640dp layout; a zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target", screen + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(screen + " drawn to " + png.getAbsolutePath() + "; visible texts:");
			printTexts(root);
		} finally {
			stations.close();
		}
	}

	private static void printTexts(View view) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// cut off whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
