/*
 * Reads and writes the video pitch under "pref_video_pitch" in the shared app preferences,
 * returning 1.0 when nothing is stored; setPitch writes through apply, in the background.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.Context;

/**
 * The video playback pitch, kept in the app preferences (1.0 = normal).
 */
public class PitchSpeedHelper {

    private static final String KEY_PITCH = "pref_video_pitch";

    public static float getPitch(Context context) {
        return PreferenceHelper.getPreferences(context).getFloat(KEY_PITCH, 1.0f);
    }

    public static void setPitch(Context context, float pitch) {
        PreferenceHelper.getPreferences(context).edit().putFloat(KEY_PITCH, pitch).apply();
    }
}
