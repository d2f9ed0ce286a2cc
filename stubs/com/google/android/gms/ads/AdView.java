// Stand-in for the ads SDK, which is not available here: a banner view that shows a grey "Ad"
// placeholder of the ad size and reports it loaded to its listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener iAdListener = null;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.DKGRAY);
	}

	public void setAdListener(AdListener listener) {
		iAdListener = listener;
	}

	public void setAdUnitId(String adUnitId) {
		// There is no ad server to send the id to.
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setWidth((int) (adSize.iWidth * density));
		setHeight((int) (adSize.iHeight * density));
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (iAdListener != null) iAdListener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		// A destroyed banner reports nothing more.
		iAdListener = null;
	}

	public void pause() {
	}

	public void resume() {
	}
}
