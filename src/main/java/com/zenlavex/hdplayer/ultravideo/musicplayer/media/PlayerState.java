/*
 * Keeps the playback queue, the selected song and the shuffle and repeat modes in static fields
 * that the screens, the widget and PlaybackService all read and write, with no locking or change
 * notice. shuffleOrder holds indexes into queue, so after the queue or currentPosition changes,
 * shuffleQueue has to be run again to rebuild it.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shared playback state: the queue, the playing song and the shuffle and repeat modes. The lists
 * and screens change it, PlaybackService plays what it names.
 */
public class PlayerState {

    public static List<MediaFile> queue = new ArrayList<>();
    /**
     * Queue indexes still to play in shuffle mode, the next one first.
     */
    public static List<Integer> shuffleOrder = new ArrayList<>();
    public static int currentPosition = -1;
    public static long currentSongId = -1;

    public static boolean isPlaying;
    public static boolean paused = true;
    public static boolean shuffle;
    /**
     * Repeat one is both flags true, repeat all only isRepeatAll.
     */
    public static boolean isRepeatOne;
    public static boolean isRepeatAll;

    /**
     * Id, type and folder of the list the queue came from; -1 and 7 are "all songs".
     */
    public static long queueListId = -1;
    public static int queueSongType = 7;
    public static String queueFolderPath;

    public static boolean isRestored;
    public static boolean collapseOnEqualizerFail;

    /**
     * With shuffle on, fills shuffleOrder with every queue index but the current one, in random
     * order; with shuffle off, empties it.
     */
    public static void shuffleQueue() {
        shuffleOrder.clear();
        if (shuffle) {
            for (int i = 0; i < queue.size(); i++) {
                // The current song is left out so a new round never starts with it; with
                // currentPosition -1 every index goes in, e.g. a queue of 4 with current 1 gives
                // some order of 0, 2 and 3.
                if (i != currentPosition) {
                    shuffleOrder.add(i);
                }
            }
            Collections.shuffle(shuffleOrder);
        }
    }
}
