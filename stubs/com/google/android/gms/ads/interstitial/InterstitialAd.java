// Stand-in for the ads SDK, which is not available here: load always succeeds on the main thread,
// and the loaded interstitial reports itself shown and then dismissed when asked to show.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public abstract class InterstitialAd {
	public abstract String getAdUnitId();

	public abstract void show(Activity activity);

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract FullScreenContentCallback getFullScreenContentCallback();

	public abstract void setImmersiveMode(boolean immersiveModeEnabled);

	public abstract ResponseInfo getResponseInfo();

	public abstract void setOnPaidEventListener(OnPaidEventListener onPaidEventListener);

	public abstract OnPaidEventListener getOnPaidEventListener();

	/**
	 * Context and request are ignored, whereas the SDK sends them to fetch a real ad; the
	 * placeholder keeps only the ad unit id.
	 */
	public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new PlaceholderInterstitialAd(adUnitId));
			}
		});
	}

	private static class PlaceholderInterstitialAd extends InterstitialAd {
		private final String iAdUnitId;

		private FullScreenContentCallback iFullScreenContentCallback = null;
		private OnPaidEventListener iOnPaidEventListener = null;

		PlaceholderInterstitialAd(String adUnitId) {
			iAdUnitId = adUnitId;
		}

		@Override
		public String getAdUnitId() {
			return iAdUnitId;
		}

		@Override
		public void show(Activity activity) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					iFullScreenContentCallback.onAdShowedFullScreenContent();
					iFullScreenContentCallback.onAdDismissedFullScreenContent();
				}
			});
		}

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			iFullScreenContentCallback = callback;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		@Override
		public void setImmersiveMode(boolean immersiveModeEnabled) {
			// Nothing is shown full screen, so there is no mode to set.
		}

		@Override
		public ResponseInfo getResponseInfo() {
			// No ad server answered.
			return null;
		}

		@Override
		public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
			// Stored but never called, while the SDK calls it when a shown ad earns revenue.
			iOnPaidEventListener = onPaidEventListener;
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			return iOnPaidEventListener;
		}
	}
}
