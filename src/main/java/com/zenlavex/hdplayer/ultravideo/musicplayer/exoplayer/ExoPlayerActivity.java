/*
 * Builds an ExoPlayer for one local video file, starts it at the requested position with the saved
 * speed and pitch, and applies later changes from the speed, pitch and timer dialogs through the
 * listener interfaces it implements. A video sleep timer kept in shared preferences becomes a
 * delayed Runnable on the main looper that clears the timer and closes the screen; scheduleTimer
 * runs at creation and whenever the timer dialog reports a change. The lifecycle order matters:
 * onPause records the resume point, onStop pauses, and onDestroy cancels the timer and releases
 * the player.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.exoplayer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.PitchSpeedDialog;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.PlaybackSpeedDialogFragment;
import com.zenlavex.hdplayer.ultravideo.musicplayer.fragment.VideoTimerDialog;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PitchSpeedHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.SpeedPreferences;

import java.io.File;

/**
 * Plays the video file of extra "video_path" (title: "video_name"), from "last_video_time" ms when
 * given. Speed, pitch and timer dialogs act on the player; leaving it saves the play-last entry.
 */
public class ExoPlayerActivity extends AppCompatActivity implements VideoTimerDialog.OnTimerChangedListener,
        PitchSpeedDialog.OnPitchSpeedChangedListener, PlaybackSpeedDialogFragment.OnSpeedChangedListener {

    /**
     * Created in onCreate and released in onDestroy; every callback in between relies on it being
     * set.
     */
    private ExoPlayer player;
    private String videoPath;
    private String videoName;

    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * One fixed instance, so removeCallbacks cancels exactly what postDelayed queued.
     */
    private final Runnable timerRunnable = this::onTimerFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);

        videoPath = getIntent().getStringExtra("video_path");
        videoName = getIntent().getStringExtra("video_name");
        // 0 when the extra is missing, meaning start from the beginning.
        long startPosition = getIntent().getLongExtra("last_video_time", 0);

        TextView titleView = findViewById(R.id.text_video_name);
        titleView.setText(videoName);

        player = new ExoPlayer.Builder(this).build();
        StyledPlayerView playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // Speed and pitch come from two separate preference stores, SpeedPreferences and
        // PitchSpeedHelper.
        player.setPlaybackParameters(new PlaybackParameters(SpeedPreferences.getSpeed(this), PitchSpeedHelper.getPitch(this)));
        // videoPath must be present; new File(null) throws before playback is set up.
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(videoPath))));
        player.prepare();
        // A zero or negative stored time leaves playback at the start.
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        player.play();

        findViewById(R.id.btn_speed).setOnClickListener(v ->
                PlaybackSpeedDialogFragment.newInstance().show(getSupportFragmentManager(), "speed"));
        findViewById(R.id.btn_pitch).setOnClickListener(v ->
                PitchSpeedDialog.newInstance().show(getSupportFragmentManager(), "pitch"));
        findViewById(R.id.btn_timer).setOnClickListener(v ->
                new VideoTimerDialog().show(getSupportFragmentManager(), "timer"));

        // Picks up a timer that was set before this screen opened.
        scheduleTimer();
    }

    @Override
    public void onSpeedChanged(float speed) {
        // Only the speed changes; the current pitch is carried over from the player.
        player.setPlaybackParameters(new PlaybackParameters(speed, player.getPlaybackParameters().pitch));
    }

    @Override
    public void onPitchSpeedChanged(float pitch) {
        // The mirror of onSpeedChanged: pitch changes, the current speed is kept.
        player.setPlaybackParameters(new PlaybackParameters(player.getPlaybackParameters().speed, pitch));
    }

    @Override
    public void onTimerChanged() {
        scheduleTimer();
    }

    /**
     * Posts the close for the minutes left of the timer VideoTimerDialog saved ("pref_enable_video_timer",
     * "pref_video_time_countdown" minutes from "pref_video_start_timer" ms); a timer that ran out
     * while no player was open is switched off.
     */
    private void scheduleTimer() {
        // Cancels any earlier post first, so a changed or cancelled timer never leaves a second
        // close pending.
        timerHandler.removeCallbacks(timerRunnable);
        SharedPreferences prefs = PreferenceHelper.getPreferences(this);
        long startTime = prefs.getLong("pref_video_start_timer", 0);
        // A disabled flag or a missing start time means there is no timer, and nothing is posted.
        if (!prefs.getBoolean("pref_enable_video_timer", false) || startTime <= 0) {
            return;
        }
        // Example: 30 minutes started 10 minutes ago gives 1,800,000 - 600,000 = 1,200,000 ms
        // left; the L suffix keeps the product in long arithmetic.
        long remaining = prefs.getInt("pref_video_time_countdown", 0) * 60000L - (System.currentTimeMillis() - startTime);
        if (remaining > 0) {
            timerHandler.postDelayed(timerRunnable, remaining);
        } else {
            // Already expired, e.g. 30 minutes started 45 minutes ago gives -900,000, so the timer
            // is switched off instead of posted.
            clearTimer(prefs);
        }
    }

    private void onTimerFinished() {
        // Cleared before closing so the timer fires once and a later screen finds it off.
        clearTimer(PreferenceHelper.getPreferences(this));
        finish();
    }

    private static void clearTimer(SharedPreferences prefs) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a scheduleTimer right after already sees the timer off.
        prefs.edit().putBoolean("pref_enable_video_timer", false)
                .putLong("pref_video_start_timer", 0)
                .putInt("pref_video_time_countdown", 0)
                .apply();
    }

    /**
     * Saved here rather than in onStop, so the video screen resuming under this activity already
     * sees the entry. The title is stored without its extension, as the rename code does.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Example: "holiday.mp4" gives dot 7 and the title "holiday"; a name with no dot, or whose
        // only dot is first like ".mp4", is stored whole.
        int dot = videoName == null ? -1 : videoName.lastIndexOf('.');
        // Path, title, the player's position in ms and the play_last_video flag are written
        // together in one apply.
        PreferenceHelper.getPreferences(this).edit()
                .putString("last_video_path", videoPath)
                .putString("last_video_title", dot > 0 ? videoName.substring(0, dot) : videoName)
                .putLong("last_video_time", player.getCurrentPosition())
                .putBoolean("play_last_video", true)
                .apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses rather than releases, so returning to the screen keeps the prepared player and
        // its position.
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // Removed before release so a pending close cannot run after the activity is destroyed.
        timerHandler.removeCallbacks(timerRunnable);
        player.release();
        super.onDestroy();
    }
}
