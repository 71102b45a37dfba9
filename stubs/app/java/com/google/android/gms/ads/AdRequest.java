// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads), which is not served here.
package com.google.android.gms.ads;

/**
 * A request for ads; carries nothing in the stand-in.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Has no setters here; the real Builder also takes keywords, a content URL and extras.
     */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
