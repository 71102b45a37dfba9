/*
 * Reads and writes the video playback speed as one float in the default preferences; a missing
 * value reads as 1.0.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.Context;

/**
 * The video playback speed, kept in the app preferences (1.0 = normal).
 */
public class SpeedPreferences {

    private static final String KEY_SPEED = "pref_video_speed";

    public static float getSpeed(Context context) {
        return PreferenceHelper.getPreferences(context).getFloat(KEY_SPEED, 1.0f);
    }

    public static void saveSpeed(Context context, float speed) {
        PreferenceHelper.getPreferences(context).edit().putFloat(KEY_SPEED, speed).apply();
    }
}
