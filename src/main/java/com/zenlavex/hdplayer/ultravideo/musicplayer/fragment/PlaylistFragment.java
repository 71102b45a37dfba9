/*
 * Lists the device's playlists and lets the user open, play, rename or delete one.
 * BaseListFragment and the action dialog call the overridden hooks: showLoading, fetchItems and
 * showItems load the list, and loadSongs, playSongs, onRename and onDelete act on one playlist.
 * The hooks that act on one playlist read selectedPosition, which is set when that row's menu is
 * opened. Tapping a row instead opens the playlist's detail screen on the back stack.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.PlaylistAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AudioItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends BaseListFragment {
    /**
     * The same list object is handed to the adapter and is only cleared and refilled, never
     * replaced, so the adapter always sees the current contents.
     */
    private List<AudioItem> playlists;
    private PlaylistAdapter adapter;
    /**
     * Index into playlists of the row whose menu was last opened. It is not reset after a delete.
     */
    private int selectedPosition;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View loadingLayout;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void initViews(View rootView) {
        playlists = new ArrayList<>();
        // openPlaylist opens the tapped playlist. The separate click listener only records the row
        // and shows the action dialog.
        adapter = new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.TYPE_AD, this::openPlaylist);
        adapter.setClickListener(position -> showPlaylistMenu(position));

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyText = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    private void showPlaylistMenu(int position) {
        selectedPosition = position;
        // This fragment is passed to the dialog, whose rename and delete choices come back through
        // onRename and onDelete.
        ChooseActionDialog dialog = ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_PLAYLIST, this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playSongs() {
        MediaLibrary.playShuffled(getActivity(), items, playlists.get(selectedPosition).getId(), 3);
    }

    @Override
    protected void loadSongs() {
        // Clearing first keeps repeated loads from appending the same songs twice.
        items.clear();
        items.addAll(MediaLibrary.getPlaylistSongs(getActivity(), playlists.get(selectedPosition).getId()));
    }

    @Override
    protected void showLoading() {
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        // Cleared before refilling so a reload does not duplicate rows.
        playlists.clear();
        playlists.addAll(MediaLibrary.getPlaylists(getContext()));
    }

    @Override
    protected void showItems() {
        loadingLayout.setVisibility(View.GONE);
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        final AudioItem playlist = playlists.get(position);
        final long playlistId = playlist.getId();
        final String playlistName = playlist.getName();
        // The info line joins the item's getBitrate value with the song-count label, for example
        // 12 followed by a space and the label.
        final String playlistInfo = playlist.getBitrate() + " " + getString(R.string.num_of_songs);
        final FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(playlistId, playlistName, playlistInfo));
        // Placing the detail screen on the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();

        // showAd runs when the millisecond count is even, which is about half the opens.
        if ((System.currentTimeMillis() % 2) == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    @Override
    public void onRename() {
        DialogUtils.showInputDialog(getContext(), getString(R.string.rename),
                playlists.get(selectedPosition).getName(),
                getString(R.string.msg_song_title_empty),
                this::renamePlaylist);
    }

    /**
     * The rename counts as a success only when MediaLibrary reports more than zero changed rows.
     * Only then is the in-memory name updated and the list redrawn.
     */
    private void renamePlaylist(String newName) {
        if (MediaLibrary.renamePlaylist(getContext(), playlists.get(selectedPosition).getId(), newName) > 0) {
            playlists.get(selectedPosition).setName(newName);
            adapter.notifyDataSetChanged();
            ToastUtils.show(getContext(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getContext(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist),
                this::deletePlaylist);
    }

    /**
     * The row is removed locally only after MediaLibrary reports at least one deleted row. When
     * the last playlist goes, the list is swapped for the empty-state text.
     */
    private void deletePlaylist() {
        if (MediaLibrary.deletePlaylist(getActivity(), playlists.get(selectedPosition).getId()) > 0) {
            playlists.remove(selectedPosition);
            adapter.notifyDataSetChanged();
            ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);

            if (playlists.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(R.string.no_have_playlist);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    public void onPlaylistsChanged() {
        // No action needed
    }
}
