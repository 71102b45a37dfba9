/*
 * Lets the user pick a playlist for one song or type a new playlist name. The song id goes in the
 * argument bundle, and the listener is held in a field. onCreateDialog loads the playlists and
 * lists them by title, and tapping a row reports the chosen name. The create button opens a name
 * input dialog whose answer goes to addToPlaylist. addToPlaylist matches the name against the
 * loaded playlists, then tells the listener to add to an existing one or create a new one.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.PlaylistAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AudioItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;

import java.util.List;

public class PlaylistChooserDialog extends DialogFragment {
    /**
     * Read from the arguments in onCreate and passed unchanged to every listener call.
     */
    private long songId;
    private PlaylistChooserListener listener;
    /**
     * Loaded in onCreateDialog. onPlaylistSelected and addToPlaylist both read it, so they depend
     * on onCreateDialog having run.
     */
    private List<AudioItem> playlists;

    public static PlaylistChooserDialog newInstance(long songId,
                                                    PlaylistChooserListener listener) {
        PlaylistChooserDialog dialog = new PlaylistChooserDialog();
        Bundle arg = new Bundle();
        // onCreate reads the same literal key, so the two must match.
        arg.putLong("song_id", songId);
        dialog.setArguments(arg);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songId = getArguments().getLong("song_id");
        // Recreated by the system, the dialog has no listener to add the song, so it closes.
        if (listener == null) dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView rvPlaylist = view.findViewById(R.id.rv_playlist);
        rvPlaylist.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Loaded each time the dialog view is built, so a dialog shown again sees the current
        // playlists.
        playlists = MediaLibrary.getPlaylists(getActivity());
        PlaylistAdapter adapter = new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.TYPE_TITLE,
                position -> onPlaylistSelected(position));
        rvPlaylist.setAdapter(adapter);

        view.findViewById(R.id.create_new).setOnClickListener(view1 -> {
            onCreateNewClicked(view1);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    /**
     * The position indexes playlists, the same list the adapter shows. The chosen name and the
     * song id go to onCreatePlaylist.
     */
    private void onPlaylistSelected(int position) {
        if (listener != null) {
            String playlistName = playlists.get(position).getName();
            listener.onCreatePlaylist(playlistName, songId);
        }
        dismiss();
    }

    private void onCreateNewClicked(View view) {
        PreferenceHelper.prepareInput(requireActivity());
        // The input dialog is built on the activity, and this dialog closes right after. The name
        // callback still reaches addToPlaylist through this instance, which holds the listener and
        // playlists.
        DialogUtils.showInputDialog(getActivity(), getString(R.string.create_new), null,
                getString(R.string.msg_playlist_name_empty), name -> {
                    onNewPlaylistNamed(name);
                });
        dismiss();
    }

    private void onNewPlaylistNamed(String name) {
        addToPlaylist(name);
    }

    /**
     * Matches names in loaded order and stops at the first hit. For example, with a playlist named
     * "Road", typing "road" calls onAddToPlaylist with that playlist's id and the typed "road",
     * while "Roads" calls onCreatePlaylist.
     */
    private void addToPlaylist(String playlistName) {
        // An existing playlist with the same name (ignoring case) is reused
        for (AudioItem playlist : playlists) {
            if (playlistName.equalsIgnoreCase(playlist.getName())) {
                if (listener != null) {
                    listener.onAddToPlaylist(playlist.getId(), playlistName, songId);
                }
                return;
            }
        }
        if (listener != null) {
            listener.onCreatePlaylist(playlistName, songId);
        }
    }

    /**
     * Both callbacks carry the song id from the arguments.
     */
    public interface PlaylistChooserListener {
        void onAddToPlaylist(long playlistId, String playlistName, long songId);

        void onCreatePlaylist(String playlistName, long songId);
    }
}
