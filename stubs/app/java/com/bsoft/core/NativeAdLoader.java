// Stand-in for com.bsoft.core.NativeAdLoader of the app maker's unpublished ad library.
package com.bsoft.core;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Loads one native ad into a container. No ad ever loads: load() reports a failure to the
 * listener and the container stays empty.
 */
public class NativeAdLoader {
    private final Context context;
    private final FrameLayout container;
    private final int layout;
    private final String adUnitId;
    private AdListener listener;

    private NativeAdLoader(Builder builder) {
        context = builder.context;
        container = builder.container;
        layout = builder.layout;
        adUnitId = builder.adUnitId;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener != null) listener.onAdFailed(0);
    }

    /** Result of load(). */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed(int error);
    }

    public static class Builder {
        private final Context context;
        private FrameLayout container;
        private int layout;
        private String adUnitId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContainer(FrameLayout container) {
            this.container = container;
            return this;
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader(this);
        }
    }
}
