/*
 * Sends debug and error messages to Logcat under the single tag "MusicPlayer".
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.util.Log;

public class Logger {
    private static final String TAG = "MusicPlayer";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
