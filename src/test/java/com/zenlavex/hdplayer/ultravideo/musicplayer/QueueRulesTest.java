/*
 * Checks the playback service's queue rules on their own. A Robolectric service controller creates
 * PlaybackService, tests fill PlayerState's static queue directly, then send intent actions or
 * simulate a song's end and read the static state back. The main looper is paused, so every call
 * is followed by idle to run posted work before asserting. After each test the service is
 * destroyed and the player state reset, because the queue and flags are static and would carry
 * into the next test.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenlavex.hdplayer.ultravideo.musicplayer.device.Device;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.start.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The playback service's rules: next and previous, shuffle and repeat, the history, files gone. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class QueueRulesTest {
    /**
     * Real files for the queued songs; queue cycles through them by index, so any number of ids
     * gets an existing path.
     */
    private static final String[] FILES = {"Artist One/Album A/Song 1.mp3", "Artist One/Album A/Song 2.mp3",
            "Artist One/Album B/Song 3.mp3", "Artist Two/Album C/Song 4.mp3", "Artist Two/Album C/Song 5.mp3"};

    private ServiceController<PlaybackService> controller;

    @Before
    public void startService() {
        Device.install(RuntimeEnvironment.getApplication(), null);
        // create runs only onCreate; commands reach the service through send.
        controller = Robolectric.buildService(PlaybackService.class).create();
    }

    @After
    public void stopService() {
        controller.destroy();
        Driver.resetPlayerState();
    }

    /** Queues songs with the given ids, each on one of the test media files (a file gone for id 0). */
    private static void queue(long... ids) {
        // Id 0 gets a path that does not exist; other ids take the file at index i modulo 5, so a
        // sixth id reuses the first file. The queue is appended to, not cleared.
        for (int i = 0; i < ids.length; i++) {
            String path = ids[i] == 0 ? "/gone/Song.mp3"
                    : new File("src/test/resources/media", FILES[i % FILES.length]).getAbsolutePath();
            PlayerState.queue.add(new MediaFile(ids[i], "Song " + ids[i], "Album", "Artist", path, 1, 1, 6000, 0));
        }
        // Starting at position 0 means action_play plays the first queued song.
        PlayerState.currentPosition = 0;
    }

    private void send(String action) {
        // Calls onStartCommand directly with start id 1, then idles the paused main looper so any
        // work the command posted has run.
        controller.get().onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The song playing comes to its end. */
    private void songEnds() {
        // No MediaPlayer is passed; the completion callback is called directly, as at a track's
        // end.
        controller.get().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextAndPreviousFollowTheQueueAndWrapAtItsEnds() {
        // With three songs: play starts at 0, two nexts reach 2 and a third wraps to 0. Previous
        // then wraps back to 2, and another previous reaches 1, whose id is 2.
        queue(1, 2, 3);
        send("action_play");
        send("action_next");
        send("action_next");
        assertEquals(2, PlayerState.currentPosition);
        send("action_next");
        assertEquals(0, PlayerState.currentPosition);
        send("action_previous");
        assertEquals(2, PlayerState.currentPosition);
        send("action_previous");
        assertEquals(1, PlayerState.currentPosition);
        assertEquals(2, PlayerState.currentSongId);
        assertTrue(PlayerState.isPlaying);
    }

    @Test
    public void songEndPlaysOnAndAtTheQueueEndStopsWrapsOrReplaysAsRepeatSays() {
        queue(1, 2, 3);
        send("action_play");
        // An end in the middle of the queue plays the next song.
        songEnds();
        assertEquals(1, PlayerState.currentPosition);
        assertTrue(PlayerState.isPlaying);

        send("action_next");
        // At the last song with no repeat, the end leaves position 2 and pauses.
        songEnds();
        assertEquals(2, PlayerState.currentPosition);
        assertFalse(PlayerState.isPlaying);
        assertTrue(PlayerState.paused);

        // With repeat all, the end of the last song wraps to 0; with repeat one added, the end
        // replays position 0 instead of advancing.
        PlayerState.isRepeatAll = true;
        send("action_play");
        songEnds();
        assertEquals(0, PlayerState.currentPosition);
        assertTrue(PlayerState.isPlaying);

        PlayerState.isRepeatOne = true;
        songEnds();
        assertEquals(0, PlayerState.currentPosition);
        assertTrue(PlayerState.isPlaying);
    }

    @Test
    public void shuffleNextFollowsTheOrderPreviousGoesBackAndTheRoundEnds() {
        queue(1, 2, 3, 4, 5);
        PlayerState.shuffle = true;
        // shuffleQueue, called at position 0, orders the four other positions, so the order never
        // holds the song playing.
        PlayerState.shuffleQueue();
        List<Integer> order = new ArrayList<>(PlayerState.shuffleOrder);
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), new HashSet<>(order));
        send("action_play");
        // Three nexts reach order[2], two previous steps walk back to order[0], and further nexts
        // move forward again to order[3], the last entry.
        send("action_next");
        send("action_next");
        send("action_next");
        assertEquals((int) order.get(2), PlayerState.currentPosition);
        send("action_previous");
        send("action_previous");
        assertEquals((int) order.get(0), PlayerState.currentPosition);
        send("action_next");
        assertEquals((int) order.get(1), PlayerState.currentPosition);
        send("action_next");
        send("action_next");
        assertEquals((int) order.get(3), PlayerState.currentPosition);

        // the round is over: without repeat all playback stops, with it a new round begins
        songEnds();
        // The round's last song ends with no repeat, so the position stays and playback stops.
        assertEquals((int) order.get(3), PlayerState.currentPosition);
        assertFalse(PlayerState.isPlaying);
        PlayerState.isRepeatAll = true;
        send("action_play");
        // With repeat all, the end starts a new round on another song, leaving three entries in
        // the new order.
        songEnds();
        assertNotEquals((int) order.get(3), PlayerState.currentPosition);
        assertEquals(3, PlayerState.shuffleOrder.size());
        assertTrue(PlayerState.isPlaying);
    }

    @Test
    public void historyHasTheNewestFirstEachSongOnceCutToItsLength() {
        // History is cut to three entries.
        PreferenceHelper.getPreferences(controller.get()).edit().putInt("pref_num_of_song_history", 3).apply();
        queue(2, 12, 7, 9);
        // Play 2, next 12, previous 2 and next 12 leave "12,2,": a replayed song moves to the
        // front instead of repeating. Two more nexts add 7 and 9, giving "9,7,12,2,", which is cut
        // to the three newest, "9,7,12,".
        send("action_play");
        send("action_next");
        send("action_previous");
        send("action_next");
        assertEquals("12,2,", PreferenceHelper.getPreferences(controller.get()).getString("pref_list_history", ""));
        send("action_next");
        send("action_next");
        assertEquals("9,7,12,", PreferenceHelper.getPreferences(controller.get()).getString("pref_list_history", ""));
    }

    @Test
    public void songWhoseFileIsGoneLeavesTheQueueAndTheShuffleOrder() {
        // With ids 1, 0, 3, 4, position 1 holds the missing file, and the shuffle order lists
        // positions 1, 3, 2.
        queue(1, 0, 3, 4);
        PlayerState.shuffle = true;
        PlayerState.shuffleOrder.addAll(Arrays.asList(1, 3, 2));
        send("action_play");
        // Next takes position 1, finds the file gone and drops it, so the queue shrinks to three.
        // Playback goes on to the next entry, old position 3, which has id 4.
        send("action_next");
        assertEquals(3, PlayerState.queue.size());
        assertEquals(4, PlayerState.currentSongId);
        assertTrue(PlayerState.isPlaying);
        // The last entry, old position 2, now plays id 3 and empties the order. This shows the
        // entries after the removed position were shifted down by one.
        send("action_next");
        assertEquals(3, PlayerState.currentSongId);
        assertTrue(PlayerState.shuffleOrder.isEmpty());
    }
}
