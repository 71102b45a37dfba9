// Stand-in for com.bsoft.core.d (obfuscated; no public name), the interstitial-ad helper of the app maker's unpublished ad library.
package com.bsoft.core;

import android.content.Context;

/**
 * Interstitial helper: d.a(context).a(adUnitId).b(flag) builds it, a() loads, b() shows. No ad
 * ever loads, so b() shows nothing.
 */
public class d {
    private final Context context;
    private String adUnitId;
    private boolean flag;

    private d(Context context) {
        this.context = context;
    }

    /** A helper for the context. */
    public static d a(Context context) {
        return new d(context);
    }

    /** Sets the ad unit id. */
    public d a(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /** A flag of the maker's helper (meaning unknown); kept, not used. */
    public d b(boolean flag) {
        this.flag = flag;
        return this;
    }

    /** Loads the interstitial: nothing loads. */
    public void a() {
    }

    /** Shows the interstitial if one loaded: none does. */
    public void b() {
    }
}
