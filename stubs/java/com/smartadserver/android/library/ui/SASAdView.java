// Stand-in for the ad view of the Smart AdServer SDK (com.smartadserver.android.library.ui.SASAdView): it loads no ad and answers each request with a failure.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

/**
 * The view an interstitial ad shows in.
 */
public class SASAdView extends View {

    /**
     * Told how a request for an ad ends (its shrunk name for the ad response handler).
     */
    public interface a_2 {

        /**
         * The ad is loaded.
         */
        void a(com.smartadserver.android.library.d.a_2 adElement);

        /**
         * No ad could be loaded.
         */
        void a(Exception exception);
    }

    public SASAdView(Context context) {
        super(context);
    }

    /**
     * Asks for an ad: none is served here, so the handler is told the failure.
     */
    public void loadAd(a_2 handler) {
        handler.a(new Exception("No ad is served"));
    }
}
