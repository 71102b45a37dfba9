/*
 * Shows a list of videos, either all videos or the playback history depending on type, with
 * pull-to-refresh, search filtering and per-video actions. LoadVideosTask queries MediaStoreUtils
 * on a background thread; back on the main thread it copies the result into videos and the
 * adapter, then reapplies the current filter. Tapping a video records it in a comma-separated
 * history kept in preferences, refreshes the matching page and starts ExoPlayerActivity. The
 * options button stores selectedIndex and opens VideoActionDialog, whose callbacks show details,
 * share, rename or delete that video while keeping the MediaStore, the adapter, the last-played
 * preferences and the enclosing VideoTabsFragment in step.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.VideoAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaRecord;
import com.zenlavex.hdplayer.ultravideo.musicplayer.exoplayer.ExoPlayerActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.FileUriUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaStoreUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends Fragment implements VideoActionDialog.VideoActionListener {
    /**
     * Holds the result of the last load. It is passed to the adapter at construction and refilled
     * in place by LoadVideosTask, so it must not be reassigned afterwards.
     */
    private List<MediaRecord> videos;
    private VideoAdapter adapter;

    /**
     * Defaults to 0 and is set only in newInstance. It is compared with
     * VideoTabsFragment.TAB_VIDEO and TAB_HISTORY to choose the query, the empty text and the
     * scroll behaviour.
     */
    private int type = 0;
    private Fragment contentFragment;

    private int selectedIndex;
    /**
     * The last search text, kept so that each reload can reapply it.
     */
    private String filter = "";

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private TextView emptyView;

    public static VideoFragment newInstance(int type) {
        VideoFragment fragment = new VideoFragment();
        fragment.type = type;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.text_no_item);
        // type 2 lists the playback history
        if (type == VideoTabsFragment.TAB_HISTORY) {
            emptyView.setText(R.string.msg_no_history);
        }
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(this::loadVideos);

        // Looked up once, here, and used by the scroll listener; the click, rename and delete
        // paths look the fragment up again each time.
        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // On the all-videos tab, any change of scroll state takes focus away from the tabs
                // fragment's search box.
                if (type == VideoTabsFragment.TAB_VIDEO && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll event, and with dy 0 after a layout, which is no scroll. The
                // play-last button is updated only on a scroll, while play_last_video is set and the
                // container holds a VideoTabsFragment.
                SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
                if (dy != 0 && prefs.getBoolean("play_last_video", false) && contentFragment instanceof VideoTabsFragment) {
                    ((VideoTabsFragment) contentFragment).updatePlayLastButton(layoutManager.findLastCompletelyVisibleItemPosition() != videos.size() - 1);
                }
            }
        });

        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setOnVideoClickListener(new VideoAdapter.OnVideoClickListener() {
            @Override
            public void onItemClick(int position) {
                // Music playback is paused before the video player starts, unless it is already
                // paused.
                if (!PlayerState.paused) {
                    PlaybackController.pause(getContext());
                }
                PreferenceHelper.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();
                // Out-of-range positions are ignored, but the pause and the preference write above
                // have already run by then.
                if (position < videos.size() && position >= 0) {
                    MediaRecord video = videos.get(position);
                    // The trailing comma matches the stored format, in which each id is followed
                    // by a comma.
                    saveHistory(video.getId() + ",");
                    // The history tab reloads itself so the tapped video moves to the top; the
                    // other tabs call the tabs fragment's refreshPage with this tab's type.
                    if (type == VideoTabsFragment.TAB_HISTORY) {
                        loadVideos();
                    } else {
                        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                        if (fragment instanceof VideoTabsFragment) {
                            ((VideoTabsFragment) fragment).refreshPage(type);
                        }
                    }
                    // The player receives only the video's name and path as extras.
                    Intent exo = new Intent(getActivity(), ExoPlayerActivity.class);
                    exo.putExtra("video_name", video.getName());
                    exo.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(exo);
                }
            }

            @Override
            public void onOptionsClick(int position) {
                // onDetail, onShare, onRename and onDelete all read
                // videos.get(selectedIndex), so this must be set before the dialog opens.
                selectedIndex = position;
                VideoActionDialog.newInstance(VideoFragment.this).show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * Moves idList to the front of the stored history, removing any earlier copy of it, and keeps
     * at most 20 ids. For example, with "5,12,7," stored and "12," given, the padded text
     * ",5,12,7," becomes ",5,7,", then "5,7,", and the saved result is "12,5,7,". When nothing is
     * stored, idList is saved unchanged.
     */
    private void saveHistory(String idList) {
        SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
        String histories = prefs.getString("pref_list_history_video", "");
        if (!"".equals(histories)) {
            // match whole entries only, so that "12," does not hit "112,"
            String padded = "," + histories;
            if (padded.contains("," + idList)) {
                histories = padded.replace("," + idList, ",").substring(1);
            }
            idList = idList + histories;
        }

        // split drops trailing empty strings, so "a,b," counts as two entries. Past 20 entries,
        // only the first 20 are kept, each with its comma, which drops the oldest.
        String[] ids = idList.split(",");
        if (ids.length > 20) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                out.append(ids[i]).append(",");
            }
            idList = out.toString();
        }
        prefs.edit().putString("pref_list_history_video", idList).apply();
    }

    /**
     * Also serves as the pull-to-refresh handler. Each call starts a new task, and each task
     * clears and refills videos when it finishes.
     */
    void loadVideos() {
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, Void> {
        private List<MediaRecord> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (type == VideoTabsFragment.TAB_HISTORY) {
                loaded = MediaStoreUtils.getHistoryVideos(getContext());
            } else {
                loaded = MediaStoreUtils.getAllVideos(getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list the adapter shows changes on the main thread only.
            videos.clear();
            videos.addAll(loaded);
            adapter.setAllVideos(loaded);
            // Reapplying the saved filter keeps the search active after a reload. The empty
            // message depends on the unfiltered list, not on what the filter leaves.
            adapter.filter(filter);
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Stores the text for later reloads and filters the adapter at once. When there are matches,
     * the list is shown and scrolled to the top; when there are none, the whole refresh layout is
     * hidden so that only the empty message shows.
     */
    void applyFilter(String filter) {
        this.filter = filter;
        adapter.filter(filter);
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        // The message has three lines, title, duration formatted by
        // PreferenceHelper.formatDuration, and path, each prefixed by its label string.
        MediaRecord video = videos.get(selectedIndex);
        String msg = getString(R.string.title) + ": " + video.getName() + "\n"
                + getString(R.string.duration) + ": " + PreferenceHelper.formatDuration(video.getDuration()) + "\n"
                + getString(R.string.path) + ": " + video.getPath();
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        MediaRecord video = videos.get(selectedIndex);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The stream is a content URI from FileUriUtils, and the read grant lets the receiving app
        // open it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String originVideoName = videos.get(selectedIndex).getName();
        // The extension is cut off for editing, so "clip.mp4" shows "clip" and "a.b.mp4" shows
        // "a.b". The index > 0 check keeps a name with no dot, or whose only dot is the first
        // character such as ".mp4", whole.
        int index = originVideoName.lastIndexOf(".");
        String title;
        if (index > 0) {
            title = originVideoName.substring(0, index);
        } else {
            title = originVideoName;
        }
        DialogUtils.showInputDialog(getContext(),
                getString(R.string.rename),
                title,
                getString(R.string.msg_video_title_empty),
                VideoFragment.this::renameVideo);
    }

    private void renameVideo(String newName) {
        // Surrounding spaces are trimmed, so a name made only of spaces is refused like an empty
        // one.
        String title = newName.trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtils.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            renameFile(title);
        }
    }

    private void renameFile(String newVideoName) {
        MediaRecord video = videos.get(selectedIndex);
        String oldPath = video.getPath();

        // The old extension, dot included, is kept and the file stays in its folder: renaming
        // "/a/clip.mp4" to "trip" gives "/a/trip.mp4".
        String fileEx = oldPath.substring(oldPath.lastIndexOf("."));
        String parentPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
        String newPath = parentPath + "/" + newVideoName + fileEx;

        // A name already taken is refused: an existing file, or a loaded video differing only in case.
        for (MediaRecord model : videos) {
            if (new File(newPath).exists() || newPath.equalsIgnoreCase(model.getPath())) {
                ToastUtils.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        // On success the record, the MediaStore entry and the adapter row are updated in place, so
        // no reload is needed.
        if (new File(oldPath).renameTo(new File(newPath))) {
            video.setName(newVideoName + fileEx);
            video.setPath(newPath);
            MediaStoreUtils.updateVideo(requireContext(), video.getName(), video.getPath(), video.getId());
            adapter.updateItem(selectedIndex, video);
            adapter.notifyDataSetChanged();

            SharedPreferences pref = PreferenceHelper.getPreferences(requireContext());
            String lastPlayed = pref.getString("last_video_path", "");
            // If the renamed file was the last one played, the saved path and title follow it so
            // play-last still finds the file; the title is stored without the extension.
            if (oldPath.equals(lastPlayed)) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newVideoName);
                editor.apply();
            }

            Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoTabsFragment) {
                ((VideoTabsFragment) fragment).refreshPage(type);
            }

            ToastUtils.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle).setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, VideoFragment.this::deleteVideo)
                .setNegativeButton(R.string.dialog_btn_cancel, null).show();
    }

    private void deleteVideo(DialogInterface dialog, int which) {
        MediaRecord video = videos.get(selectedIndex);
        File file = new File(video.getPath());
        boolean hasDeleteSuccess = true;
        // A file that is already gone counts as deleted, so its MediaStore entry is still removed.
        if (file.exists()) {
            hasDeleteSuccess = file.delete();
            if (!hasDeleteSuccess) {
                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }

        if (hasDeleteSuccess) {
            // Only a positive row count from MediaStoreUtils.deleteVideo updates the list and the
            // tabs fragment; a count of zero shows the failure message.
            long count = MediaStoreUtils.deleteVideo(getContext(), video.getId());
            if (count > 0) {
                adapter.removeItem(video);
                adapter.notifyItemRemoved(selectedIndex);

                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                if (fragment instanceof VideoTabsFragment) {
                    VideoTabsFragment videoTabsFragment = (VideoTabsFragment) fragment;
                    // Both the folder list and this tab's page are refreshed, since the file
                    // disappears from each of them.
                    videoTabsFragment.refreshFolderList();
                    videoTabsFragment.refreshPage(type);
                }

                SharedPreferences prefs = PreferenceHelper.getPreferences(requireContext());
                String playedUrl = prefs.getString("last_video_path", "");
                // Deleting the last-played video turns off play_last_video and hides the button,
                // so play-last no longer offers that video.
                if (video.getPath().equals(playedUrl)) {
                    if (fragment instanceof VideoTabsFragment) {
                        ((VideoTabsFragment) fragment).hidePlayLastButton();
                    }
                    prefs.edit().putBoolean("play_last_video", false).apply();
                }

                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastUtils.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }
}
