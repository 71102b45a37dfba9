/*
 * Shows one list of songs picked by the fragment arguments (all songs, a folder, favorites,
 * history, a playlist, an artist or an album) and loads it on a background thread into the `songs`
 * list that the RecyclerView adapter also holds. It keeps that list in step with the global
 * PlayerState queue and shuffle order. A tap on a row either resumes the current song or goes
 * through PrepareSongTask, which copies the list into PlayerState.queue and starts
 * PlaybackController. The row menu stores its index in selectedPosition, and every
 * SongActionDialog callback reads that index. Sort and shuffle choices are written to
 * SharedPreferences before the list is re-sorted or played.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.music.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.SongAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.Logger;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;
import com.zenlavex.hdplayer.ultravideo.musicplayer.view.ProgressDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener, PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {
    /**
     * querySongs appends songListId to these prefixes to build the selection, so an artist id of
     * 42 gives "artist_id = 42" (type 4) and an album id gives "album_id = 42" (type 5).
     */
    public static final String artistIdPrefix = "artist_id = ";
    public static final String albumIdPrefix = "album_id = ";

    /**
     * Argument key for the list type, which onCreate reads into musicListType.
     */
    private static final String musicListKey = "music_list";

    /**
     * Chooses the query in LoadSongsTask.querySongs: 8 folder, 1 favorites, 2 history, 3 playlist,
     * 4 artist, 5 album, and any other value all songs.
     */
    private int musicListType = 0;
    private String title; // title
    /**
     * Id of the playlist, artist or album shown here. It is copied to PlayerState.queueListId so
     * that playSong can tell whether the current queue came from this list.
     */
    private long songListId;
    /**
     * Stays 0 until querySongs sets it to the branch it took, with 7 for the default branch.
     * playSong compares it with PlayerState.queueSongType.
     */
    private int songType = 0;
    /**
     * Only newInstanceWithFolder sets this, so it is null for every other list; it is copied into
     * PlayerState.queueFolderPath.
     */
    private String folderPath = null; // folder song

    /**
     * Set in onAttach only when the host is a MainActivity, otherwise it stays null.
     */
    private MainActivity activity = null;
    private View loadingView;
    private View emptyView;
    private SongAdapter songAdapter;
    private RecyclerView recyclerView;
    /**
     * The same list object the adapter was built with in initViews, so it is only changed in place
     * (clear, addAll, set, remove) and then the adapter is notified.
     */
    private List<MediaFile> songs;
    private SharedPreferences prefs;

    /**
     * Adapter index of the row whose menu was last opened. Every SongActionDialog callback and
     * renameSong read it, and it defaults to 0.
     */
    private int selectedPosition = 0;

    /**
     * Stores list type, title and id as arguments so they survive re-creation; no folder path is
     * stored, so folderPath stays null.
     */
    public static SongListFragment newInstance(int musicList, String title, long id) {
        SongListFragment listMusicFragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(musicListKey, musicList);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", id);
        listMusicFragment.setArguments(bundle);
        return listMusicFragment;
    }

    /**
     * Used for folder lists (type 8 in querySongs), where folderPath is the value passed to
     * MediaLibrary.getSongsInFolder.
     */
    public static SongListFragment newInstanceWithFolder(int musicList, String title, long songListId, String folderPath) {
        SongListFragment listMusicFragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(musicListKey, musicList);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", songListId);
        bundle.putString("folder_path", folderPath);
        listMusicFragment.setArguments(bundle);
        return listMusicFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, and type 0 falls through to the
        // all-songs branch.
        if (getArguments() != null) {
            this.title = getArguments().getString("title");
            this.songListId = getArguments().getLong("song_list_id");
            this.musicListType = getArguments().getInt(musicListKey);
            this.folderPath = getArguments().getString("folder_path");
        }

        // Each creation copies the saved shuffle flag into the global PlayerState.shuffle,
        // defaulting to false.
        prefs = PreferenceHelper.getPreferences(getActivity());
        PlayerState.shuffle = prefs.getBoolean("pref_shuffle", false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The thread pool executor lets this load run alongside other AsyncTasks instead of waiting
     * behind them. clearHistory also calls it to reload.
     */
    void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the first entry with the same id and redraws only that row. An id that is not in
     * the list changes nothing.
     */
    void updateSong(MediaFile song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                songAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * List.remove matches through equals and removes the first match only. The whole list is
     * redrawn even when nothing was removed.
     */
    void removeSong(MediaFile song) {
        songs.remove(song);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Highlights the row whose id equals PlayerState.currentSongId. When no row matches, it still
     * redraws every row, and that redraw is all that sets it apart from markPlayingSong.
     */
    void highlightPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.currentSongId) {
                songAdapter.highlight(i);
                return;
            }
        }
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Same search as highlightPlayingSong, but when no row matches nothing is redrawn.
     */
    void markPlayingSong() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlayerState.currentSongId) {
                songAdapter.highlight(i);
                break;
            }
        }
    }

    /**
     * The stored field and order (0 and 0 when unset) go into MediaFile's static sort fields
     * first, so they are in place before Collections.sort orders the list by MediaFile's natural
     * ordering.
     */
    private void sortSongs() {
        final SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
        MediaFile.sortField = prefs.getInt("pref_sort_by", 0);
        MediaFile.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(songs);
        songAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the adapter on the shared songs list, wires row taps to playSong and menu taps to
     * showSongMenu, then starts the first load.
     */
    protected void initViews(View view) {
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.rv_list_songs);

        songs = new ArrayList<>();
        songAdapter = new SongAdapter(getContext(), songs, this::playSong);
        songAdapter.setOnMenuClickListener(position -> showSongMenu(position));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(songAdapter);

        // This must be found before loadSongs, because LoadSongsTask.onPreExecute runs during
        // executeOnExecutor and uses loadingView at once.
        loadingView = view.findViewById(R.id.loading_layout);
        loadSongs();
    }

    /**
     * The position is stored before the dialog opens because the dialog's callbacks receive no
     * position and read selectedPosition instead.
     */
    private void showSongMenu(int position) {
        selectedPosition = position;
        SongActionDialog.newInstance(songs.get(position).getName(), false, this)
                .show(activity.getSupportFragmentManager(), null);
    }

    /**
     * The song that is currently playing cannot be deleted. Any other song is deleted only after
     * the user confirms.
     */
    private void confirmDelete(final MediaFile song) {
        if (PlayerState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.delete), getString(R.string.msg_confirm_delete_song), () -> deleteSong(song));
    }

    private void deleteSong(MediaFile song) {
        deleteSongFile(song);
    }

    /**
     * On a successful file delete, it removes the stored records, drops the song from the queue,
     * removes it from this list, shows the empty view if the list is now empty and updates a
     * DetailFragment's count. If the file does not exist, only the records are removed and a
     * failure message is shown.
     */
    private void deleteSongFile(MediaFile song) {
        File file = new File(song.getPath());
        if (file.exists()) {
            boolean rs = file.delete();
            if (rs) {
                PreferenceHelper.removeSongRecords(requireContext(), song.getId());
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    if (song.getId() == PlayerState.queue.get(i).getId()) {
                        // Integer.valueOf selects the remove(Object) overload, so this drops the
                        // entry whose value is the last queue index, not the entry at that
                        // position. It runs before queue.remove, so size() still counts the
                        // deleted song: with five queued songs, the value 4 is dropped.
                        PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                        PlayerState.queue.remove(i);
                        // A song removed before the current position moves the playing song one
                        // slot down, so currentPosition follows it.
                        if (i < PlayerState.currentPosition)
                            --PlayerState.currentPosition;
                        break;
                    }
                }
                activity.onPlaybackUpdate();
                this.songs.remove(song);
                this.songAdapter.notifyDataSetChanged();
                if (this.songs.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                ToastUtils.show(requireContext(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);

                // Only a DetailFragment in content_layout is updated, and it gets this list's new
                // size.
                final Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
                if(fragment instanceof DetailFragment){
                    final DetailFragment detailFragment = (DetailFragment) fragment;
                    detailFragment.setSongCount(songs.size());
                }
            } else {
                ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            }
        } else {
            // Records for an id whose file is already gone are still removed, yet the user sees
            // the failure message.
            PreferenceHelper.removeSongRecords(requireContext(), song.getId());
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void showRenameDialog(final MediaFile song) {
        DialogUtils.showInputDialog(getActivity(), getString(R.string.rename),
                song.getName(), getString(R.string.msg_song_title_empty), (name) -> renameSong(song, name));
    }

    /**
     * Keeps the directory and the extension and swaps in the new name. For example, "/music/a.mp3"
     * renamed to "b" becomes "/music/b.mp3".
     */
    private void renameSong(MediaFile song, String newName) {
        String oldPath = song.getPath();
        String extension = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + extension;
        File fromFile = new File(oldPath);
        File toFile = new File(newPath);
        // A file that already has the target name is never overwritten, because this check comes
        // before renameTo.
        if (toFile.exists()) {
            ToastUtils.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
        } else if (fromFile.renameTo(toFile)) {
            song.setName(newName);
            song.setPath(newPath);
            songAdapter.notifyItemChanged(selectedPosition);
            // The queued copy is replaced only when the stored record updates. If the record
            // update fails, the file keeps its new name but the failure message still shows.
            boolean rs = PreferenceHelper.updateSongRecord(getActivity(), song);
            if (rs) {
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    if (song.getId() == PlayerState.queue.get(i).getId()) {
                        PlayerState.queue.set(i, song);
                        activity.onPlaybackUpdate();
                        break;
                    }
                }
                ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else
                ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        } else
            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
    }

    /**
     * Plays the whole list in shuffle mode and expands the player panel.
     */
    void shuffleAll() {
        if (songs.isEmpty()) {
            ToastUtils.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
            return;
        }
        // The flag goes into both global state and preferences, so the next onCreate reads it
        // back. The queue is then replaced with this list and shuffleOrder is emptied before
        // PlaybackController.playShuffle receives the list id.
        PlayerState.shuffle = true;
        prefs.edit().putBoolean("pref_shuffle", true).apply();
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);
        PlayerState.shuffleOrder.clear();
        PlaybackController.playShuffle(getActivity(), songListId);
        if (activity != null) {
            activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * Play this song after finish prepare resource
     *
     * @param position position song
     */
    private void playSong(int position) {
        // MainActivity.isRunning acts as a one-shot flag: the first tap while it is set shows an
        // ad and clears it, so later taps skip the ad.
        if (MainActivity.isRunning) {
            if (activity != null) {
                activity.showAd();
            }
            MainActivity.isRunning = false;
        }

        // Positions outside the list are ignored, but only after the ad check has run.
        if (position >= songs.size() || position < 0) return;

        // the tapped song is the one already playing
        long playingId = songs.get(position).getId();
        if (playingId == PlayerState.currentSongId) {
            // Tapping the current song while it plays does nothing.
            if (!PlayerState.paused) return;
            // rebuild the queue when it belongs to another list
            if (PlayerState.queueSongType != songType
                    || songListId != PlayerState.queueListId
                    || PlayerState.queue.size() == 1) {
                // A one-song queue is rebuilt too, so resuming from it brings back this whole
                // list.
                PlayerState.queue.clear();
                PlayerState.queue.addAll(songs);

                PlayerState.queueListId = songListId;
                PlayerState.currentPosition = position;
                PlayerState.currentSongId = songs.get(position).getId();
                PlayerState.queueSongType = songType;

                // The order is rebuilt for the new queue, then the tapped index is removed from
                // it; the cast picks remove(Object), so position 2 removes the value 2 and not the
                // third entry.
                PlayerState.shuffleOrder.clear();
                PlayerState.shuffleQueue();
                PlayerState.shuffleOrder.remove((Integer) position);

                activity.onPlaybackUpdate();

                PlayerState.queueListId = songListId;
                PlayerState.queueFolderPath = folderPath;
                PlayerState.queueSongType = songType;

                // The queue's list id, folder, position and song type are saved under
                // song_list_id, path_folder, song_pos and song_type.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("song_list_id", PlayerState.queueListId);
                editor.putString("path_folder", PlayerState.queueFolderPath);
                editor.putInt("song_pos", PlayerState.currentPosition);
                editor.putInt("song_type", PlayerState.queueSongType);
                editor.apply();
            }
            // Whether or not the queue was rebuilt, the paused current song resumes here.
            PlaybackController.play(getActivity());
            return;
        }

        // prepare this song
        new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The four sort items map to (field, order) pairs: A–Z is (0,0), Z–A (0,1), time ascending
        // (1,0) and time descending (1,1).
        switch (menuItem.getItemId()) {
            case R.id.menu_sort_by_az:
                saveSortPrefs(0, 0);
                return true;
            case R.id.menu_sort_by_za:
                saveSortPrefs(0, 1);
                return true;
            case R.id.menu_sort_order_time_asc:
                saveSortPrefs(1, 0);
                return true;
            case R.id.menu_sort_order_time_desc:
                saveSortPrefs(1, 1);
                return true;

            case R.id.action_search:
                // Search is added on top of content_layout with a back-stack entry, so Back
                // returns to this list.
                activity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, SearchFragment.newInstance())
                        .addToBackStack(null).commit();
                return true;

            case R.id.action_delete:
                // A missing or empty history string means there is nothing to clear, so no confirm
                // dialog is shown.
                if (prefs.getString("pref_list_history", "").equals("")) {
                    ToastUtils.show(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    confirmClearHistory();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Each value is written with its own apply(). apply updates the in-memory preferences at once,
     * so sortSongs reads the new values back right away.
     */
    private void saveSortPrefs(int field, int order) {
        prefs.edit().putInt("pref_sort_by", field).apply();
        prefs.edit().putInt("pref_sort_order", order).apply();
        sortSongs();
    }

    private void confirmClearHistory() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history), () -> clearHistory());
    }

    /**
     * Empties the stored history and then reloads, so a history list ends up showing the empty
     * view.
     */
    private void clearHistory() {
        prefs.edit().putString("pref_list_history", "").apply();
        loadSongs();
        ToastUtils.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
    }

    @Override
    public void onPlayNext() {
        // Moves the selected song to the slot right after the current one. The current song itself
        // is refused.
        final MediaFile song = songs.get(selectedPosition);
        if (song.getId() == PlayerState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                // Same index shift as on delete: removing an earlier entry keeps currentPosition on
                // the playing song.
                if (i < PlayerState.currentPosition)
                    --PlayerState.currentPosition;
                // Same remove(Object) use as in deleteSongFile: the value equal to the last queue
                // index is dropped while size() still includes the removed song.
                PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                PlayerState.queue.remove(i);
            }
        }
        // The insert happens after any earlier copy has been removed and currentPosition has been
        // adjusted, so the song lands directly after the playing one.
        PlayerState.queue.add(PlayerState.currentPosition + 1, song);

        // Indices above currentPosition move up by one to match the insert. With currentPosition 2 and
        // five songs, the song goes in at 3, shuffle entries 3 and 4 become 4 and 5, and then 3 is
        // put first.
        for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
            Integer index = PlayerState.shuffleOrder.get(i);
            if (index > PlayerState.currentPosition) {
                PlayerState.shuffleOrder.set(i, index + 1);
            }
        }

        PlayerState.shuffleOrder.add(0, PlayerState.currentPosition + 1);

        activity.onPlaybackUpdate();
        ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        // An ad is shown only when the current time in milliseconds is even.
        if(System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    @Override
    public void onAddToQueue() {
        // Appends the selected song to the end of the queue unless it is playing or already
        // queued. A five-song queue becomes six, and the value 5 is added to shuffleOrder.
        final MediaFile song = songs.get(selectedPosition);
        if (song.getId() == PlayerState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        PlayerState.queue.add(song);
        PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);
        activity.onPlaybackUpdate();
        ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        // Same even-millisecond check before showing an ad as in onPlayNext.
        if(System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    @Override
    public void onAddToPlaylist() {
        // The chooser gets only the song id. It answers through onAddToPlaylist(long, String,
        // long) or onCreatePlaylist.
        final MediaFile selected = songs.get(selectedPosition);
        PlaylistChooserDialog.newInstance(selected.getId(), this).show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // Before API 23 (M) there is no runtime grant for writing system settings, so the flag
        // stays true and the ringtone is set at once.
        boolean setting = true; // in Android M or up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setting = Settings.System.canWrite(getActivity());
        }
        if (!setting) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
            // The button opens the system write-settings screen. Its result comes back to
            // onActivityResult, which sets the ringtone if permission was granted.
            builder.setPositiveButton(R.string.goto_settings, (dialog, which) -> openWriteSettings(dialog, which));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            PreferenceHelper.setAsRingtone(requireContext(), songs.get(selectedPosition));
        }
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        // The "package:" URI makes the settings screen open on this app's own entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(intent, MusicListFragment.REQUEST_CODE_WRITE_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is the one openWriteSettings uses. The bounds check covers a list that
        // changed while the settings screen was open.
        if (requestCode == MusicListFragment.REQUEST_CODE_WRITE_SETTINGS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedPosition >= 0 && selectedPosition < songs.size())
                    PreferenceHelper.setAsRingtone(requireContext(), songs.get(selectedPosition));
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSend() {
        // Shares the file at the selected song's path.
        PreferenceHelper.shareFile(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onDetails() {
        // The message puts artist, album and path on separate lines, and the song name is the
        // dialog title.
        final MediaFile song = songs.get(selectedPosition);
        final String message = getString(R.string.artist) + ": " + song.getArtist() + "\n" + getString(R.string.album) + ": " + song.getAlbum()
                + "\n" + getString(R.string.path) + ": " + song.getPath();
        DialogUtils.showMessageDialog(getActivity(), song.getName(), message, null);
    }

    @Override
    public void onRename() {
        // Renaming the playing song is refused before the input dialog opens.
        final MediaFile song = songs.get(selectedPosition);
        if (song.getId() == PlayerState.currentSongId) {
            ToastUtils.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
            return;
        }
        showRenameDialog(song);
    }

    @Override
    public void onDelete() {
        // All checks, including the playing-song rule, happen in confirmDelete.
        confirmDelete(songs.get(selectedPosition));
    }

    @Override
    public void onCut() {
        // Playback is paused before the editor opens. The file path is passed in the "file_name"
        // extra with ACTION_EDIT.
        if (!PlayerState.paused) PlaybackController.pause(getActivity());
        String path = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("file_name", path);
            // onActivityResult handles only the write-settings request, not the editor's.
            startActivityForResult(intent, MusicListFragment.RINGDROID_EDIT);
            if (activity != null) activity.showAd();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Couldn't start editor");
        }
    }

    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        // The chooser calls this for the overwrite case. Nothing changes until the user confirms
        // in the dialog.
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    /**
     * Clears the playlist by id and then adds the song by name, so the id and the name must refer
     * to the same playlist.
     */
    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
    }

    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        // An ad can show only when the add returns true and the current time in milliseconds is
        // even.
        if (MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId)){
            if(System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showAd();
            }
        }
    }

    /**
     * onPreExecute shows the loading view on the main thread, the query runs on a worker thread,
     * and showSongs fills the shared list back on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<MediaFile>> {

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<MediaFile> doInBackground(Void... params) {
            return querySongs(params);
        }

        @Override
        protected void onPostExecute(List<MediaFile> songList) {
            showSongs(songList);
        }

        /**
         * songType is set here as a side effect on the worker thread, and playSong later reads it
         * on the main thread.
         */
        protected List<MediaFile> querySongs(Void... params) {
            List<MediaFile> songList;
            switch (musicListType) {
                case 8:
                    songType = 8;
                    songList = MediaLibrary.getSongsInFolder(getContext(), folderPath);
                    break;
                case 1:
                    songType = 1;
                    songList = MediaLibrary.getFavoriteSongs(getContext());
                    break;
                case 2:
                    songType = 2;
                    songList = MediaLibrary.getHistorySongs(getContext());
                    break;
                case 3:
                    songType = 3;
                    songList = MediaLibrary.getPlaylistSongs(getContext(), songListId);
                    break;
                case 4:
                    songType = 4;
                    songList = MediaLibrary.querySongs(getContext(), artistIdPrefix + songListId);
                    break;
                case 5:
                    songType = 5;
                    songList = MediaLibrary.querySongs(getContext(), albumIdPrefix + songListId);
                    break;
                default:
                    songType = 7;
                    songList = MediaLibrary.querySongs(getContext(), null);
            }
            return songList;
        }

        protected void showSongs(List<MediaFile> songList) {
            loadingView.setVisibility(View.GONE);
            // On an empty or null result, songs is emptied too. Only the empty view shows,
            // because onPreExecute hid the list.
            if (songList == null || songList.isEmpty()) {
                songs.clear();
                songAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // The contents are replaced in place, so the adapter keeps holding the same list
                // object.
                recyclerView.setVisibility(View.VISIBLE);
                songs.clear();
                songs.addAll(songList);
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows a progress dialog and records the tapped position; all queue changes and playback
     * happen in onPostExecute on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {

        ProgressDialog progressDialog;

        int position = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialogHelper.show(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The background step only stores the position; prepareSong assigns it again from the
            // same value.
            position = params[0];
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The shared queue is changed on the main thread only, where the lists read it.
            finishPreparing(prepareSong(position));
        }

        /**
         * Replaces the queue with this list and points the current position, song id, list id,
         * folder and type at the tapped row.
         */
        protected Void prepareSong(Integer... params) {
            position = params[0];
            PlayerState.queue.clear();
            PlayerState.queue.addAll(songs);
            PlayerState.queueListId = songListId;
            PlayerState.queueFolderPath = folderPath;
            // The paused flag is cleared for the new queue; play() in onPostExecute starts it.
            PlayerState.paused = false;
            PlayerState.currentPosition = position;
            PlayerState.currentSongId = songs.get(position).getId();
            PlayerState.queueSongType = songType;
            return null;
        }

        protected void finishPreparing(Void aVoid) {
            // The dialog is dismissed only if it is still showing. Then the tapped row is
            // highlighted and playback starts.
            if (progressDialog.isShowing()) progressDialog.dismiss();
            songAdapter.highlight(position);
            PlaybackController.play(getActivity());
        }
    }
}
