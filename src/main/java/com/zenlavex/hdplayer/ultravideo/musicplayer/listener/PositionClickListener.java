/*
 * Callback that reports a click by the item's position.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.listener;

public interface PositionClickListener {
    void onClick(int position);
}
