/*
 * Hosts the video section: a toolbar with search, three pager tabs for all videos, folders and
 * history, and a floating button that replays the last video. onViewCreated loads prefs before
 * building the toolbar and pager, because onResume and the button handlers read prefs. Search text
 * goes to the VideoFragment on the video tab, which is found by the tag FragmentPagerAdapter gives
 * each page. Switching tabs shows search only on the video tab and the gift item on the others.
 * The button depends on the play_last_video, last_video_path, last_video_title and last_video_time
 * keys, which VideoListFragment also updates on rename and delete.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.exoplayer.ExoPlayerActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.io.File;

public class VideoTabsFragment extends Fragment {

    /**
     * Pager positions; they select the page in getItem and getPageTitle, and they form the page
     * tag in getPageFragment.
     */
    static final int TAB_VIDEO = 0;
    private static final int TAB_FOLDERS = 1;
    static final int TAB_HISTORY = 2;
    private static final int TAB_COUNT = 3;

    private SearchView searchView;
    private FloatingActionButton playLastVideoButton;
    /**
     * Null unless the host is a MainActivity; every use checks for null first.
     */
    private MainActivity mainActivity = null;
    private MenuItem giftMenuItem;
    private MenuItem searchMenuItem;

    private SharedPreferences prefs;

    public static VideoTabsFragment newInstance() {
        return new VideoTabsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Checks getActivity rather than the context argument; any other host leaves mainActivity
        // null.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mainActivity != null) {
            // Unlocks the host's navigation drawer while this screen is shown.
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        prefs = PreferenceHelper.getPreferences(requireContext());
        setupToolbar(view);
        setupViewPager(view);
    }

    @SuppressWarnings("Convert2MethodRef")
    private void setupViewPager(View view) {
        playLastVideoButton = view.findViewById(R.id.btn_play_last_video);
        playLastVideoButton.setOnClickListener(v -> playLastVideo(v));
        VideoTabsAdapter adapter = new VideoTabsAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page alive from any position, so
        // getPageFragment can find the other tabs.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateMenuForPage(position);
                // Tries to show the button on each page change; updatePlayLastButton shows it only
                // when play_last_video is on.
                updatePlayLastButton(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void playLastVideo(View view) {
        // Without a saved path the click does nothing; otherwise music playback is paused and the
        // player opens at the saved position, or 0 if none is saved.
        String lastPath = prefs.getString("last_video_path", null);
        if (lastPath != null) {
            if (!PlayerState.paused) {
                PlaybackController.pause(getContext());
            }
            Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
            intent.putExtra("video_name", prefs.getString("last_video_title", ""));
            intent.putExtra("video_path", lastPath);
            intent.putExtra("last_video_time", prefs.getLong("last_video_time", 0));
            requireActivity().startActivity(intent);
        }
    }

    void updatePlayLastButton(boolean show) {
        // When play_last_video is off, this neither shows nor hides the button; hidePlayLastButton
        // hides it regardless of the preference.
        if (prefs.getBoolean("play_last_video", false)) {
            if (show) {
                if (!playLastVideoButton.isShown()) {
                    playLastVideoButton.show();
                }
            } else if (playLastVideoButton.isShown()) {
                playLastVideoButton.hide();
            }
        }
    }

    void hidePlayLastButton() {
        if (playLastVideoButton.isShown()) {
            playLastVideoButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the button only if the saved file still exists. A missing path or file also clears
        // play_last_video, so later updatePlayLastButton calls keep the button hidden.
        if (prefs.getBoolean("play_last_video", false)) {
            String lastPath = prefs.getString("last_video_path", null);
            if (lastPath != null && new File(lastPath).exists()) {
                playLastVideoButton.show();
            } else {
                playLastVideoButton.hide();
                prefs.edit().putBoolean("play_last_video", false).apply();
            }
        } else {
            playLastVideoButton.hide();
        }
        searchView.clearFocus();
    }

    @SuppressWarnings("All")
    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(item));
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

        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // ViewPager sends no onPageSelected for the starting video tab, so the gift item is hidden
        // here to match updateMenuForPage(TAB_VIDEO).
        toolbar.getMenu().findItem(R.id.action_gift).setVisible(false);
    }

    private void onNavigationClick(View v) {
        // Clears search focus before opening the host's drawer.
        searchView.clearFocus();
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    private boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_gift) {
            com.bsoft.core.h.a(requireActivity().getSupportFragmentManager());
            if (mainActivity != null) {
                mainActivity.showAd();
            }
        }
        // Returns false for every item, so the click is reported as not consumed.
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private void filterVideos(String query) {
        // Does nothing if the video page has not been created yet, since the instanceof check
        // fails on null.
        Fragment fragment = getPageFragment(TAB_VIDEO);
        if (fragment instanceof VideoFragment) {
            VideoFragment videoFragment = (VideoFragment) fragment;
            videoFragment.applyFilter(query);
        }
    }

    private void updateMenuForPage(int position) {
        if (position == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            // Collapses any open search before hiding its item, so the search view is not left
            // expanded on a tab without search.
            collapseSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    // Pages are tagged by the pager adapter with the pager id and the page position
    private Fragment getPageFragment(int position) {
        // Returns null when the page has not been created yet; for position 2 the tag is
        // "android:switcher:", then the pager id, then ":2".
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    void refreshFolderList() {
        Fragment fragment = getPageFragment(TAB_FOLDERS);
        if (fragment instanceof FolderVideoFragment) {
            FolderVideoFragment folderFragment = (FolderVideoFragment) fragment;
            folderFragment.loadFolders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    void clearSearchFocus() {
        // Acts only while the search view is expanded.
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    public boolean collapseSearch() {
        // Same rule as in VideoListFragment: returns true only when an expanded search was
        // collapsed.
        if (searchView.isIconified()) {
            return false;
        } else {
            searchView.onActionViewCollapsed();
            return true;
        }
    }

    /**
     * Reloads the other list tab: TAB_VIDEO reloads the history page, and any other value,
     * TAB_HISTORY included, reloads the video page.
     */
    void refreshPage(int page) {
        Fragment fragment;
        if (page == TAB_VIDEO) {
            fragment = getPageFragment(TAB_HISTORY);
        } else {
            fragment = getPageFragment(TAB_VIDEO);
        }
        if (fragment instanceof VideoFragment) {
            VideoFragment videoFragment = (VideoFragment) fragment;
            videoFragment.loadVideos();
        }
    }

    /**
     * FragmentPagerAdapter creates each page through getItem and keeps it in the child manager
     * under its position tag.
     */
    private class VideoTabsAdapter extends FragmentPagerAdapter {

        VideoTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // getCount limits positions to 0 through 2, so only the three cases are reached.
            switch (position) {
                case TAB_VIDEO:
                    return VideoFragment.newInstance(TAB_VIDEO);
                case TAB_FOLDERS:
                    return new FolderVideoFragment();
                case TAB_HISTORY:
                    return VideoFragment.newInstance(TAB_HISTORY);
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // TabLayout reads these titles through setupWithViewPager.
            switch (position) {
                case TAB_VIDEO:
                    return getString(R.string.nav_video);
                case TAB_FOLDERS:
                    return getString(R.string.folders);
                case TAB_HISTORY:
                    return getString(R.string.history);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

    }
}
