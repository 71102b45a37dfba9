/*
 * Lists the device's albums and routes actions on one album. fetchItems appends albums from
 * MediaLibrary into the same list the adapter shows, and showItems swaps the loading layout for
 * either the empty message or the list. A tap opens AlbumDetailFragment, while the adapter's other
 * click stores selectedPosition and opens a ChooseActionDialog. The actions come back through
 * playSongs, loadSongs and onChangeAlbumArt, each of which works on the album at selectedPosition.
 * Changing the art picks an image, decodes it at screen width and writes it with AlbumArtUtils.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.AlbumAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AlbumItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.AlbumArtUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ThumbnailLoader;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends BaseListFragment {

	private RecyclerView recyclerView;
	/**
	 * The adapter holds this same list object, so changes show only after a notify call on
	 * albumAdapter.
	 */
	private List<AlbumItem> albums;
	private AlbumAdapter albumAdapter;
	private TextView emptyText;
	private View loadingLayout;

	/**
	 * Index into albums set by showOptions and read later by playSongs, loadSongs and
	 * onActivityResult; albums must not change in between or it points at another album or out of
	 * range.
	 */
	private int selectedPosition;

	public static AlbumListFragment newInstance() {
		return new AlbumListFragment();
	}

	@Override
	protected void initViews(View view) {
		albums = new ArrayList<>();
		// openAlbum is the tap listener given to the constructor.
		albumAdapter = new AlbumAdapter(getActivity(), albums, this::openAlbum);
		// openAlbum opens the album detail; showOptions stores the position and opens
		// ChooseActionDialog.
		albumAdapter.setClickListener(position -> showOptions(position));

		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(albumAdapter);

		emptyText = view.findViewById(R.id.text_no_item);
		loadingLayout = view.findViewById(R.id.loading_layout);
	}

	private void showOptions(int position) {
		selectedPosition = position;
		ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_ALBUM, this).
				show(requireActivity().getSupportFragmentManager(), null);
	}

	@Override
	protected void playSongs() {
		// Uses the inherited items list and the selected album's id.
		MediaLibrary.playShuffled(getActivity(), items, albums.get(selectedPosition).getId(), 5);
	}

	@Override
	protected void loadSongs() {
		// Cleared first so songs from a previously chosen album do not remain. The selection is
		// built from the id: for album id 42 it reads ALBUM_ID + " = 42".
		items.clear();
		items.addAll(MediaLibrary.querySongs(getActivity(), MediaStore.Audio.AudioColumns.ALBUM_ID
				+ " = " + albums.get(selectedPosition).getId()));
	}

	@Override
	protected void showLoading() {
		// While loading, both the empty text and the list are hidden.
		emptyText.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}

	@Override
	protected void fetchItems() {

		// Appends to the list the adapter already holds; the adapter is notified in showItems.
		albums.addAll(MediaLibrary.getAlbums(getContext()));
	}

	public void onPreLoad() {

	}

	public void onDataReset() {

	}

	@Override
	protected void showItems() {
		loadingLayout.setVisibility(View.GONE);

		// When there are no albums, the list stays hidden as showLoading left it.
		if (albums.isEmpty()) {
			emptyText.setText(R.string.no_have_album);
			emptyText.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			albumAdapter.notifyDataSetChanged();
		}
	}

	private void openAlbum(int position) {
		AlbumItem album = albums.get(position);
		final long id = album.getId();
		final String name = album.getName();
		// For artist "A" with 10 tracks, desc is "A . 10 " followed by the num_of_songs string.
		final String desc = album.getArtist() + " . " + album.getTrackCount() + " "
				+ getString(R.string.num_of_songs);

		// Replaces the content area and adds the change to the back stack, so Back returns to this
		// list.
		FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(id,
				name, desc, album.getArtist()));
		transaction.addToBackStack(null);
		transaction.commit();
		// Shows an ad on about half of the openings
		if (System.currentTimeMillis()%2 == 0) {
			((MainActivity) requireActivity()).showAd();
		}
	}

	@Override
	public void onChangeAlbumArt() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 258 is matched in onActivityResult.
		startActivityForResult(intent, 258);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request code is ignored.
		if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
			Uri uri = data.getData();
			// The content uri is resolved to a file path, and the image is decoded to fit the
			// screen width in pixels.
			String imagePath = UriUtils.getPath(getContext(), uri);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			Bitmap artwork = new ThumbnailLoader(getContext())
					.decodeBitmap(imagePath, displayMetrics.widthPixels);

			if (AlbumArtUtils.changeAlbumArt(getContext(), artwork,
					albums.get(selectedPosition).getId())) {
				// Only the changed row is redrawn. MainActivity.onPlaybackUpdate and the playback
				// service's refresh are then called.
				albumAdapter.notifyItemChanged(selectedPosition);
				((MainActivity) requireActivity()).onPlaybackUpdate();
				((MainActivity) requireActivity()).getPlaybackService().refresh();
			} else {
				// AlbumArtUtils reported failure, so the user gets a short toast.
				ToastUtils.show(getContext(), getString(R.string.msg_change_album_art_fail),
						Toast.LENGTH_SHORT);
			}
		}
	}
}
