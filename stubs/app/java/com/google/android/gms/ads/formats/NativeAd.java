// Stand-in for com.google.android.gms.ads.formats.NativeAd of Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * Base of the native ad formats; only its Image type is used.
 */
public abstract class NativeAd {

    /** An image asset of a native ad. */
    public abstract static class Image {

        /**
         * The real Image also has getUri and getScale; only getDrawable exists here.
         */
        public abstract Drawable getDrawable();
    }
}
