/*
 * Shows a toast from a string resource or from text, created and shown in one call.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
