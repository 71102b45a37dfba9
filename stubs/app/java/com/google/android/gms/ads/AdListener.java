// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads;

/**
 * Ad events; in the stand-in only onAdFailedToLoad is ever called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    /**
     * Only onAdLoaded and this callback exist here; the real AdListener also has onAdOpened,
     * onAdClosed and onAdClicked.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
