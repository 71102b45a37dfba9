/*
 * Drives the music player end to end through text commands passed to run, which returns the
 * resulting screen as text. Each test checks both that text and the static fields of PlayerState
 * and PlaybackService. Every test first plays a song from the all-songs tab through play. To reach
 * the expanded player's buttons, it then taps the collapsed bar ll_playback_control. The seek
 * check takes the test songs to be 8 seconds long.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

/** The music player, tried through the start's commands as a user would. */
public class PlaybackTest extends AppTestBase {

    /** Opens the music screen and taps a song of the all-songs tab. */
    private String play(String title) {
        return run("tap #1", "tap nav_music", "tap " + title);
    }

    /**
     * Reads the name from the shared queue at the shared position, so it reflects the service's
     * state rather than anything a view shows.
     */
    private String playing() {
        return PlayerState.queue.get(PlayerState.currentPosition).getName();
    }

    private String text(String id) {
        return ((TextView) app.find(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceHelper.getPreferences(app.app);
    }

    @Test
    public void tappedSongPlaysAndTheBarShowsIt() {
        String screen = play("Song 2");
        assertTrue(screen, screen.contains("[ll_playback_control] Song 2 | Artist One"));
        assertTrue(PlayerState.isPlaying);
        // Tapping one song queues the whole tab, which holds all five test songs.
        assertEquals(5, PlayerState.queue.size());
        // This is the first song played, so the history holds exactly one entry: the id followed
        // by a comma.
        assertEquals(PlayerState.currentSongId + ",", prefs().getString("pref_list_history", ""));
        run("tap ll_playback_control");
        // The elapsed-time label is read before and after a three-second wait; a change shows that
        // progress updates keep running while the expanded player is shown.
        String before = text("text_current_duration");
        run("wait 3");
        assertNotEquals(before, text("text_current_duration"));
    }

    @Test
    public void playerButtonsActOnWhatPlays() {
        play("Song 2");
        run("tap ll_playback_control", "wait 1", "tap btn_play_pause");
        assertFalse(PlayerState.isPlaying);
        // While paused, the position must stay exactly where it was across two seconds; after a
        // second of play it must have moved past that value.
        int held = PlaybackService.getCurrentPosition();
        run("wait 2");
        assertEquals(held, PlaybackService.getCurrentPosition());
        run("tap btn_play_pause", "wait 1");
        assertTrue(PlayerState.isPlaying);
        assertTrue(PlaybackService.getCurrentPosition() > held);

        // Next and previous move one step through the queue, which shows as the title in the
        // expanded panel dragView.
        assertTrue(run("tap btn_next_song").contains("[dragView] Song 3"));
        assertTrue(run("tap btn_pre_song").contains("[dragView] Song 2"));

        // a touch at the middle of the seek bar seeks to about half of the 8 s song
        SeekBar bar = (SeekBar) app.find("seek_bar_duration");
        // A down and an up at the same point make a tap. x is half the bar's width, so the seek
        // target is about 4000 ms of the 8000. The 3800 to 4800 window leaves room for rounding
        // and for play during the following command.
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The screen command lets the seek be handled before the position is read.
        run("screen");
        int position = PlaybackService.getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 3800 && position <= 4800);

        run("tap btn_shuffle");
        assertTrue(PlayerState.shuffle);
        // With shuffle on, next takes the head of shuffleOrder, so the position it lands on must
        // equal that first entry.
        int first = PlayerState.shuffleOrder.get(0);
        run("tap btn_next_song");
        assertEquals(first, PlayerState.currentPosition);
        run("tap btn_shuffle");
        assertTrue(PlayerState.shuffleOrder.isEmpty());

        // off, all, one: with repeat one the song starts again at its end
        run("tap btn_repeat", "tap btn_repeat");
        // Repeat one sets both flags, which is why the two-tap state is checked as both true.
        assertTrue(PlayerState.isRepeatOne && PlayerState.isRepeatAll);
        String song = playing();
        // Fourteen seconds covers at least one end of the 8 s song; repeat one keeps the same song
        // and keeps it playing.
        run("wait 14");
        assertEquals(song, playing());
        assertTrue(PlayerState.isPlaying);
        // A third tap cycles back to off and clears both flags.
        run("tap btn_repeat");
        assertFalse(PlayerState.isRepeatOne || PlayerState.isRepeatAll);
    }

    @Test
    public void notificationShowsTheSongAndOpensThePlayer() {
        String screen = play("Song 3");
        // The screen must end with exactly one notification line for the song, so a stale or
        // doubled notification fails.
        assertTrue(screen, screen.endsWith("\nnotification: Song 3 | Artist One\n")
                && screen.indexOf("notification:") == screen.lastIndexOf("notification:"));
        run("tap notification");
        assertEquals(MainActivity.class, app.top().getClass());
        SlidingUpPanelLayout panel = app.top().findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // The expanded player shows the song the notification named. Afterwards, the first back
        // collapses the panel, and the second raises the exit dialog whose OK closes the app.
        assertEquals("Song 3", text("song_title"));
        // the player opened in place of the screens before it: one exit closes the app
        assertTrue(run("back", "back", "tap OK").contains("(the app is closed)"));
    }

    @Test
    public void sleepTimerPausesPlayback() {
        play("Song 1");
        // Two repeat taps set repeat one, so the song never ends on its own and only the timer can
        // stop playback.
        run("tap ll_playback_control", "tap btn_repeat", "tap btn_repeat", "tap btn_timer");
        ((SeekBar) app.find("seek_bar_music_timer")).setProgress(1);
        // Progress 1 on the timer bar means one minute, as the toast reports.
        assertTrue(run("tap OK").contains("toast: Music stops in 1 minutes"));
        // Fifty seconds on the paused main looper leave part of the minute unspent, so playback
        // goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(PlayerState.isPlaying);
        // Eleven more seconds pass the minute at 61 s. The timer pauses rather than stops, so
        // paused is set as well as isPlaying cleared.
        run("wait 11");
        assertFalse(PlayerState.isPlaying);
        assertTrue(PlayerState.paused);
    }

    @Test
    public void queuePageListsTheQueueAndPlaysATappedRow() {
        play("Song 1");
        // Swiping left in the expanded player shows the queue page, whose list rv_list_songs holds
        // all five queued songs.
        run("tap ll_playback_control", "swipe left");
        RecyclerView list = app.find("dragView").findViewById(R.id.rv_list_songs);
        assertTrue(list.isShown());
        assertEquals(5, list.getAdapter().getItemCount());
        View row = null;
        // Only laid-out rows are children of the RecyclerView, so Song 4 is looked for among the
        // rows on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_song_title);
            if (title.getText().toString().equals("Song 4")) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        // Half a second lets the click's playback start; Song 4 is the fourth queued song, so its
        // position is 3.
        app.settle(500);
        assertEquals(3, PlayerState.currentPosition);
        assertEquals("Song 4", text("song_title"));
        assertTrue(PlayerState.isPlaying);
    }

    @Test
    public void visualizerDrawsOnceTheMicrophoneIsAllowed() {
        play("Song 1");
        // Swiping right shows the visualizer page, which offers an Enable button until the
        // microphone is allowed.
        String screen = run("tap ll_playback_control", "swipe right");
        assertTrue(screen, screen.contains("[btn_enable_visualizer] Enable"));
        run("tap btn_enable_visualizer", "wait 1");
        View view = app.find("visualizer_full_view");
        // The view is drawn into an ARGB bitmap so its pixels can be counted; fully transparent
        // pixels read as 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int drawn = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        // The view needs more painted pixels than sampled columns. For example, a view 400 pixels
        // wide samples 100 columns and needs at least 101 non-zero pixels.
        assertTrue(drawn > bitmap.getWidth() / 4);
    }

    @Test
    public void placedWidgetShowsTheSongAndFollowsShuffleAndRepeat() {
        String screen = play("Song 5");
        // The placed widget appears as a line of the screen text giving title, artist, shuffle and
        // repeat; one repeat tap from off gives all.
        assertTrue(screen, screen.contains("\nwidget: Song 5 | Artist Two | Shuffle: off | Repeat: off\n"));
        screen = run("tap ll_playback_control", "tap btn_shuffle", "tap btn_repeat");
        assertTrue(screen, screen.contains("\nwidget: Song 5 | Artist Two | Shuffle: on | Repeat: all\n"));
    }

    @Test
    public void likeButtonTogglesTheSongInFavourites() {
        play("Song 2");
        // With id 42, for example, the preset is "142,", which ends with "42,". The toggle must
        // therefore match whole comma-separated entries and leave "142," alone.
        String id = PlayerState.currentSongId + ",";
        // another id ending in the same digits must not count as this song
        prefs().edit().putString("pref_list_favorites", "1" + id).apply();
        // Liking appends the id after the existing entry, giving "142,42,"; the second tap removes
        // only that appended entry.
        run("tap ll_playback_control", "tap btn_like");
        assertEquals("1" + id + id, prefs().getString("pref_list_favorites", ""));
        run("tap btn_like");
        assertEquals("1" + id, prefs().getString("pref_list_favorites", ""));
    }

    @Test
    public void playerPageActions() {
        play("Song 2");
        run("tap ll_playback_control");
        // The music stream starts at 7, so one volume-up tap can be checked as exactly 8.
        AudioManager audio = (AudioManager) app.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        run("tap btn_volume", "tap btn_volume_up", "back");
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a device with no equalizer app
        shadowOf(app.app).checkActivities(true);
        assertTrue(run("tap btn_equalizer").contains("toast: No equalizer is available on this device"));
        // Checking is switched off again so the share and store intents are recorded rather than
        // failing.
        shadowOf(app.app).checkActivities(false);
        assertTrue(run("tap btn_share").contains("intent: chooser android.intent.action.SEND type=audio/*"));
        // Add to playlist opens a dialog with a create-new entry, and back closes it before the
        // next tap.
        assertTrue(run("tap btn_add_to_playlist").contains("[create_new] Create new playlist"));
        run("back");
        assertTrue(run("tap btn_remove_ads").contains("intent: android.intent.action.VIEW market://"));
    }

    @Test
    public void newStartRestoresTheQueue() {
        play("Song 4");
        // restart boots the app anew, and the collapsed bar, the queue length and the current song
        // come back from the previous run.
        String screen = run("restart");
        assertTrue(screen, screen.contains("[ll_playback_control] Song 4 | Artist Two"));
        assertEquals(5, PlayerState.queue.size());
        assertEquals("Song 4", playing());
        // The play button on the collapsed bar resumes the restored song, whose position moves
        // past zero within a second.
        run("tap btn_play_pause_playback", "wait 1");
        assertTrue(PlayerState.isPlaying);
        assertTrue(PlaybackService.getCurrentPosition() > 0);
    }

    @Test
    public void songWhoseFileIsGoneIsSkipped() {
        // deleted after the scan: the library still lists it
        assertTrue(new File(media, "Artist One/Album A/Song 2.mp3").delete());
        play("Song 1");
        // Next from Song 1 meets the missing Song 2, which is dropped from the queue, leaving
        // four; playback carries on with Song 3.
        run("tap btn_next_song_playback");
        assertEquals("Song 3", playing());
        assertTrue(PlayerState.isPlaying);
        assertEquals(4, PlayerState.queue.size());
    }
}
