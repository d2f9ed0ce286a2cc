/*
 * Resolves a color resource to its packed color value through ContextCompat.
 */
package com.briravex.utilities;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ColorUtilities {
	public static int getColorFromResource(Context context, int colorResId) {
		return ContextCompat.getColor(context, colorResId);
	}
}
