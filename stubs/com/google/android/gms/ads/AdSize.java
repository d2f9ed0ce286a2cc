// Stand-in for the ads SDK, which is not available here: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private static final int BANNER_HEIGHT = 50;

	final int iWidth;
	final int iHeight;

	private AdSize(int width, int height) {
		iWidth = width;
		iHeight = height;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, BANNER_HEIGHT);
	}
}
