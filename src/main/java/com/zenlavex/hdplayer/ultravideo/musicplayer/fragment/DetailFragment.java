/*
 * Base screen for a detail view with a toolbar, a detail line and a child song list. Subclasses
 * call setupToolbar on their root view and showSongList to place a SongListFragment in the
 * layout_list_song container. The public methods look up whatever fragment sits in that container
 * and pass updates on only when it is a SongListFragment, so calls made before a list is attached
 * do nothing. The back arrow pops the activity's back stack, and the search item swaps the main
 * content for a search screen.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

public class DetailFragment extends Fragment {
    /**
     * Set by setupToolbar, and setSongCount depends on it, so setupToolbar must run first.
     */
    TextView detailText;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * The root view must hold toolbar, text_detail and btn_shuffle. Otherwise findViewById returns
     * null and the calls that follow throw.
     */
    protected void setupToolbar(View rootView, String title, String detailText) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> {
            onNavigationClick(view);
        });
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item -> {
            return onMenuItemClick(item);
        });
        this.detailText = rootView.findViewById(R.id.text_detail);
        this.detailText.setText(detailText);

        rootView.findViewById(R.id.btn_shuffle).setOnClickListener(view -> {
            onShuffleClicked(view);
        });
    }

    private void onNavigationClick(View view) {
        // Pops from the activity's fragment manager, not the child manager, so the whole detail
        // screen goes back.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns true only for the search item, which marks the click as handled; any other item
     * returns false.
     */
    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            FragmentTransaction fm = requireActivity().getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.content_layout, SearchFragment.newInstance());
            // Added to the back stack so that back returns from search to this screen.
            fm.addToBackStack(null);
            fm.commit();
            return true;
        }

        return false;
    }

    private void onShuffleClicked(View view) {
        // Shuffle acts on the child list found by container id, not on a stored reference. If no
        // list is attached, the tap does nothing.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).shuffleAll();
        }
    }

    void showSongList(SongListFragment fragment) {
        // replace drops any list already in the container, so calling this again swaps one list
        // for another.
        FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        fm.replace(R.id.layout_list_song, fragment);
        fm.commit();
    }

    public void refreshSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).markPlayingSong();
        }
    }

    /**
     * The message's obj chooses the action. A non-null obj is cast to MediaFile and removed; a
     * null obj makes the list highlight the playing song.
     */
    public void onSongMessage(Message msg) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            if (msg.obj != null) {
                ((SongListFragment) fragment).removeSong((MediaFile) msg.obj);
            } else {
                ((SongListFragment) fragment).highlightPlayingSong();
            }
        }
    }

    public void updateSongItem(MediaFile media, boolean isRemove) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            if (isRemove) {
                ((SongListFragment) fragment).removeSong(media);
            } else {
                ((SongListFragment) fragment).updateSong(media);
            }
        }
    }

    public void reloadSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    @SuppressLint("SetTextI18n")
    public void setSongCount(int count) {
        // For example, a count of 12 shows "12 " followed by the num_of_songs string.
        detailText.setText(count + " " + getString(R.string.num_of_songs));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
