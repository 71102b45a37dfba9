// Stand-in for com.google.android.gms.ads.AdLoader of Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * A native-ad loader that never loads: loadAds reports one failure to the AdListener, on the main
 * thread, and no ad reaches the OnUnifiedNativeAdLoadedListener.
 */
public class AdLoader {
    /** AdRequest.ERROR_CODE_NO_FILL of the real SDK. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * adRequest and maxNumberOfAds are ignored here; the real loadAds requests up to
     * maxNumberOfAds native ads.
     */
    public void loadAds(AdRequest adRequest, int maxNumberOfAds) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            // The context, ad unit id and native-ad listener are dropped here; the real build
            // keeps them for loading.
            return new AdLoader(adListener);
        }
    }
}
