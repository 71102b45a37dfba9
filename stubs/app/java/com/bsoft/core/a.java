// Stand-in for com.bsoft.core.a (obfuscated; no public name), the banner-ad helper of the app maker's unpublished ad library.
package com.bsoft.core;

import android.app.Activity;
import android.view.View;

/**
 * Banner helper: a(activity, container).a(adUnitId).a() loads a banner into the container. No ad
 * ever loads, so the container stays empty.
 */
public class a {
    private final Activity activity;
    private final View container;
    private String adUnitId;

    private a(Activity activity, View container) {
        this.activity = activity;
        this.container = container;
    }

    /** A banner helper for the container. */
    public static a a(Activity activity, View container) {
        return new a(activity, container);
    }

    /** Sets the ad unit id. */
    public a a(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /** Loads the banner: nothing loads. */
    public void a() {
    }
}
