/*
 * Lists video folders and opens one into a video list. onViewCreated builds the adapter over a
 * shared folders list and starts the first load, and pull to refresh starts another. Each load
 * runs the media query on a background thread. Then, on the main thread, it replaces the list
 * contents, refreshes the adapter and shows the empty text if nothing came back. Tapping a folder
 * pushes a VideoListFragment for that folder's path and title onto the back stack.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.FolderAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.Track;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaStoreUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderVideoFragment extends Fragment {
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private FolderAdapter adapter;
    /**
     * The adapter holds this same list instance, so the list is only changed in place (clear and
     * addAll) and never reassigned.
     */
    private List<Track> folders;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = view.findViewById(R.id.text_no_item);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Swipe refresh calls loadFolders directly, and the spinner is turned off in
        // onPostExecute.
        swipeRefresh.setOnRefreshListener(this::loadFolders);

        folders = new ArrayList<>();
        adapter = new FolderAdapter(requireActivity(), folders, position -> {
            onFolderClicked(position);
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The spinner is turned on by hand for the first load, since only a user swipe turns it on
        // by itself.
        swipeRefresh.setRefreshing(true);
        loadFolders();
    }

    private void onFolderClicked(int position) {
        // The position comes from the adapter over this same list, so it indexes folders directly.
        Track track = folders.get(position);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, VideoListFragment.newInstance(track.getPath(), track.getTitle()))
                .addToBackStack(null);

        transaction.commit();

        // Show an ad on about half of the folder opens
        long currentTime = System.currentTimeMillis();
        if (currentTime % 2 == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    public void loadFolders() {
        // THREAD_POOL_EXECUTOR lets loads run side by side instead of queuing on AsyncTask's
        // serial executor. When loads overlap, each one replaces the list as it finishes.
        new LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and read in onPostExecute, so the adapter's list is
         * never touched off the main thread.
         */
        private List<Track> found;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden while loading, and shown again only if the finished load is empty.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            found = MediaStoreUtils.getVideoFolders(getContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The adapter's list changes on the main thread only. Clearing first makes a reload
            // replace the folders rather than append to them.
            folders.clear();
            folders.addAll(found);
            adapter.notifyDataSetChanged();
            if (folders.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            swipeRefresh.setRefreshing(false);
        }
    }
}
