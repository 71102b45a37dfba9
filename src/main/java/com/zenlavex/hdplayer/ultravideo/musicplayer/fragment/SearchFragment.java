/*
 * Searches the device's songs by name and lets the user play a match or act on it. When the view
 * is created, a background task loads every song through MediaLibrary into allSongs. Each change
 * to the query text rebuilds filteredSongs, the list the adapter shows, from allSongs. Tapping a
 * row replaces the shared PlayerState queue with that one song, starts playback, expands the
 * player panel and pops this fragment. The row menu opens SongActionDialog, whose argument-less
 * callbacks act on the song at selectedPosition in filteredSongs.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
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
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements PlaylistChooserDialog.PlaylistChooserListener, SongActionDialog.SongActionListener {

    private SearchView searchView;
    private View loadingLayout;
    private View emptyView;
    private RecyclerView recyclerView;

    /**
     * allSongs holds the full loaded result. filteredSongs is the list handed to the adapter in
     * setupViews and is only cleared and refilled afterwards, never reassigned, so
     * notifyDataSetChanged is enough to refresh the rows.
     */
    private List<MediaFile> allSongs;
    private List<MediaFile> filteredSongs;
    private SongAdapter adapter;

    /**
     * This is the index into filteredSongs of the row whose menu was last opened. It is set in
     * showSongMenu and read by every SongActionDialog callback and by onActivityResult. It is 0
     * until a menu is opened.
     */
    private int selectedPosition;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search,
                container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view,
                savedInstanceState);
        setupToolbar(view);
        setupViews(view);

        // setupViews must run before this line, because onPreExecute calls showLoading, which
        // touches the views. The task holds the fragment weakly, so if the fragment is gone when
        // the load finishes, the result is dropped.
        SongLoadTask songLoadTask = new SongLoadTask(this);
        songLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View contentView) {
        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        closeSearch();
    }

    /**
     * Initializes views
     */
    private void setupViews(View contentView) {
        // Searching
        searchView = contentView.findViewById(R.id.search);
        // Expands the search field at once so the user can type without tapping it first.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Filtering runs on every keystroke, so results update live. Submitting does nothing
            // more, and returning true consumes the event.
            @Override
            public boolean onQueryTextChange(String query) {
                filterSongs(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }
        });

        loadingLayout = contentView.findViewById(R.id.loading_layout);
        emptyView = contentView.findViewById(R.id.text_no_item);
        recyclerView = contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView,
                                             int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hide keyboard when scrolling
                searchView.clearFocus();
            }
        });

        allSongs = new ArrayList<>();
        filteredSongs = new ArrayList<>();
        // Row taps call playSong and menu taps call showSongMenu, both with the adapter position,
        // which indexes filteredSongs.
        adapter = new SongAdapter(getContext(),
                filteredSongs,
                i -> playSong(i));
        adapter.setOnMenuClickListener(i -> showSongMenu(i));
        recyclerView.setAdapter(adapter);
    }

    private void showSongMenu(int position) {
        // The position is stored because the dialog's callbacks receive no argument; they read
        // filteredSongs at selectedPosition.
        selectedPosition = position;
        SongActionDialog songActionDialog = SongActionDialog.newInstance(filteredSongs.get(position).getName(),
                false,
                true,
                this);
        songActionDialog.show(requireActivity().getSupportFragmentManager(),
                null);
    }

    /**
     * Searching songs by given string
     */
    private void filterSongs(String query) {
        // filteredSongs is rebuilt from allSongs on each call, so the result does not depend on
        // the previous query. Matching is a case-insensitive substring test on the name; for
        // example, the query "LOVE" matches "Endless Love".
        filteredSongs.clear();

        // A blank or whitespace-only query restores the full list.
        if (query.trim().equals("")) {
            filteredSongs.addAll(allSongs);
        } else {
            for (MediaFile song : allSongs) {
                if (song.getName().toLowerCase().contains(query.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }

        // An empty result hides the list and shows the empty message, and a non-empty one does the
        // reverse. loadingLayout is left as it is.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Plays song at given index
     */
    private void playSong(int position) {
        // Rejects any position outside filteredSongs and shows a toast instead of playing.
        if (position < 0 || position >= filteredSongs.size()) {
            ToastUtils.show(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
            return;
        }

        // Create new queue
        PlayerState.shuffle = false;
        // The queue becomes just this song, so currentPosition 0 points at it.
        PlayerState.queue.clear();
        PlayerState.queue.add(filteredSongs.get(position));
        PlayerState.currentPosition = 0;
        // currentSongId is the value onPlayNext and onAddToQueue compare against when they refuse
        // the current song.
        PlayerState.queueListId = -1;
        PlayerState.queueSongType = 7;
        PlayerState.currentSongId = filteredSongs.get(position).getId();
        adapter.notifyDataSetChanged();

        // Play song
        PlaybackController.play(getActivity());

        // Show player
        MainActivity activity = (MainActivity) requireActivity();
        // The host must be a MainActivity, or this cast throws ClassCastException. Expanding the
        // panel brings the player into view.
        activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        // The search screen is removed only after playback has been started and the panel
        // expanded.
        closeSearch();
    }

    /**
     * Close search
     */
    private void closeSearch() {
        // Used by both the toolbar back button and playSong. It collapses the search view, then
        // pops this fragment off the activity's back stack.
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Moves the song to play right after the current one. The current song itself is refused. An
     * existing copy is removed first, and currentPosition drops by one if that copy sat before it.
     * Example: with queue [A,B,C,D] at position 2 (C), choosing B removes index 1, the position
     * becomes 1, and B is inserted at 2, giving [A,C,B,D].
     */
    @Override
    public void onPlayNext() {
        MediaFile song = filteredSongs.get(selectedPosition);
        // Songs are compared by id rather than by object, so a different MediaFile instance for
        // the current song is still refused.
        if (song.getId() == PlayerState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                if (i < PlayerState.currentPosition) {
                    PlayerState.currentPosition -= 1;
                }
                PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                PlayerState.queue.remove(i);
            }
        }

        // The insert index uses currentPosition after any decrement above, so the song lands
        // directly after the song that is playing.
        PlayerState.queue.add(PlayerState.currentPosition + 1, song);
        // Indices in shuffleOrder above the current position shift up by one to make room for the
        // insert, and the new slot goes to the front of shuffleOrder.
        for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
            Integer order = PlayerState.shuffleOrder.get(i);
            if (order > PlayerState.currentPosition) {
                PlayerState.shuffleOrder.set(i, order + 1);
            }
        }
        PlayerState.shuffleOrder.add(0, PlayerState.currentPosition + 1);

        ((MainActivity) requireActivity()).onPlaybackUpdate();
        ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Appends the song to the end unless it is the current song or already queued, matched by id.
     * Its new index, size - 1, is appended to shuffleOrder.
     */
    @Override
    public void onAddToQueue() {
        MediaFile song = filteredSongs.get(selectedPosition);
        if (song.getId() == PlayerState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        boolean inQueue = false;
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == song.getId()) {
                inQueue = true;
                break;
            }
        }
        if (!inQueue) {
            PlayerState.queue.add(song);
            // Appending leaves every earlier index valid, so, unlike onPlayNext, no shuffleOrder
            // entries need shifting.
            PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);
            ((MainActivity) requireActivity()).onPlaybackUpdate();
            ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAddToPlaylist() {
        // Only the song id is passed. The chooser reports back through onAddToPlaylist(long,
        // String, long) for an existing playlist or through onCreatePlaylist for a new one.
        PlaylistChooserDialog dialog = PlaylistChooserDialog.newInstance(filteredSongs.get(selectedPosition).getId(),
                this);
        dialog.show(requireActivity().getSupportFragmentManager(),
                null);
    }

    @Override
    public void onSetAsRingtone() {
        // From Android 6.0 (M), changing the ringtone needs the write-settings grant, which can
        // only be given on the system settings screen. Below M, the ringtone is set directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                // Show dialog direct to setting detail
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
                // The settings screen returns to onActivityResult, which checks the grant again
                // and then sets the ringtone for selectedPosition.
                builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
                builder.setNegativeButton(android.R.string.cancel,
                        null);
                builder.show();
            } else {
                PreferenceHelper.setAsRingtone(requireContext(),
                        filteredSongs.get(selectedPosition));
            }
        } else {
            PreferenceHelper.setAsRingtone(requireContext(),
                    filteredSongs.get(selectedPosition));
        }
    }

    private void openWriteSettings(DialogInterface dialog,
                                   int which) {
        // Opens the write-settings screen for this app only. The request code must match the check
        // in onActivityResult.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
        startActivityForResult(intent,
                MusicListFragment.REQUEST_CODE_WRITE_SETTINGS);
    }

    @Override
    public void onSend() {
        MediaFile song = filteredSongs.get(selectedPosition);
        PreferenceHelper.shareFile(getActivity(),
                song.getPath());
    }

    /**
     * Only the write-settings return is handled. The permission is checked again with
     * canWrite because the result code does not report whether it was granted.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // After write setting permission settings
        if (requestCode == MusicListFragment.REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(getActivity())) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.write_settings_permission_denied),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The bounds are checked again because filteredSongs may have changed while
                    // the settings screen was open.
                    if (selectedPosition >= 0 && selectedPosition < filteredSongs.size()) {
                        PreferenceHelper.setAsRingtone(requireContext(),
                                filteredSongs.get(selectedPosition));
                    }
                }
            }
        }
    }

    @Override
    public void onDetails() {
        MediaFile song = filteredSongs.get(selectedPosition);
        // The three fields go on separate lines. A null field prints as the text "null", because
        // %s formats null that way.
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s",
                song.getArtist(),
                song.getAlbum(),
                song.getPath());
        DialogUtils.showMessageDialog(getActivity(),
                song.getName(),
                message,
                null);
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onRename() {
    }

    /**
     * Playback is paused unless it already is. A failure to launch the editor is logged, not
     * thrown, so the screen stays usable.
     */
    @Override
    public void onCut() {
        if (!PlayerState.paused) {
            PlaybackController.pause(getActivity());
        }

        // The path is read before the try block, so an out-of-range selectedPosition throws here
        // instead of being caught and logged.
        String path = filteredSongs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(),
                    RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent",
                    false);
            intent.putExtra("file_name",
                    path);
            // The editor's request code is not handled in onActivityResult, so the editor's result is
            // ignored here.
            startActivityForResult(intent,
                    MusicListFragment.RINGDROID_EDIT);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid",
                    "Couldn't start editor");
        }
    }

    @Override
    public void onAddToPlaylist(long id,
                                 String playlistName,
                                 long songId) {
        // This callback handles a playlist that already exists. replacePlaylist runs only after
        // the user confirms the overwrite.
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> replacePlaylist(id,
                        playlistName,
                        songId));
    }

    private void replacePlaylist(long id,
                                 String playlistName,
                                 long songId) {
        // The playlist with this id is cleared first, and the song is then added by name. The
        // order matters: clearing second would remove the song again whenever the name and id
        // refer to the same playlist.
        MediaLibrary.clearPlaylist(getActivity(),
                id);
        MediaLibrary.addSongToPlaylist(getActivity(),
                playlistName,
                songId);
    }

    @Override
    public void onCreatePlaylist(String name,
                              long songId) {
        // A new playlist needs no confirmation. MediaLibrary is given the name here, not an id.
        MediaLibrary.addSongToPlaylist(getActivity(),
                name,
                songId);
    }

    /**
     * AsyncTask to load song
     */
    private static class SongLoadTask extends AsyncTask<Void, Void, List<MediaFile>> {

        /**
         * The fragment is held weakly so a pending load does not keep a destroyed fragment alive.
         * Each callback checks for null and skips its work if the fragment has gone.
         */
        WeakReference<SearchFragment> fragmentRef;

        /**
         * Constructor
         */
        SongLoadTask(SearchFragment searchFragment) {
            fragmentRef = new WeakReference<>(searchFragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef != null) {
                SearchFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    fragment.showLoading();
                }
            }
        }

        @Override
        protected List<MediaFile> doInBackground(Void... params) {
            if (fragmentRef != null) {
                SearchFragment loadingFragment = fragmentRef.get();

                if (loadingFragment != null) {
                    // Runs off the main thread. A null return is treated by onSongsLoaded the same
                    // as an empty list.
                    return MediaLibrary.querySongs(loadingFragment.getContext(), null);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<MediaFile> results) {
            if (fragmentRef != null) {
                SearchFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    // Runs on the main thread, where updating views is allowed.
                    fragment.onSongsLoaded(results);
                }
            }
        }
    }

    /**
     * Called when song has been loaded
     */
    private void onSongsLoaded(List<MediaFile> songs) {
        // Null and empty results both leave allSongs empty, so any later query also shows the
        // empty message. A query typed during loading is not reapplied; filteredSongs is reset to
        // every song.
        loadingLayout.setVisibility(View.GONE);
        if (songs == null || songs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);

        allSongs.clear();
        allSongs.addAll(songs);

        filteredSongs.clear();
        filteredSongs.addAll(songs);

        adapter.notifyDataSetChanged();
    }

    private void showLoading() {
        // Only the loading layout stays visible. onSongsLoaded hides it again, and later
        // filterSongs calls decide between the list and the empty message.
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }
}
