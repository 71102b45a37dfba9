/*
 * Runs the main screen: a drawer, a content area that holds either the music tabs or the video
 * tabs, and a sliding-up player panel driven by a single PlayerFragment. onCreate builds the views
 * in a fixed order and then publishes a static MessageHandler. Other components post numbered
 * messages to that handler. Each message is passed to the panel fragment and to whichever fragment
 * now fills the content area, chosen by instanceof checks. Between onStart and onStop the activity
 * is bound to PlaybackService and hands the service to callers. Saved shuffle and repeat modes are
 * copied into static PlayerState fields at startup.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bsoft.core.NativeAdManager;
import com.bsoft.core.g;
import com.bsoft.core.h;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.DetailFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.MainTabsFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.PlayerFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.PlaylistDetailFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.SettingsFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.VideoTabsFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.VideoListFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive and
     * must be null-checked before posting. It is static so that a sender needs no reference to the
     * activity.
     */
    public static MessageHandler handler;
    /**
     * True from onCreate until onDestroy runs.
     */
    public static boolean isRunning;
    /**
     * Intent action that selects the music view and opens the player panel expanded.
     * SplashActivity forwards it when it is present on its own launch intent.
     */
    public static final String expandedPanelAction = "action_expanded_panel";

    /**
     * Service control
     */
    private boolean isServiceBound = false;
    /**
     * Null until onServiceConnected runs after a successful bind. getCurrentPosition and
     * getPlaybackService read it directly.
     */
    private PlaybackService playbackService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast holds only if PlaybackService returns its PlaybackBinder from the bind; any
            // other binder type throws here.
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) iBinder;
            playbackService = binder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays (the service reconnects when it restarts); onStop releases it.
        }
    };

    private DrawerLayout drawerLayout;
    private SharedPreferences preferences;

    /**
     * Components of Sliding up panel
     */
    private PlayerFragment dragFragment;
    private SlidingUpPanelLayout slidingPanel;

    private g nativeAd;
    private com.bsoft.core.d interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Built with finish as a callback. onBackPressed checks this object before it shows the
        // interstitial.
        nativeAd = new g.a(this, getString(R.string.native_ad_id), this::finish).a(false).b(false).a();
        preferences = PreferenceHelper.getPreferences(this);
        // Creates dragFragment and the content fragment, which every MessageHandler case forwards
        // to, so this runs before handler is assigned.
        initContentFragment();
        handler = new MessageHandler(this);
        isRunning = true;
        initInterstitialAd();
        com.bsoft.core.a.a(this, findViewById(R.id.fl_banner_ad))
                .a(getString(R.string.banner_ad_id))
                .a();
        // Counts one launch on each onCreate; see checkProVersion.
        checkProVersion();
    }

    private void initInterstitialAd() {
        interstitialAd = com.bsoft.core.d.a(this)
                .a(getResources().getString(R.string.full_ad_id))
                .b(false);
        interstitialAd.a();
    }

    /**
     * Setup content views
     */
    private void initContentFragment() {
        // The order matters: slidingPanel must already be found before showMusicFragment or
        // showVideoFragment sets its height and shadow.
        setupDrawer();
        loadPreferences();
        setupSlidingPanel();
        // The music view is chosen when the saved playing type is 1 or the launch carries
        // expandedPanelAction. Any other type, including the default 0, gives the video view.
        if (preferences.getInt("pref_playing_type", 0) == 1 ||
                (getIntent() != null && expandedPanelAction.equals(getIntent().getAction())))
            showMusicFragment();
        else showVideoFragment();
    }

    private void showMusicFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, MainTabsFragment.newInstance()).commit();
        // In music mode the collapsed panel is as tall as the playback controls and casts a
        // shadow. Video mode sets both to 0, which hides the panel.
        slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.playback_control_height));
        slidingPanel.setShadowHeight(getResources().getDimensionPixelSize(R.dimen._3sdp));
        findViewById(R.id.fake_playback_control).setVisibility(View.VISIBLE);
        // The settings entry appears only in music mode. While it is GONE in video mode it cannot
        // be clicked, so the settings case in onClick can only be reached from music mode.
        findViewById(R.id.nav_setting).setVisibility(View.VISIBLE);
    }

    private void showVideoFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, VideoTabsFragment.newInstance()).commit();
        slidingPanel.setPanelHeight(0);
        slidingPanel.setShadowHeight(0);
        findViewById(R.id.fake_playback_control).setVisibility(View.GONE);
        findViewById(R.id.nav_setting).setVisibility(View.GONE);
    }

    /**
     * Bind the playback service
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, PlaybackService.class);
        isServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The service is also started, so it keeps running after onStop unbinds; a started service
        // lives until it is stopped.
        startService(intent);
    }

    /**
     * Unbind the playback service
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Unbinding a connection that is not bound throws, so this is guarded by the flag, set as
        // soon as bindService succeeds, before the connection completes.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Load saved shared preferences
     */
    private void loadPreferences() {
        // Each mode is false when its key has never been written.
        PlayerState.shuffle = preferences.getBoolean("pref_shuffle", false);
        PlayerState.isRepeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlayerState.isRepeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    /**
     * Notify the playback service when resuming with a current media file
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Message 9 is sent only when all three hold: a song is selected, it is marked playing,
        // and the service reports that it is running. Otherwise nothing is sent.
        if (PlayerState.currentSongId != -1 && PlayerState.isPlaying && PlaybackService.isRunning)
            PlaybackService.handler.sendEmptyMessage(9);
    }

    private void checkProVersion() {
        // When that package is installed the method returns before the counter, so the count stops
        // changing.
        if (Utils.isPackageInstalled("com.zenlavex.hdplayer.ultravideo.musicplayer.pro", getPackageManager()))
            return;
        SharedPreferences pre = PreferenceHelper.getPreferences(this);
        // The count starts at 1 and is incremented after each check. The first run reads 1 and
        // stores 2. The fifth run reads 5, which is divisible by 5, so h.a is called, and 6 is
        // stored. The call repeats on the tenth, fifteenth and later runs.
        int count = pre.getInt("pref_buy_pro_version", 1);
        if (count % 5 == 0)
            h.a(this, "com.zenlavex.hdplayer.ultravideo.musicplayer.pro", 3);
        pre.edit().putInt("pref_buy_pro_version", count + 1).apply();
    }

    /**
     * Setup drawer click events
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle only forwards open and close events to the base class. It is registered as a
        // drawer listener but is not tied to a toolbar here.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // All eight drawer entries share this activity as their click listener, and onClick tells
        // them apart by view id.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_video).setOnClickListener(this);
        findViewById(R.id.nav_music).setOnClickListener(this);
        findViewById(R.id.nav_pro).setOnClickListener(this);
    }

    /**
     * Reset static state before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // With the static fields reset, other components can see that no activity is taking
        // messages. The handler already holds the activity only weakly.
        isRunning = false;
        handler = null;
        // Calls release on the NativeAdManager singleton, which SplashActivity fills with loaded
        // native ads.
        NativeAdManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * lockMode is one of DrawerLayout's LOCK_MODE constants. The panel listener overwrites the
     * lock mode on every panel state change.
     */
    public void setDrawerLock(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Close the drawer, collapse the panel or go back when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Back is handled in this order: the open drawer, then the expanded panel, then a search
        // field in the video list or tabs, then the back stack, and finally the ad check.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // The ad appears only when the current millisecond count is a multiple of 5. For
            // example, 1000 shows it and 1001 does not.
            if (System.currentTimeMillis() % 5 == 0) showAd();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
            // When collapseSearch returns true, the press was used to close the search and nothing
            // else happens. When it returns false, handling falls through to the next check.
            if (fragment instanceof VideoListFragment && ((VideoListFragment) fragment).collapseSearch()) {

            } else if (fragment instanceof VideoTabsFragment && ((VideoTabsFragment) fragment).collapseSearch()) {

            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                getSupportFragmentManager().popBackStack();
            else {
                // This method never calls super.onBackPressed, so it does not close the activity
                // itself. The only reference to finish is the callback given to nativeAd in
                // onCreate.
                if (nativeAd.a()) showAd();
            }
        }
    }

    /**
     * Get reference to control the state of panel layout
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    /**
     * Collapse the Sliding up panel
     */
    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Setup components and events for Sliding Panel
     */
    private void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        // The panel starts expanded only if the launch carries expandedPanelAction and the queue
        // has a current item (non-empty and currentPosition not -1); otherwise a default player
        // fragment is used.
        if (getIntent() == null || !expandedPanelAction.equals(getIntent().getAction()))
            dragFragment = PlayerFragment.newInstance();
        else if (PlayerState.queue.isEmpty() || PlayerState.currentPosition == -1)
            dragFragment = PlayerFragment.newInstance();
        else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            dragFragment = PlayerFragment.newInstance(true);
        }

        // replace is used, not add, so dragView holds only this player fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, dragFragment).commit();

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Forwards each offset, which the panel library reports as 0 when collapsed and 1
                // when fully expanded.
                dragFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel,
                                          SlidingUpPanelLayout.PanelState previousState,
                                          SlidingUpPanelLayout.PanelState newState) {
                // While the player is expanded the drawer is locked closed, so a swipe cannot open
                // it over the player. Any other state unlocks it, overriding an earlier
                // setDrawerLock call.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                dragFragment.setPanelState(newState);
            }
        });
    }

    /**
     * Get current playback position
     */
    public int getCurrentPosition() {
        // Requires a connected service, because playbackService is null before onServiceConnected.
        return playbackService.getCurrentPosition();
    }

    /**
     * Get play back service
     */
    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    /**
     * Event click for buttons on drawer
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_video:
                // When the video tabs are already shown there is no transaction and no ad.
                if (getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof VideoTabsFragment)
                    break;
                showVideoFragment();
                showAd();
                break;
            case R.id.nav_music:
                // When the music tabs are already shown there is no transaction and no ad.
                if (getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainTabsFragment)
                    break;
                showMusicFragment();
                showAd();
                break;
            case R.id.nav_setting:
                // Only settings is added to the back stack, so back returns from it through the
                // pop branch of onBackPressed. Switching between music and video replaces the
                // content without history.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, SettingsFragment.newInstance()).addToBackStack(null).commit();
                showAd();
                break;
            case R.id.nav_rate:
                Utils.openStorePage(this, getPackageName());
                break;
            case R.id.nav_feedback:
                Utils.sendFeedback(this, getString(R.string.app_name), "feedback@player.example");
                break;
            case R.id.nav_info:
                try {
                    // Reads this app's own version name. If NameNotFoundException is thrown, the
                    // trace is printed and no dialog is shown.
                    String versionName = getString(R.string.msg_about) + ": " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    DialogUtils.showMessageDialog(this, getString(R.string.menu_about), versionName, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_our_apps:
                h.a(getSupportFragmentManager());
                break;
            case R.id.nav_pro:
                Utils.openStorePage(this, "com.zenlavex.hdplayer.ultravideo.musicplayer.pro");
                break;
        }
        // Runs after every case, including ids that are not listed, so any click on a drawer entry
        // closes the drawer.
        drawerLayout.closeDrawers();
    }

    public void showAd() {
        // Does nothing until initInterstitialAd has assigned the field during onCreate.
        if (interstitialAd != null) interstitialAd.b();
    }

    /**
     * Refresh music fragment if show (if it's hide, do nothing)
     */
    private void updateMusicFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // Only the music tabs react; any other content fragment ignores this message.
        if (fragment instanceof MainTabsFragment)
            ((MainTabsFragment) fragment).refreshHistory();
    }

    private void updateProgress(long[] progress) {
        // progress is the long[] carried by message 14, passed through unchanged.
        dragFragment.updateProgress(progress);
    }

    /**
     * Refresh the song info of the player panel
     */
    public void onPlaybackUpdate() {
        dragFragment.notifySongChanged();
    }

    /**
     * Update a changed song in the player panel and in the visible list
     */
    public void updateSong(MediaFile song, boolean removed) {
        // The same song and removed flag go to whichever of the two list fragments is visible. The
        // video fragments are not told.
        dragFragment.notifySongChanged();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof DetailFragment)
            ((DetailFragment) fragment).updateSongItem(song, removed);
        else if (fragment instanceof MainTabsFragment)
            ((MainTabsFragment) fragment).updateSongInTab(song, removed);
    }

    /**
     * Handle message when play new media
     */
    private void onPlaybackChanged() {
        // The panel refreshes fully. Then the music tabs scroll to their current tab, or a detail
        // list reloads its songs.
        dragFragment.refreshAll();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainTabsFragment)
            ((MainTabsFragment) fragment).scrollCurrentTab();
        else if (fragment instanceof DetailFragment)
            ((DetailFragment) fragment).refreshSongs();
    }

    /**
     * Handle status message from Playback service
     */
    private void handlePlaybackMessage(Message msg) {
        dragFragment.notifyPlaybackChanged();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainTabsFragment) {
            // A MediaFile in obj is removed from the tabs, and a null obj refreshes the current
            // tab. DetailFragment receives the whole message.
            if (msg.obj != null)
                ((MainTabsFragment) fragment).removeSong((MediaFile) msg.obj);
            else ((MainTabsFragment) fragment).refreshCurrentTab();
        } else if (fragment instanceof DetailFragment)
            ((DetailFragment) fragment).onSongMessage(msg);
    }

    /**
     * Refresh favorites in the music tabs
     */
    public void onFavoritesChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainTabsFragment)
            ((MainTabsFragment) fragment).refreshFavorites();
    }

    /**
     * Refresh playlists in the visible fragment
     */
    public void onPlaylistsChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainTabsFragment)
            ((MainTabsFragment) fragment).refreshPlaylists();
        else if (fragment instanceof PlaylistDetailFragment)
            ((PlaylistDetailFragment) fragment).reloadSongs();
    }

    /**
     * Created in onCreate on the main thread, so the no-argument Handler constructor ties it to
     * the main looper and handleMessage runs on the UI thread, where fragment views may be
     * touched. The activity is held weakly so a pending message does not keep a destroyed activity
     * alive. For that reason every case checks get() before using it.
     */
    public static class MessageHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than 11 to 15 are ignored.
            switch (msg.what) {
                // Update views on playback status messages
                case 11:
                    if (activityRef.get() != null)
                        activityRef.get().handlePlaybackMessage(msg);
                    break;

                // Update views when current media file changes
                case 12:
                case 13:
                    if (activityRef.get() != null)
                        activityRef.get().onPlaybackChanged();
                    break;

                // The payload must be a long[]; any other obj type fails the cast.
                case 14:
                    if (activityRef.get() != null)
                        activityRef.get().updateProgress((long[]) msg.obj);
                    break;

                // Update Music tab in Main activity
                case 15:
                    if (activityRef.get() != null)
                        activityRef.get().updateMusicFragment();
                    break;
            }
        }
    }
}
