/*
 * Runs the app's first screens under Robolectric on a fixed 360 by 640 dp xhdpi screen with native
 * graphics, saving each screen as a PNG. The tour is advanced by tapping dots until the start
 * button appears. The intent that button starts builds the main activity, and the intent the main
 * activity starts builds the HTML page.
 */
package com.briravex.phoneusagemonitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app under Robolectric as Android does (the manifest's
 * application class, then its launcher activity), walks the setup tour to the main screen and
 * the cookies policy page, and writes a PNG of each screen to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * A relative path, so files land under the working directory of the test run.
	 */
	private static final File SCREENSHOTS = new File("target/screenshots");

	@Test
	public void start() throws Exception {
		Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		// page numbers the files from 1 and is also the index of the next dot to tap, since dot 0
		// is the page already shown.
		int page = 1;
		// The loop ends on the page that has the start button, which is shot after the loop; how
		// many pages come before it depends on usage access.
		while (setup.findViewById(R.id.start_app) == null) {
			screenshot(setup, "setup-page-" + page);
			ViewGroup dots = setup.findViewById(R.id.dots_layout);
			dots.getChildAt(page++).performClick();
		}
		screenshot(setup, "setup-page-" + page);
		setup.findViewById(R.id.start_app).performClick();
		Intent main = shadowOf(setup).getNextStartedActivity();
		Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		screenshot(mainActivity, "main-screen");
		// The main screen starts the policy page on its own, so the next started intent is the
		// HtmlActivity.
		Intent policy = shadowOf(mainActivity).getNextStartedActivity();
		assertTrue(policy.getComponent().getClassName().endsWith("HtmlActivity"));
		screenshot(Robolectric.buildActivity(HtmlActivity.class, policy).setup().get(), "cookies-policy");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		// Sizes are display metrics in pixels; at xhdpi, with density 2, 360dp is 720 pixels wide.
		int width = activity.getResources().getDisplayMetrics().widthPixels, height = activity.getResources().getDisplayMetrics().heightPixels;
		// The decor view is measured and laid out by hand at the exact screen size before drawing,
		// so the bitmap is filled at full size.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		SCREENSHOTS.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(SCREENSHOTS, name + ".png"))) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(SCREENSHOTS, name + ".png").getAbsolutePath());
	}
}
