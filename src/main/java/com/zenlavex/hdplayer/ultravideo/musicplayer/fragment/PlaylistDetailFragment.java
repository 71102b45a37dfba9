/*
 * Detail screen for one playlist built from its arguments: newInstance packs the id, name and
 * detail text into a Bundle, and onViewCreated reads them back to fill the toolbar through the
 * inherited setupToolbar and to open a SongListFragment for the playlist through showSongList. The
 * thumbnail is set here, not taken from the songs.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;

/**
 * Detail screen for one playlist, showing its toolbar, a default thumbnail and the playlist's song
 * list.
 */
public class PlaylistDetailFragment extends DetailFragment {
    /**
     * Bundle keys; newInstance writes and onViewCreated reads through the same constants, so both
     * sides stay in step.
     */
    private static final String KEY_PLAYLIST_ID = "playlistId";
    private static final String KEY_PLAYLIST_NAME = "playlistName";
    private static final String KEY_PLAYLIST_DETAIL = "playlistDetail";

    public static PlaylistDetailFragment newInstance(long playlistId, String playlistName, String detail) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_PLAYLIST_ID, playlistId);
        bundle.putString(KEY_PLAYLIST_NAME, playlistName);
        bundle.putString(KEY_PLAYLIST_DETAIL, detail);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is non-null only when the fragment was created through newInstance.
        String playlistName = getArguments().getString(KEY_PLAYLIST_NAME);
        // Bundle.getLong returns 0 when the key is absent.
        final long playlistId = getArguments().getLong(KEY_PLAYLIST_ID);
        String detail = getArguments().getString(KEY_PLAYLIST_DETAIL);
        setupToolbar(view, playlistName, detail);

        ImageView imageView = view.findViewById(R.id.thumbnail);

        // The thumbnail is always the default playlist image, whatever the playlist contains.
        imageView.setImageResource(R.drawable.ic_playlist_default);

        // The song list gets the same name and id that the toolbar shows.
        SongListFragment fragment = SongListFragment.newInstance(3, playlistName, playlistId);
        showSongList(fragment);
    }
}
