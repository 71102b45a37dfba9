/*
 * Callback that reports an item click by its integer index.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.listener;

public interface ItemClickListener {
    void onItemClick(int i);
}
