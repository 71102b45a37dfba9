/*
 * Sets up process-wide state at app start: MultiDex is installed when the base context is
 * attached, which happens before onCreate, and onCreate then configures the shared Universal Image
 * Loader singleton that AlbumAdapter loads album art through.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.music.config.BuildConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class MyApplication extends Application {

    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final String PRO_PACKAGE_NAME = "com.zenlavex.hdplayer.ultravideo.musicplayer.pro";

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here rather than in onCreate so classes from secondary dex files can be loaded by
        // everything that runs later.
        MultiDex.install(base);
    }

    private void initApp() {
        initImageLoader();
    }

    public void initImageLoader() {
        DisplayImageOptions DEFAULT_DISPLAY_IMAGE_OPTIONS1;
        // Each image fades in over 200 ms, and no copy is kept in memory or on disk, so each
        // display loads it again from its source.
        DEFAULT_DISPLAY_IMAGE_OPTIONS1 = new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(200)).cacheOnDisk(false).cacheInMemory(false).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this);
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        // LIFO runs the most recently queued request first, so rows just scrolled into view load
        // before rows already scrolled past.
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.defaultDisplayImageOptions(DEFAULT_DISPLAY_IMAGE_OPTIONS1);
        // ImageLoader.getInstance() must be initialized before it can load images.
        ImageLoader.getInstance().init(builder.build());
    }
}
