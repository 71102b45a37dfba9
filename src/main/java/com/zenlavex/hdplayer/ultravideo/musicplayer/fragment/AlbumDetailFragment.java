/*
 * Shows one album's detail screen from the id, name, detail text and artist that newInstance
 * stores in the fragment arguments. onViewCreated sets up the toolbar and loads the album art
 * asynchronously into both the thumbnail and the background image. It then hands a song list for
 * the album to the parent's showSongList. setSongCount later rebuilds the detail line from the
 * stored artist and the given count.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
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

public class AlbumDetailFragment extends DetailFragment {
	private static final String ARG_ALBUM_ID = "albumId";
	private static final String ARG_ALBUM_NAME = "albumName";
	private static final String ARG_ALBUM_DETAIL = "albumDetail";
	private static final String ARG_ALBUM_ARTIST = "albumArtist";

	/**
	 * Kept in a field because setSongCount runs after onViewCreated and needs the artist it read
	 * from the arguments.
	 */
	private String albumArtist;

	/**
	 * onViewCreated reads all four values from these arguments without a fallback, so the fragment
	 * is expected to be created through this method.
	 */
	public static AlbumDetailFragment newInstance(long id, String name, String detail, String artist) {
		AlbumDetailFragment fragment = new AlbumDetailFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_ALBUM_ID, id);
		args.putString(ARG_ALBUM_NAME, name);
		args.putString(ARG_ALBUM_DETAIL, detail);
		args.putString(ARG_ALBUM_ARTIST, artist);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String albumName = getArguments().getString(ARG_ALBUM_NAME);
		long albumId = getArguments().getLong(ARG_ALBUM_ID);
		String detail = getArguments().getString(ARG_ALBUM_DETAIL);
		albumArtist = getArguments().getString(ARG_ALBUM_ARTIST);

		setupToolbar(view, albumName, detail);

		ImageView background = view.findViewById(R.id.thumbnail_background);
		ImageView thumbnail = view.findViewById(R.id.thumbnail);
		View mask = view.findViewById(R.id.mask);

		// The listener runs after the bitmap loads; only a success fills the background and makes
		// the mask visible.
		ImageLoader.getInstance().loadImage(MediaLibrary.getAlbumArtUri(albumId).toString(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						thumbnail.setImageBitmap(loadedImage);
						background.setImageBitmap(loadedImage);
						mask.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure only the thumbnail gets the default drawable; the background
						// and mask are left as they are.
						thumbnail.setImageResource(R.drawable.ic_album_default);
					}
				});

		// The album id and name are passed on so the song list can be limited to this album.
		showSongList(SongListFragment.newInstance(5, albumName, albumId));
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void setSongCount(int count) {
		// For artist "A" and a count of 12 the text is "A . 12 " followed by the num_of_songs
		// string, the same format AlbumListFragment builds for the initial detail.
		detailText.setText(this.albumArtist + " . " + count + " " + getString(R.string.num_of_songs));
	}

}
