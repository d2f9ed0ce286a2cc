/*
 * Manages banner and interstitial ads plus the cookie-consent gate, keeping consent, show times
 * and counters in ApplicationPreferences. For banners, setAdsVisibility adds an AdView with id ads
 * to ads_container and requests an ad only when ads are enabled and consent exists. Its
 * AdLoadedListener then calls onBannerLoaded to record the show time. The pause, resume and
 * destroy helpers find that view again by id. For interstitials, loadInterstitialAd returns an
 * AdInterstitial that loads itself. showInterstitialAd then shows only every third attempt, after
 * a short delay, and otherwise calls the dismissal listener at once.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.briravex.phoneusagemonitor.ApplicationPreferences;
import com.briravex.phoneusagemonitor.HtmlActivity;
import com.briravex.phoneusagemonitor.Main;
import com.briravex.phoneusagemonitor.R;

public class AdsUtilities {
	public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

	private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
	private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
	private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";
	private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
	private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
	
	/**
	 * Latest banner created by setAdsVisibility; destroyAds clears it only when destroying that
	 * same view.
	 */
	private static AdView iCurrentAdView = null;
	
	/**
	 * Set after the first MobileAds.initialize call so later banner and interstitial setups skip
	 * it.
	 */
	private static boolean iInitialized = false;
	
	private static void initialize(Activity activity) {
		if (! iInitialized) {
			MobileAds.initialize(activity);
			iInitialized = true;
		}
	}

	/**
	 * The anchored adaptive size takes a width in dp, so the pixel width is divided by density.
	 * For example, 1080 px at density 2.75 gives 392 dp.
	 */
	private static AdSize getAdaptativeAdSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}
	
	/**
	 * Ignores activities without a banner. The container is hidden again if ads were switched off
	 * while the request was in flight.
	 */
	private static void onBannerLoaded(Activity activity) {
		final boolean showingAd = Main.getInstance().isShowingAds();
		if (activity.findViewById(R.id.ads) == null) return;
		if (showingAd) ApplicationPreferences.putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
		activity.findViewById(R.id.ads_container).setVisibility(showingAd ? View.VISIBLE : View.GONE);
	}
	
	public synchronized static void setAdsVisibility(Activity activity, AdLoadedListener listener) {
		final boolean show = (Main.getInstance().isShowingAds() && isCookiesConsentObtained(activity));
		initialize(activity);
		// A new AdView is created and appended to the container on each call, and it gets the
		// fixed id that the other helpers look up.
		AdView adView = iCurrentAdView = new AdView(activity);
		adView.setId(R.id.ads);
		adView.setAdListener(listener);
		adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
		adView.setAdSize(getAdaptativeAdSize(activity));
		((LinearLayout) activity.findViewById(R.id.ads_container)).addView(adView);
		// When not shown, no request is made and the container is hidden.
		activity.findViewById(R.id.ads_container).setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) adView.loadAd(new AdRequest.Builder().build());
	}
	
	/**
	 * Passing false only hides the container; it neither adds nor destroys an AdView.
	 */
	public static void setAdsVisibility(Activity activity, boolean show, AdLoadedListener listener) {
		if (show) setAdsVisibility(activity, listener);
		else activity.findViewById(R.id.ads_container).setVisibility(View.GONE);
	}

	/**
	 * Exceptions from finding or destroying the view are logged, not rethrown; pauseAds and
	 * resumeAds below handle them the same way.
	 */
	public synchronized static void destroyAds(Activity activity) {
		try {
			AdView view = activity.findViewById(R.id.ads);
			if (view == null) return;
			if (iCurrentAdView == view) iCurrentAdView = null;
			view.destroy();
		} catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public synchronized static void pauseAds(Activity activity) {
		try {
			AdView view = activity.findViewById(R.id.ads);
			if (view == null) return;
			view.pause();
		} catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public synchronized static void resumeAds(Activity activity) {
		try {
			AdView view = activity.findViewById(R.id.ads);
			if (view == null) return;
			view.resume();
		} catch (Exception e) { LogUtilities.show(AdsUtilities.class, e); }
	}
	
	public static boolean isCookiesConsentObtained(Context context) {
		return ApplicationPreferences.getBoolean(COOKIES_CONSENT_OBTAINED_KEY, false);
	}
	
	public static void setCookiesConsentObtained(Context context) {
		ApplicationPreferences.putBoolean(COOKIES_CONSENT_OBTAINED_KEY, true);
	}
	
	/**
	 * Returns true when the policy page was opened, so the caller can hold off until consent is
	 * given. The consent key is passed along to HtmlActivity.
	 */
	public static boolean showCookiesConsentDialogIfNeeded(Activity activity) {
		if (! isCookiesConsentObtained(activity)) {
			HtmlActivity.show(activity, "file:///android_asset/cookies_policy/cookies_policy.html",
				COOKIES_CONSENT_OBTAINED_KEY, R.string.accept_button, R.string.exit_button, true);
			return true;
		} else return false;
	}
	
	/**
	 * Must be the listener handed to setAdsVisibility for the recorded show time and container
	 * visibility to follow a successful load.
	 */
	public static class AdLoadedListener extends AdListener {
		private final Activity iActivity;
		
		public AdLoadedListener(Activity activity) {
			iActivity = activity;
		}
		
		@Override
		public void onAdLoaded() {
			onBannerLoaded(iActivity);
		}
	}
	
	public static void refreshInterstitialAd(AdInterstitial interstitialAd) {
		interstitialAd.load();
	}
	
	/**
	 * Extends InterstitialAd but delegates to iInterstitialAd, the SDK ad delivered by the load
	 * callback. It is null until loaded and is reset to null once shown.
	 */
	public static class AdInterstitial extends InterstitialAd {
		private final Activity iActivity;
		private final boolean iAutoRefresh;
		
		/**
		 * Prevents a second request while one is pending; cleared in onAdLoaded.
		 */
		private boolean iLoading = false;
		private OnInterstitialDismissed iOnInterstitialDismissed = null;
		private InterstitialAd iInterstitialAd = null;
		private FullScreenContentCallback iFullScreenContentCallback = null;
		
		/**
		 * Loading starts at construction, but nothing is requested until cookie consent exists.
		 */
		AdInterstitial(Activity activity, boolean autoRefresh) {
			iActivity = activity;
			iAutoRefresh = autoRefresh;
			load();
		}
		
		@Override
		public String getAdUnitId() {
			return iActivity.getString(R.string.interstitial_ad_unit_id);
		}
		
		public void load() {
			if ((! iLoading) && (isCookiesConsentObtained(iActivity))) {
				iLoading = true;
				InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
			}
		}
		
		public boolean isLoaded() {
			return (iInterstitialAd != null);
		}
		
		@Override
		public void show(Activity activity) {
			// Does nothing while no ad is loaded.
			if (iInterstitialAd != null) iInterstitialAd.show(activity);
		}
		
		public void show() {
			show(iActivity);
		}

		public void setOnListenerDismissedCallback(OnInterstitialDismissed onInterstitialDismissed) {
			iOnInterstitialDismissed = onInterstitialDismissed;
		}
		
		public OnInterstitialDismissed getOnInterstitialDismissed() {
			return iOnInterstitialDismissed;
		}

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			// The caller's callback is kept here rather than set on the SDK ad; the internal
			// callback installed in onAdLoaded forwards events to it.
			iFullScreenContentCallback = callback;
		}

		@Override
		public FullScreenContentCallback getFullScreenContentCallback() {
			return iFullScreenContentCallback;
		}

		/**
		 * These setters apply only to an already loaded ad; calls made before loading are not
		 * replayed later.
		 */
		@Override
		public void setImmersiveMode(boolean immersiveModeEnabled) {
			if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(immersiveModeEnabled);
		}

		@Override
		public ResponseInfo getResponseInfo() {
			if (iInterstitialAd == null) return null;
			else return iInterstitialAd.getResponseInfo();
		}

		@Override
		public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
			if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(onPaidEventListener);
		}

		@Override
		public OnPaidEventListener getOnPaidEventListener() {
			if (iInterstitialAd == null) return null;
			else return iInterstitialAd.getOnPaidEventListener();
		}
		
        private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {
        	@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				iLoading = false;
				iInterstitialAd = interstitialAd;
				// On dismissal, the one-shot OnInterstitialDismissed runs before the caller's
				// full-screen callback.
				iInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
		            public void onAdDismissedFullScreenContent() {
						if (iOnInterstitialDismissed != null) iOnInterstitialDismissed.onAdClosed();
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
		            }

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(adError);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// A shown interstitial cannot be shown again, so it is dropped. With
						// auto-refresh on, the next one starts loading right away.
						iInterstitialAd = null;
						if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
						if (iAutoRefresh) load();
					}
				});
			}
        	
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
			}
        }
        
        /**
         * Callback invoked when the user closes an interstitial, or immediately when
         * showInterstitialAd decides not to show one.
         */
        public interface OnInterstitialDismissed {
        	public void onAdClosed();
        }
	}
	
	public static AdInterstitial loadInterstitialAd(Activity activity, boolean autoRefresh) {
		initialize(activity);
		// Returns null when ads are off; showInterstitialAd treats null as not loaded.
		return (Main.getInstance().isShowingAds() ? new AdInterstitial(activity, autoRefresh) : null);
	}
	
	public static AdInterstitial loadInterstitialAd(Activity activity) {
		return loadInterstitialAd(activity, true);
	}
	
	public static void showInterstitialAd(Context context, AdInterstitial interstitialAd, AdInterstitial.OnInterstitialDismissed listener) {
		boolean showAd = ((interstitialAd != null) && (interstitialAd.isLoaded()) && (Main.getInstance().isShowingAds()));
		if (showAd) {
			final int NUMBER_OF_ATTEMPTS_TO_SHOW_INTERSTITIAL = 3;
			int showAttempts = ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
			ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, showAttempts + 1);
			// The attempt counter is stored before the check, so ads show on attempts 0, 3, 6 and
			// so on. For example, the first call shows and the next two are skipped.
			if ((showAttempts % NUMBER_OF_ATTEMPTS_TO_SHOW_INTERSTITIAL) == 0) {
				ApplicationPreferences.putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
				ApplicationPreferences.putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
				AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitialAd, listener));
			} else showAd = false;
		}
		// Every path that shows nothing calls the listener at once, so callers can always continue
		// from onAdClosed.
		if (! showAd) {
			if (listener != null) listener.onAdClosed();
		}
	}
	
	/**
	 * Sleeps 100 ms on a background thread, then shows the ad in onPostExecute on the UI thread.
	 * The dismissal listener is set just before showing, so it replaces any earlier one.
	 */
	private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {
		private final static long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;
		
		private final AdInterstitial iInterstitial;
		private final AdInterstitial.OnInterstitialDismissed iListener;
		
		ShowInterstitialTask(AdInterstitial interstitialAd, AdInterstitial.OnInterstitialDismissed listener) {
			iInterstitial = interstitialAd;
			iListener = listener;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			iInterstitial.setOnListenerDismissedCallback(iListener);
			iInterstitial.show();
		}
	}
}
