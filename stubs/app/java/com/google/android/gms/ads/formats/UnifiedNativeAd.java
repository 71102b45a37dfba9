// Stand-in for com.google.android.gms.ads.formats.UnifiedNativeAd of Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad. The stand-ins never make one; a test may subclass it.
 */
public abstract class UnifiedNativeAd {

    /**
     * Only five assets exist here; the real class also offers getBody, getImages, getPrice and
     * getStore.
     */
    public abstract String getHeadline();

    public abstract String getCallToAction();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getAdvertiser();

    /** Receives each native ad an AdLoader loads. */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }
}
