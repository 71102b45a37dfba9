// Stand-in for com.bsoft.core.NativeAdManager (obfuscated `o` in the splash) of the app maker's unpublished ad library.
package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the native ads the splash loaded, for the list adapters' ad rows. No ad loads with the
 * stand-ins, so the list stays empty unless a test adds one.
 */
public class NativeAdManager {
    private static NativeAdManager instance;

    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    private NativeAdManager() {
    }

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) instance = new NativeAdManager();
        return instance;
    }

    /** The live list of loaded ads (empty when none loaded). */
    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    public void addNativeAd(UnifiedNativeAd nativeAd) {
        nativeAds.add(nativeAd);
    }

    /** Drops every kept ad. */
    public void release() {
        nativeAds.clear();
    }
}
