/*
 * Shows the videos that lie directly in one folder, read from MediaStore on a background task,
 * with a search filter, pull-to-refresh and per-video actions. newInstance puts the folder path
 * and title into the arguments, onCreate reads them, and onViewCreated builds the toolbar and the
 * list and starts the first load. LoadVideosTask queries off the main thread and hands its result
 * to the adapter on the main thread, reapplying the current searchQuery. A tap pauses music
 * playback, records the video in history and opens ExoPlayerActivity. The options button stores
 * selectedIndex, which the detail, share, rename and delete callbacks use to pick the video from
 * videos.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.VideoAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.exoplayer.ExoPlayerActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.FileUriUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaStoreUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaRecord;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    /**
     * Folder whose direct children are listed; LoadVideosTask uses it both to query MediaStore and
     * to strip the folder prefix from each path.
     */
    private String folderPath;
    private String title;

    private SearchView searchView;
    /**
     * Current search text, kept so each reload can reapply it; it starts empty and is reset when
     * the search view closes.
     */
    private String searchQuery = "";
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;

    private VideoAdapter adapter;
    /**
     * List handed to the adapter when it is built; click positions and selectedIndex index into
     * it.
     */
    private List<MediaRecord> videos;
    /**
     * Position of the video whose options were opened; it is set before the action dialog shows
     * and read by every action callback.
     */
    private int selectedIndex;

    /**
     * Creates the fragment with the folder path and toolbar title stored under the keys that
     * onCreate reads back.
     */
    public static VideoListFragment newInstance(String folderPath, String title) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("folder_path", folderPath);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from the arguments, which survive the fragment being recreated.
        folderPath = requireArguments().getString("folder_path");
        title = requireArguments().getString("title");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // A pull gesture starts a fresh LoadVideosTask; the layout shows its own spinner, and
        // updateUiAfterLoad stops it.
        swipeRefreshLayout.setOnRefreshListener(this::loadVideos);

        emptyView = view.findViewById(R.id.text_no_item);

        final RecyclerView videoRecyclerView = view.findViewById(R.id.rv_videos);
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setOnVideoClickListener(new VideoAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // Pauses the music player, if it is running, before video playback begins.
                if (!PlayerState.paused) {
                    PlaybackController.pause(getContext());
                }
                PreferenceHelper.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();
                // Guards against a position outside the list, so a stale click does nothing beyond
                // the pause and the preference write.
                if (position < videos.size() && position >= 0) {
                    MediaRecord video = videos.get(position);
                    // Passes the id with a trailing comma, which is the form saveToHistory stores
                    // each entry in.
                    saveToHistory(video.getId() + ",");
                    Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
                    intent.putExtra("video_name", video.getName());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onOptionsClick(int index) {
                selectedIndex = index;
                // This fragment is the dialog's listener, so the chosen action arrives in
                // onDetail, onShare, onRename or onDelete.
                VideoActionDialog.newInstance(VideoListFragment.this).show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        videoRecyclerView.setAdapter(adapter);

        // Calling loadVideos directly does not show the refresh spinner, so it is turned on here;
        // updateUiAfterLoad turns it off.
        swipeRefreshLayout.setRefreshing(true);
        loadVideos();
    }

    // History is a comma-separated list of video ids, newest first, kept to 20 entries
    private void saveToHistory(String idList) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
        String historyString = prefs.getString("pref_list_history_video", "");
        // With an empty history, idList is stored alone.
        if (!"".equals(historyString)) {
            // Worked case: idList "5," and stored "3,5,7," give ",3,5,7,", which contains ",5,".
            // Replacing that with "," and dropping the first character leaves "3,7,", so the
            // result is "5,3,7,", and the id moves to the front without a duplicate. The leading
            // comma keeps "5," from matching inside "15,".
            String history = "," + historyString;
            if (history.contains("," + idList)) {
                historyString = history.replace("," + idList, ",").substring(1);
            }
            idList += historyString;
        }
        // split drops the trailing empty piece, so "5,3,7," yields three ids. With 21 or more ids,
        // the first 20 are rebuilt, each followed by a comma, so the oldest are dropped.
        String[] historyArray = idList.split(",");
        int length = historyArray.length;
        if (length > 20) {
            idList = "";
            for (int i = 0; i < 20; i++) {
                idList += historyArray[i] + ",";
            }
        }
        prefs.edit().putString("pref_list_history_video", idList).apply();
    }

    private void loadVideos() {
        // Runs on the shared thread pool rather than the serial default executor, so a refresh is
        // not queued behind other AsyncTasks; overlapping loads each update the adapter when they
        // finish.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("All")
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        toolbar.inflateMenu(R.menu.menu_list_video);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
        searchView.setOnCloseListener(() -> onSearchClosed());
    }

    private void onNavigationClick(View view) {
        // Back first collapses an open search, and only pops the back stack when no search is
        // open.
        if (!collapseSearch()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Returning false lets SearchView run its default close as well; clearing searchQuery keeps
     * the next reload from refiltering with old text.
     */
    private boolean onSearchClosed() {
        searchQuery = "";
        return false;
    }

    /**
     * Filters the adapter, then swaps the list for the empty-state text when no video matches, and
     * back again when some do.
     */
    private void filterVideos(String query) {
        searchQuery = query;
        adapter.filter(query);
        if (adapter.getItemCount() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops focus from the search field whenever the fragment returns to the foreground, such
        // as after the player closes.
        searchView.clearFocus();
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        // Builds a three-line message of title, formatted duration and full path, shown with only
        // an OK button.
        MediaRecord video = videos.get(selectedIndex);
        String message = getString(R.string.title) + ": " + video.getName();
        message += "\n" + getString(R.string.duration) + ": " + PreferenceHelper.formatDuration(video.getDuration());
        message += "\n" + getString(R.string.path) + ": " + video.getPath();
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        MediaRecord video = videos.get(selectedIndex);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // Grants the chosen app temporary read access to the content URI built by FileUriUtils for
        // the video file.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        MediaRecord video = videos.get(selectedIndex);
        String nameWithExtension = video.getName();
        // A dot at index 0, or no dot, keeps the whole name; for example "clip.mp4" offers "clip",
        // while ".mp4" offers ".mp4".
        int extensionStart = nameWithExtension.lastIndexOf(".");
        String fileName = extensionStart > 0 ? nameWithExtension.substring(0, extensionStart) : nameWithExtension;
        // The input dialog hands the entered text to applyRename.
        DialogUtils.showInputDialog(getContext(),
                getString(R.string.rename),
                fileName,
                getString(R.string.msg_video_title_empty),
                this::applyRename);
    }

    private void applyRename(String newName) {
        // Trims first, so a name of only spaces counts as empty and is refused with a toast.
        newName = newName.trim();
        if (TextUtils.isEmpty(newName)) {
            ToastUtils.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            renameFile(newName);
        }
    }

    private void renameFile(String newName) {
        MediaRecord video = videos.get(selectedIndex);
        String oldPath = video.getPath();
        // Keeps the old directory and the old extension with its dot; "/sdcard/Movies/clip.mp4"
        // renamed to "trip" becomes "/sdcard/Movies/trip.mp4".
        String extension = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + extension;
        // An existing file is refused, and so is a listed video differing only in case. Even the
        // video being renamed counts, so "A.mp4" cannot become "a.mp4".
        for (MediaRecord v : videos) {
            if (new File(newPath).exists() || newPath.equalsIgnoreCase(v.getPath())) {
                ToastUtils.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        // The record, the MediaStore entry, the adapter and the saved last-video data are updated
        // only after the rename on disk succeeds, so a failure leaves all of them unchanged.
        boolean status = new File(oldPath).renameTo(new File(newPath));
        if (status) {
            video.setName(newName + extension);
            video.setPath(newPath);
            MediaStoreUtils.updateVideo(requireContext(), video.getName(), video.getPath(), video.getId());
            adapter.updateItem(selectedIndex, video);
            adapter.notifyDataSetChanged();
            SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
            // Keeps the play-last-video data pointing at the renamed file; the title is stored
            // without its extension.
            if (oldPath.equals(prefs.getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newName);
                editor.apply();
            }
            ToastUtils.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        // Nothing is removed until the user confirms; OK calls deleteVideoFile.
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, this::deleteVideoFile)
                .setNegativeButton(R.string.dialog_btn_cancel, null).show();
    }

    private void deleteVideoFile(DialogInterface dialog, int which) {
        MediaRecord video = videos.get(selectedIndex);
        // status starts true, so a file already gone from disk still has its MediaStore row
        // removed.
        boolean status = true;
        File file = new File(video.getPath());
        if (file.exists()) {
            status = file.delete();
            if (!status) {
                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
        if (status) {
            // The list changes only when the MediaStore delete reports at least one row; otherwise
            // the failure toast shows, even though the file may already be gone.
            if (MediaStoreUtils.deleteVideo(getContext(), video.getId()) > 0) {
                adapter.removeItem(video);
                adapter.notifyItemRemoved(selectedIndex);
                SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
                // Turning off play_last_video makes VideoTabsFragment hide its play-last button
                // the next time it resumes.
                if (video.getPath().equals(prefs.getString("last_video_path", ""))) {
                    prefs.edit().putBoolean("play_last_video", false).apply();
                }
                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns true only when it collapsed an expanded search, which lets callers treat the press
     * as handled.
     */
    public boolean collapseSearch() {
        if (searchView.isIconified()) {
            return false;
        } else {
            searchView.onActionViewCollapsed();
            return true;
        }
    }

    /**
     * As an inner class it reaches the fragment's fields and adapter. folderVideos is written in
     * the background and read in onPostExecute, which AsyncTask runs on the main thread after
     * doInBackground finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, Void> {
        private List<MediaRecord> folderVideos;

        @Override
        protected void onPostExecute(Void result) {
            updateUiAfterLoad(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        protected Void loadInBackground(Void... args) {
            List<MediaRecord> videos = MediaStoreUtils.queryVideos(getContext(), folderPath);
            folderVideos = new ArrayList<>();
            // Keep only the files lying directly in the folder, not in its subfolders
            for (MediaRecord video : videos) {
                // Example with folder "/sdcard/Movies": "/sdcard/Movies/a.mp4" leaves "a.mp4" and
                // is kept, while "/sdcard/Movies/sub/b.mp4" leaves "sub/b.mp4" and is dropped.
                String path = video.getPath().replace(folderPath + "/", "");
                if (!path.contains("/")) {
                    folderVideos.add(video);
                }
            }
            return null;
        }

        protected void updateUiAfterLoad(Void result) {
            // The adapter's list changes on the main thread only. Reapplying searchQuery keeps an
            // active search in effect over the fresh list.
            adapter.setAllVideos(folderVideos);
            adapter.filter(searchQuery);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
