/*
 * Converts a size in dp to whole pixels for the current screen.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.TypedValue;

public class DisplayMetricsUtilities {
	public static int getPixelsFromDpi(Context context, int dp) {
		// The size is scaled by the display density and rounded to the nearest pixel, so 16 dp at
		// density 2.0 gives 32.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
