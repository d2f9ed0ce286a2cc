// Stand-in for the ads SDK, which is not available here: receives the banner's load event.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
