package com.ralvavan.dp.template.kiosk.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.smartadserver.android.library.ui.SASAdView;

/**
 * Activity that can show an interstitial ad over its content. The subclass is told how the ad
 * request ends through its response handler, and is told when the ad view is laid over the
 * content, expanded, and hidden again.
 */
public abstract class SmartAdActivity extends Activity {

	/**
	 * @return The handler told how the ad request ends.
	 */
	protected abstract SASAdView.a_2 getAdResponseHandler();

	/**
	 * The ad view is laid over the content, not yet shown.
	 */
	protected abstract void onSmartAdViewDefault();

	/**
	 * The ad shows over the whole screen.
	 */
	protected abstract void onSmartAdViewExapanded();

	/**
	 * The ad is closed.
	 */
	protected abstract void onSmartAdViewHidden();

	/**
	 * Asks for an interstitial ad; once loaded it covers the screen until it is tapped.
	 */
	protected void loadInterstitialAd() {
		// The subclass's handler is fetched once, before the request, and is told the outcome only
		// after the view callbacks have run.
		final SASAdView.a_2 responseHandler = getAdResponseHandler();
		final SASAdView adView = new SASAdView(this);
		adView.loadAd(new SASAdView.a_2() {
			@Override
			public void a(com.smartadserver.android.library.d.a_2 adElement) {
				// The view is added only once an ad has loaded, and it covers the whole content.
				addContentView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				onSmartAdViewDefault();
				// A tap sets the view to GONE, but it stays attached to the content.
				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						adView.setVisibility(View.GONE);
						onSmartAdViewHidden();
					}
				});
				// The order is default, then expanded, and only then does the response handler
				// hear of the loaded ad.
				onSmartAdViewExapanded();
				responseHandler.a(adElement);
			}

			@Override
			public void a(Exception exception) {
				// On failure no view is added and no view callback runs; only the handler is told.
				responseHandler.a(exception);
			}
		});
	}
}
