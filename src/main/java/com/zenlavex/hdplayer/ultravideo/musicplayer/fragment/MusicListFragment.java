/*
 * Lists the shared playback queue, PlayerState.queue, starting a song when its row is tapped and
 * opening an action dialog from its row menu. Opening the menu records the row in currentPosition.
 * Each SongActionListener callback then acts on the song at that row: it can delete or rename the
 * file on disk, set it as a ringtone, share it, show its details, open it in the Ringdroid editor,
 * or add it to a playlist. After changing files, a delete or rename updates the PreferenceHelper
 * records and the queue, then tells MainActivity. Setting a ringtone on newer Android versions may
 * first send the user to the system write-settings screen and finish in onActivityResult.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.SongAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.io.File;
import java.util.List;

public class MusicListFragment extends Fragment implements PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {

    /**
     * onActivityResult matches this code to finish setting the ringtone once the user comes back
     * from the settings screen.
     */
    final static int REQUEST_CODE_WRITE_SETTINGS = 33;
    final static int RINGDROID_EDIT = 32;

    /**
     * This is the row whose menu was opened last. The dialog callbacks read musicList at this
     * index rather than receiving a position.
     */
    private int currentPosition = 0;
    /**
     * The row of the song that was playing before the latest tap. It is -1 when no such row is
     * pending, and refreshHighlight resets it to -1 after use.
     */
    private int pendingIndex = -1;
    /**
     * The row just tapped, redrawn by refreshHighlight together with pendingIndex.
     */
    private int pendingPosition = -1;

    private List<MediaFile> musicList;
    private SongAdapter adapter;

    public static MusicListFragment newInstance() {
        return new MusicListFragment();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupList(view);
    }

    private void setupList(View view) {
        // musicList is the same list object as PlayerState.queue, so the queue edits in
        // deleteSongFile and renameSong change this list too.
        musicList = PlayerState.queue;
        // A tap on a row goes to playSongAt with its position, and the row's menu button goes to
        // showSongMenu.
        adapter = new SongAdapter(getContext(), musicList, this::playSongAt);
        adapter.setOnMenuClickListener(this::showSongMenu);

        RecyclerView rvList = view.findViewById(R.id.rv_list_songs);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(adapter);
    }

    private void showSongMenu(int position) {
        // Out-of-range positions are ignored, and currentPosition keeps its old value.
        if (position < 0 || position >= musicList.size()) return;
        currentPosition = position;

        MediaFile mediaFile = musicList.get(position);
        SongActionDialog.newInstance(mediaFile.getName(), true, this).show(requireActivity().getSupportFragmentManager(), null);
    }

    private void confirmDeleteSong(MediaFile mediaFile) {
        // The song now playing cannot be deleted, so no confirmation dialog is shown for it.
        if (PlayerState.currentSongId == mediaFile.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }

        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.delete),
                getString(R.string.msg_confirm_delete_song),
                () -> deleteSong(mediaFile));
    }

    private void deleteSong(MediaFile mediaFile) {
        deleteSongFile(mediaFile);
    }

    private void deleteSongFile(MediaFile mediaFile) {
        File file = new File(mediaFile.getPath());
        // When the file is already gone, its records are still removed, but the failure message is
        // shown. When delete() returns false, nothing changes and no message is shown.
        if (file.exists()) {
            if (file.delete()) {
                PreferenceHelper.removeSongRecords(requireContext(), mediaFile.getId());
                // The queue is searched by id, and only the first match is removed.
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    if (mediaFile.getId() == PlayerState.queue.get(i).getId()) {
                        // Removes the highest index, the queue size before removal minus one.
                        // Example: with 5 queued songs, the value 4 leaves shuffleOrder.
                        int songRemoved = PlayerState.queue.size() - 1;
                        PlayerState.shuffleOrder.remove(Integer.valueOf(songRemoved));
                        PlayerState.queue.remove(mediaFile);
                        // Keeps currentPosition on the same song when an earlier entry goes.
                        // Example: playing at 3 and deleting 1 gives 2.
                        if (i < PlayerState.currentPosition) {
                            PlayerState.currentPosition--;
                        }
                        break;
                    }
                }
                ((MainActivity) requireActivity()).updateSong(mediaFile, true);
                // Positions shift after a removal, so the whole list is redrawn instead of one
                // row.
                adapter.notifyDataSetChanged();
                ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
            }
        } else {
            PreferenceHelper.removeSongRecords(requireContext(), mediaFile.getId());
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void showRenameDialog(MediaFile mediaFile) {
        DialogUtils.showInputDialog(getActivity(),
            getString(R.string.rename),
            mediaFile.getName(),
            getString(R.string.msg_song_title_empty),
            name -> renameSong(mediaFile, name));
    }

    private void renameSong(MediaFile mediaFile, String title) {
        String oldPath = mediaFile.getPath();
        // The extension is kept from the last dot, and the folder is kept up to the last slash.
        // Example: "/music/song.mp3" renamed to "Intro" gives ".mp3" and the new path
        // "/music/Intro.mp3".
        String type = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + title + type;

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        // The rename stops here instead of replacing another file that has the same name.
        if (newFile.exists()) {
            ToastUtils.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
            return;
        }

        // The MediaFile object takes the new name and path only after the file on disk has been
        // renamed.
        if (oldFile.renameTo(newFile)) {
            mediaFile.setName(title);
            mediaFile.setPath(newPath);
            // currentPosition is the row whose menu started this rename, so only that row is
            // redrawn.
            adapter.notifyItemChanged(currentPosition);

            // The queue entry is replaced and MainActivity is told only when the stored record was
            // updated too. Otherwise the failure message is shown even though the file was
            // renamed.
            if (PreferenceHelper.updateSongRecord(getActivity(), mediaFile)) {
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    if (mediaFile.getId() == PlayerState.queue.get(i).getId()) {
                        PlayerState.queue.set(i, mediaFile);
                        ((MainActivity) requireActivity()).updateSong(mediaFile, false);
                        break;
                    }
                }
                ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
            }
        } else {
            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    void refreshHighlight() {
        if (adapter != null) {
            // After playSongAt has recorded both the old and the new row, only those two rows are
            // redrawn. Any other call redraws the whole list.
            if (pendingIndex >= 0) {
                adapter.notifyItemChanged(pendingIndex);
                adapter.notifyItemChanged(pendingPosition);
                pendingIndex = -1;
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    void scrollToPlaying() {
        // The first row whose id matches the playing song is passed to the adapter's highlight.
        // Nothing happens when no row matches.
        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i).getId() == PlayerState.currentSongId) {
                adapter.highlight(i);
                break;
            }
        }
    }

    private void playSongAt(int position) {
        // This bounds check works on PlayerState.queue, which is the same list as musicList.
        if (PlayerState.queue.isEmpty() || position < 0 || position >= PlayerState.queue.size()) return;

        // Tapping the song that is already playing only resumes it if it was paused, and never
        // restarts it.
        if (musicList.get(position).getId() == PlayerState.currentSongId) {
            if (PlayerState.paused)
                PlaybackController.play(getActivity());
        } else {
            // Finds the row of the song that was playing before, so refreshHighlight can redraw
            // it. Example: song at row 2 playing, tap on row 5, gives pendingIndex 2,
            // pendingPosition 5, and PlayerState.currentPosition 5.
            int songPosition = 0;
            for (MediaFile mediaFile : musicList) {
                if (PlayerState.currentSongId == mediaFile.getId()) {
                    pendingIndex = songPosition;
                    break;
                }
                songPosition++;
            }

            pendingPosition = position;
            PlayerState.paused = false;
            // The shared playback state is set before PlaybackController.play, so the player
            // starts the newly chosen song.
            PlayerState.currentPosition = position;
            PlayerState.currentSongId = musicList.get(position).getId();
            PlaybackController.play(getActivity());
        }
    }

    @Override
    public void onAddToPlaylist() {
        // The chooser returns its result through onAddToPlaylist(long, String, long) or
        // onCreatePlaylist, carrying this song's id.
        PlaylistChooserDialog.newInstance(musicList.get(currentPosition).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onAddToQueue() {
    }

    @Override
    public void onPlayNext() {
    }

    @Override
    public void onSetAsRingtone() {
        // From Android 6.0 (API 23), setting the ringtone needs the user to grant write-settings
        // access. Below that version it is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            PreferenceHelper.setAsRingtone(requireContext(), musicList.get(currentPosition));
        }
    }

    private void openWriteSettings(DialogInterface dialog, int i) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(getActivity())) {
                    // The position is checked again because the list may have changed while the
                    // settings screen was open.
                    if (currentPosition >= 0 && currentPosition < musicList.size()) {
                        MediaFile mediaFile = musicList.get(currentPosition);
                        PreferenceHelper.setAsRingtone(requireContext(), mediaFile);
                    }
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onSend() {
        PreferenceHelper.shareFile(getActivity(), musicList.get(currentPosition).getPath());
    }

    @Override
    public void onDetails() {
        MediaFile mediaFile = musicList.get(currentPosition);
        // The message has three lines: artist, album and file path. The song name is used as the
        // dialog title.
        String message = getString(R.string.artist) + ": " + mediaFile.getArtist() + "\n"
                + getString(R.string.album) + ": " + mediaFile.getAlbum() + "\n"
                + getString(R.string.path) + ": " + mediaFile.getPath();
        DialogUtils.showMessageDialog(getActivity(), mediaFile.getName(), message, null);
    }

    @Override
    public void onRename() {
        MediaFile mediaFile = musicList.get(currentPosition);
        // Like delete, rename is refused for the song that is playing.
        if (mediaFile.getId() == PlayerState.currentSongId) {
            ToastUtils.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
        } else {
            showRenameDialog(mediaFile);
        }
    }

    @Override
    public void onDelete() {
        confirmDeleteSong(musicList.get(currentPosition));
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens the file.
        if (!PlayerState.paused)
            PlaybackController.pause(getActivity());

        String filename = musicList.get(currentPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", filename);
            // The editor gets the file path through the "file_name" extra. Errors thrown while
            // starting it are printed and otherwise ignored.
            startActivityForResult(intent, RINGDROID_EDIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        // This callback is for a playlist that already exists, so the user must confirm before it
        // is cleared and given only this song.
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        // The playlist is cleared before adding, so afterwards it holds just this song.
        // MainActivity is then told that playlists changed.
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }
}
