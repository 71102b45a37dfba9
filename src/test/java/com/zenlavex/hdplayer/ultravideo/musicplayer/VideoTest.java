/*
 * Exercises the video list, folder, player, history and file-option screens by issuing text
 * commands through run and checking the screen text each returns. The helpers below turn one
 * gesture into such a command, and each returns the resulting screen. The media folder holds a.mp4
 * (0:04) under Videos/Clips and b.mp4 (0:06) under Videos/Trips, as the assertions show. Player
 * checks reach into the top activity by reflection, so they need the player activity on top first.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.exoplayer.ExoPlayerActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The video screens and player, driven through the app from the start on the test media. */
public class VideoTest extends AppTestBase {

    /** Taps the more button of the row showing name; returns the screen. */
    String more(String name) {
        // The name must match a view inside an item_video row, because the climb has no other stop
        // than reaching that row id.
        View row = app.find(name);
        while (row.getId() != R.id.item_video) {
            row = (View) row.getParent();
        }
        // The more button is looked up inside this row only, so with several rows listed it is
        // this video's options that open.
        row.findViewById(R.id.btn_more).performClick();
        return run("screen");
    }

    /** Touches the seek bar of id at fraction of its length and lets go. */
    String drag(String id, float fraction) {
        View bar = app.find(id);
        // At fraction 1f the touch lands at the bar's right end, which the speed and pitch checks
        // use to reach the maximum.
        float x = fraction * bar.getWidth();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart on the event clock, at the vertical
        // middle of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        return run("screen");
    }

    ExoPlayer player() {
        // Reads the private player field of whatever activity is on top, so it only works once
        // ExoPlayerActivity is there.
        return ReflectionHelpers.getField(app.top(), "player");
    }

    /** Taps a video, then waits in real time (the clock still) until the player has read the file. */
    String play(String name) throws InterruptedException {
        run("tap " + name);
        // Up to 500 rounds of 10 ms, about five seconds of real time, because the player reads the
        // file on its own threads; settle(0) runs main-thread work it posts without moving the
        // clock.
        for (int i = 0; i < 500 && player().getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            app.settle(0);
        }
        // Reads the screen directly rather than through run, so no further settle follows the
        // wait.
        return app.screen();
    }

    /** the videos tab lists the videos; search narrows them, ignoring case, and a narrowed row's options act on its own video. */
    @Test
    public void videosTabListsAndSearchNarrows() {
        String screen = app.screen();
        // Row lines read as the row id, the name, then the duration in m:ss.
        assertTrue(screen, screen.contains("[item_video] a.mp4 | 0:04") && screen.contains("[item_video] b.mp4 | 0:06"));
        // Typing a capital B must still match b.mp4, which checks that search ignores case.
        screen = run("tap search_button", "type B");
        assertTrue(screen, screen.contains("b.mp4") && !screen.contains("a.mp4"));
        more("b.mp4");
        screen = run("tap action_detail");
        // The details must give b.mp4's full path under the media folder, so the options acted on
        // the narrowed row and not on the first row of the full list.
        assertTrue(screen, screen.contains("Path: " + new File(media, "Videos/Trips/b.mp4").getPath()));
        screen = run("tap OK", "type zzz");
        assertTrue(screen, screen.contains("No video found"));
        // An empty query clears the search and both videos come back.
        screen = run("type ");
        assertTrue(screen, screen.contains("a.mp4") && screen.contains("b.mp4"));
    }

    /** the folders tab lists the two folders; each opens with its own videos, which play. */
    @Test
    public void foldersTabListsFoldersAndTheirVideos() {
        String screen = run("tap Folders");
        // Each folder row shows its name and a count of one video.
        assertTrue(screen, screen.contains("[item_folder] Clips | 1 videos") && screen.contains("[item_folder] Trips | 1 videos"));
        screen = run("tap Clips");
        // [*] marks a clickable view with text but no id name, here the opened folder's title.
        assertTrue(screen, screen.contains("[*] Clips") && screen.contains("a.mp4") && !screen.contains("b.mp4"));
        screen = run("back", "tap Trips");
        assertTrue(screen, screen.contains("b.mp4") && !screen.contains("a.mp4"));
        run("tap b.mp4");
        // Tapping a video row must bring the player activity to the top.
        assertEquals(ExoPlayerActivity.class, app.top().getClass());
        assertTrue(app.screen().contains("b.mp4"));
    }

    /** the player plays the video with its name shown; speed and pitch go to it; the timer closes it. */
    @Test
    public void playerPlaysAndSpeedPitchTimerActOnIt() throws InterruptedException {
        String screen = play("b.mp4");
        assertEquals(ExoPlayerActivity.class, app.top().getClass());
        // The title stands alone on its own line, and the time line ends with 00:06, the length of
        // b.mp4.
        assertTrue(screen, screen.contains("\nb.mp4\n") && screen.contains(" | · | 00:06"));
        screen = run("wait 1");
        // After one second of clock the position must have left 00:00, so playback really
        // advances.
        assertTrue(screen, !screen.contains("00:00 | · | 00:06"));
        run("tap btn_speed");
        // The right end of the speed bar must give 4.0x on screen and in the player's parameters.
        screen = drag("seek_bar_speed", 1f);
        assertTrue(screen, screen.contains("4.0x"));
        assertEquals(4f, player().getPlaybackParameters().speed, 0.001f);
        // The pitch sheet reuses the seek_bar_speed id; its right end gives pitch 3.0.
        run("back", "tap btn_pitch");
        screen = drag("seek_bar_speed", 1f);
        assertTrue(screen, screen.contains("Pitch 3.0"));
        assertEquals(3f, player().getPlaybackParameters().pitch, 0.001f);
        // Four taps of btn_remove_one bring the timer down to 1 minute, as the next assertion
        // confirms.
        run("back", "tap btn_timer", "tap btn_remove_one", "tap btn_remove_one", "tap btn_remove_one", "tap btn_remove_one");
        screen = run("tap btn_enable_timer");
        assertTrue(screen, screen.contains("(on)") && screen.contains("1 minutes"));
        // After 58 of the 60 seconds the player must still be open.
        run("back", "wait 58");
        assertEquals(ExoPlayerActivity.class, app.top().getClass());
        // Three more seconds pass the minute, and the timer must have closed the player back to
        // MainActivity.
        run("wait 3");
        assertEquals(MainActivity.class, app.top().getClass());
    }

    /**
     * The history tab lists the last video played first; the play-last button, there
     * still after the video screen is rebuilt, opens it at the saved time.
     */
    @Test
    public void historyListsLastFirstAndPlayLastResumes() throws InterruptedException {
        // b.mp4 is played first and a.mp4 last, each for a few seconds, so the history order and a
        // nonzero saved time can be checked.
        play("b.mp4");
        run("wait 1", "back");
        play("a.mp4");
        run("wait 2");
        String screen = run("back");
        assertTrue(screen, screen.contains("[btn_play_last_video]"));
        // The saved position is read straight from preferences under last_video_time and must be
        // past zero.
        long saved = PreferenceHelper.getPreferences(app.app).getLong("last_video_time", 0);
        assertTrue(String.valueOf(saved), saved > 0);
        screen = run("tap History");
        // a.mp4, played last, must be listed before b.mp4.
        assertTrue(screen, screen.indexOf("a.mp4") < screen.indexOf("b.mp4") && screen.contains("b.mp4"));
        // Opening a folder and going back rebuilds the videos screen; the play-last button must
        // survive that.
        screen = run("tap Folders", "tap Clips", "back");
        assertTrue(screen, screen.contains("[btn_play_last_video]"));
        screen = run("tap btn_play_last_video");
        assertEquals(ExoPlayerActivity.class, app.top().getClass());
        // The player shows this video's title as a alone on its line.
        assertTrue(screen, screen.contains("\na\n"));
        // Playback resumes at or after the saved time rather than from the start.
        assertTrue(player().getCurrentPosition() >= saved);
    }

    /** the options sheet of a screen the system recreates (as on a rotation) closes, its video gone with the old list. */
    @Test
    public void optionsSheetClosesWhenTheScreenIsRecreated() {
        more("a.mp4");
        String screen = run("recreate");
        // After the rebuild, the sheet's action_rename item must be gone while the list shows
        // a.mp4 again.
        assertFalse(screen, screen.contains("[action_rename]"));
        assertTrue(screen, screen.contains("[item_video] a.mp4"));
    }

    /** rename, details, share, cut and delete act on the file. */
    @Test
    public void optionsActOnTheFile() {
        more("a.mp4");
        // Only clip is typed; the .mp4 extension is kept, as the file check below shows.
        run("tap action_rename", "type clip");
        String screen = run("tap OK");
        File clip = new File(media, "Videos/Clips/clip.mp4");
        assertTrue(screen, screen.contains("clip.mp4") && screen.contains("toast: Video renamed"));
        // Storage itself is checked, not just the list: the new file exists and the old name is
        // gone.
        assertTrue(clip.exists() && !new File(media, "Videos/Clips/a.mp4").exists());
        more("clip.mp4");
        screen = run("tap action_detail");
        assertTrue(screen, screen.contains("Title: clip.mp4") && screen.contains("Path: " + clip.getPath()));
        run("tap OK");
        more("clip.mp4");
        screen = run("tap action_share");
        // Sharing must send a chooser around ACTION_SEND whose stream is a content URI of the
        // app's provider for the file's path relative to the media folder.
        assertTrue(screen, screen.contains("intent: chooser android.intent.action.SEND type=video/* stream=content://"
                + app.app.getPackageName() + ".provider/external/Videos/Clips/clip.mp4"));
        more("clip.mp4");
        screen = run("tap action_cut");
        // Cutting sends the user to a store page given by a market link.
        assertTrue(screen, screen.contains("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer"));
        more("b.mp4");
        run("tap action_delete");
        screen = run("tap OK");
        // Deleting needs the OK of a confirmation dialog; afterwards both the row and the file are
        // gone.
        assertTrue(screen, screen.contains("toast: Video deleted") && !screen.contains("b.mp4"));
        assertFalse(new File(media, "Videos/Trips/b.mp4").exists());
    }
}
