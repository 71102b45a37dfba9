/*
 * Shows one artist's page. newInstance packs the artist id, name and detail line into the fragment
 * arguments, and onViewCreated reads them back to fill the toolbar, choose a header image and
 * embed the artist's song list. The header image is the art of an album found for the artist's
 * name, loaded asynchronously; a default artist icon is used when no such album exists or loading
 * fails.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;

public class ArtistDetailFragment extends DetailFragment {
    private static final String ARG_ARTIST_ID = "artistId";
    private static final String ARG_ARTIST_NAME = "artistName";
    private static final String ARG_ARTIST_DETAIL = "artistDetail";


    /**
     * The values go through setArguments rather than fields so the framework can restore them when
     * it recreates the fragment; onViewCreated reads them back with the same three keys.
     */
    public static ArtistDetailFragment newInstance(long artistId, String name, String detail) {
        ArtistDetailFragment fragment = new ArtistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ARTIST_ID, artistId);
        args.putString(ARG_ARTIST_NAME, name);
        args.putString(ARG_ARTIST_DETAIL, detail);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String name = getArguments().getString(ARG_ARTIST_NAME);
        String detail = getArguments().getString(ARG_ARTIST_DETAIL);
        long id = getArguments().getLong(ARG_ARTIST_ID);
        setupToolbar(view, name, detail);

        final ImageView thumbnailBackground = view.findViewById(R.id.thumbnail_background);
        final ImageView thumbnail = view.findViewById(R.id.thumbnail);
        final View mask = view.findViewById(R.id.mask);
        // The album is looked up by artist name, not by id, so an artist whose name has no entry
        // in this map gets the default icon.
        Long album = MediaLibrary.albumIdByArtist.get(name);
        if (album != null) {
            ImageLoader.getInstance().loadImage(MediaLibrary.getAlbumArtUri(album).toString(), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // On success the same bitmap fills both the thumbnail and the background, and
                    // the mask is made visible only in this case.
                    thumbnail.setImageBitmap(bitmap);
                    thumbnailBackground.setImageBitmap(bitmap);
                    mask.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    thumbnail.setImageResource(R.drawable.ic_artist_default);
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.ic_artist_default);
        }

        showSongList(SongListFragment.newInstance(4, name, id));
    }
}
