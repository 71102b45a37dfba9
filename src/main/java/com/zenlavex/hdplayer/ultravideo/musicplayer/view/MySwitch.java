/*
 * A SwitchCompat with only the constructors for code and for layout inflation; it adds no
 * behaviour of its own.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The on/off switch of the video timer dialog.
 */
public class MySwitch extends SwitchCompat {

    public MySwitch(Context context) {
        super(context);
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
