/*
 * Shows the launch screen, applies the saved language, loads ads, asks for storage permissions and
 * checks the saved play queue before it opens MainActivity. Each of these steps finishes
 * asynchronously and then calls proceedToMain. proceedToMain goes on only when the timeout flag,
 * the interstitial flag and the native-ad count all allow it. The timeout flag is set only by
 * LoadTask, 200 ms after its background queue check, and LoadTask starts only once both
 * permissions are granted. So MainActivity is never opened from here without them. When ads cannot
 * be loaded, both ad conditions are met from the start.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bsoft.core.NativeAdManager;
import com.bsoft.core.h;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    /**
     * The number of native ads asked for in one load and the count proceedToMain waits for.
     * Setting adsLoaded to this value marks the ad condition as met without further loads.
     */
    public static final int REQUIRED_AD_LOADS = 3;
    private static final int PERMISSION_REQUEST_CODE = 1111;

    private InterstitialAd interstitialAd;

    /**
     * Kept up to date by onStart and onStop so the interstitial is shown only while the splash is
     * on screen.
     */
    private boolean isVisible = true;
    private boolean timeoutPassed = false;
    private boolean interstitialReady = false;
    private int adsLoaded = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SharedPreferences sharedPre = PreferenceHelper.getPreferences(this);
        // Falls back to the device language when no choice is saved. The chosen locale replaces
        // the process default and is applied to this activity's resources.
        String language = sharedPre.getString("pref_language", Locale.getDefault().getLanguage());
        Locale locale = new Locale(language.toLowerCase());
        Locale.setDefault(locale);
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());

        if (Utils.canLoadAds(this)) {
            // On the first launch no interstitial is loaded, so interstitialReady is set at once
            // and interstitialAd stays null. Native ads are still loaded.
            boolean isFirstLaunch = sharedPre.getBoolean("pref_first_launch", true);
            if(isFirstLaunch) {
                sharedPre.edit().putBoolean("pref_first_launch", false).apply();
                interstitialReady = true;
                loadNativeAd();
            } else {
                loadInterstitialAd();
            }
        } else {
            // Both ad conditions are met up front, leaving only the timeout to wait for.
            interstitialReady = true;
            adsLoaded = REQUIRED_AD_LOADS;
        }

        requestPermissions();
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // A successful load and a failed load both mark the interstitial ready, so a failure never
        // blocks the launch. Later, only isLoaded decides whether the ad is shown.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialReady = true;
                proceedToMain();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                interstitialReady = true;
                proceedToMain();
            }
        });
        loadNativeAd();
    }

    private void loadNativeAd() {
        new AdLoader.Builder(this, getString(R.string.native_ad_id))
                .forUnifiedNativeAd(this::onNativeAdLoaded)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Any failure counts as if all ads had arrived. For example, two ads load
                        // (adsLoaded is 2), then a failure sets it to 3 and the condition is met.
                        adsLoaded = REQUIRED_AD_LOADS;
                        proceedToMain();
                    }
                })
                .build()
                .loadAds(new AdRequest.Builder().build(), REQUIRED_AD_LOADS);
    }

    private void onNativeAdLoaded(UnifiedNativeAd nativeAd) {
        // Each ad is kept in the NativeAdManager singleton, which MainActivity releases in
        // onDestroy.
        NativeAdManager.getInstance().addNativeAd(nativeAd);
        adsLoaded++;
        proceedToMain();
    }

    private void requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // validate current queue in background
                            new LoadTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } else {
                            // Denied permissions go to h.a with the request code and a listener.
                            // The listener closes the dialog and finishes the splash. A result
                            // returned with that code re-runs the check in onActivityResult.
                            h.a(SplashActivity.this, PERMISSION_REQUEST_CODE,
                                    (dialog, which) -> onPermissionDenied(dialog, which));
                        }
                    }

                    private void onPermissionDenied(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Lets Dexter go straight on to the system prompt without showing a
                        // rationale of its own.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with the code passed to h.a start a new permission check; all other results
        // are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE)
            requestPermissions();
    }

    private void markTimeout() {
        timeoutPassed = true;
        proceedToMain();
    }

    /**
     * Called from several callbacks in any order, and does nothing until every condition holds.
     * Once it has gone on, the splash is finishing and later callbacks do nothing.
     */
    private void proceedToMain() {
        // isFinishing prevents a second launch when a callback arrives after finish has been
        // called.
        if (!isFinishing() && timeoutPassed && interstitialReady && adsLoaded >= REQUIRED_AD_LOADS) {
            Intent intent = new Intent(this, MainActivity.class);
            // check if app is triggered from Notify controller
            if (getIntent() != null && MainActivity.expandedPanelAction.equals(getIntent().getAction()))
                intent.setAction(MainActivity.expandedPanelAction);
            startActivity(intent);
            // The interstitial is shown only if it loaded and the splash is still visible;
            // otherwise the app moves on without it. finish runs in both cases.
            if (isVisible && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
            finish();
        }
    }

    /**
     * Background tasks that validate cached queue from previous sessions
     */
    private static class LoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak so that the running task does not keep a closed splash alive.
         */
        private WeakReference<SplashActivity> activityRef;

        LoadTask(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // drop the current item if its file no longer exists
            if (!PlayerState.queue.isEmpty()) {
                // Expects currentPosition to be valid whenever the queue is non-empty.
                File file = new File(PlayerState.queue.get(PlayerState.currentPosition).getPath());
                // Example: the queue is [a, b, c] with currentPosition 1, and b's file is gone. b
                // is removed, playback stops, the position resets to 0 (now a), and the result of
                // restoreLastQueue is returned.
                if (!file.exists()) {
                    PlayerState.queue.remove(PlayerState.currentPosition);
                    PlaybackController.stop(activityRef.get());
                    if (!PlayerState.queue.isEmpty()) {
                        PlayerState.currentPosition = 0;
                        return MediaLibrary.restoreLastQueue(activityRef.get());
                    } else PlayerState.currentPosition = -1;
                }
            }
            // Reached when the current file exists or the queue ended up empty. A non-empty queue
            // returns false without a restore; an empty queue returns whatever restoreLastQueue
            // reports.
            return PlayerState.queue.isEmpty()
                    && MediaLibrary.restoreLastQueue(activityRef.get());
        }

        /**
         * Runs on the main thread, so the Handler created here posts notifyTimeout back to the
         * main looper.
         */
        @Override
        protected void onPostExecute(Boolean isLoadedQueue) {
            // The service is started here only when a queue was restored. The timeout is scheduled
            // in either case, so the splash is not left waiting on the queue check.
            if (activityRef.get() != null && isLoadedQueue) {
                Intent intent = new Intent(activityRef.get(), PlaybackService.class);
                intent.setAction("action_init_player");
                activityRef.get().startService(intent);// force start service before activity binding
            }

            // delay 0.2 seconds
            new Handler().postDelayed(() -> notifyTimeout(), 200);
        }

        /**
         * Skips the timeout when the splash has already been collected.
         */
        private void notifyTimeout() {
            if(activityRef.get() != null) {
                activityRef.get().markTimeout();
            }
        }
    }
}
