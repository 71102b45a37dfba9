/*
 * Shows the music screen: a toolbar plus a six-page ViewPager whose pages are nested fragments,
 * with page titles shared by the TabLayout. The toolbar opens the hosting MainActivity's drawer,
 * opens search as a replacement screen, or passes other menu items to the song list on the current
 * page. The drawer is unlocked only between onStart and onStop. The public methods find a page's
 * fragment by its pager tag and pass a change to it. They do nothing when that page has not been
 * created yet or is not the expected type. They read viewPager, so they need onViewCreated to have
 * run first.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

public class MainTabsFragment extends Fragment {

    private ViewPager viewPager;
    /**
     * Stays null when the host activity is not a MainActivity, and every drawer call checks for
     * that.
     */
    private MainActivity mainActivity = null;

    public static MainTabsFragment newInstance() {
        return new MainTabsFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is checked through getActivity() rather than the passed context, so only a
        // MainActivity host enables the drawer features.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_main, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        setupToolbar(view);
        setupTabs(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
    }

    private void onNavigationClicked(View view) {
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    private boolean onMenuItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {

            showFragment(SearchFragment.newInstance());
            return true;
        }
        // Sort and clear-history items go to the song list now showing.
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        // If the current page is not a SongListFragment, the result is false, so the menu event
        // counts as unhandled.
        return fragment instanceof SongListFragment && ((SongListFragment) fragment).onMenuItemClick(item);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        // Putting the transaction on the back stack makes Back remove the search screen and show
        // these tabs again.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupTabs(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        // Pages go into the child fragment manager, which is the same one that getTabFragment
        // searches.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The tab labels come from the adapter's getPageTitle, so tab order follows the adapter's
        // position constants.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mainActivity != null) {
            // Unlocking happens while this screen is visible, and onStop locks the drawer closed
            // again, so other screens shown in its place keep a closed drawer.
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        if (mainActivity != null) {
            mainActivity.setDrawerLock(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void removeSong(MediaFile mediaFile) {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).removeSong(mediaFile);
        }
    }

    public void refreshCurrentTab() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).highlightPlayingSong();
        }
    }

    public void scrollCurrentTab() {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).markPlayingSong();
        }
    }

    /**
     * Only the page now showing is updated, and removed chooses between removing the song from the
     * list and updating it in place.
     */
    public void updateSongInTab(MediaFile mediaFile, boolean removed) {
        Fragment fragment = getTabFragment(viewPager.getCurrentItem());
        if (fragment instanceof SongListFragment) {
            if (removed) {
                ((SongListFragment) fragment).removeSong(mediaFile);
            } else {
                ((SongListFragment) fragment).updateSong(mediaFile);
            }
        }
    }

    public void refreshFavorites() {
        // The favourites page is addressed by its fixed index, not by the current page, so it
        // reloads even when another tab is showing.
        Fragment fragment = getTabFragment(TabsPagerAdapter.TAB_FAVORITES);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    public void refreshPlaylists() {
        Fragment fragment = getTabFragment(TabsPagerAdapter.TAB_PLAYLISTS);
        if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment) fragment).refresh();
        }
    }

    public void refreshHistory() {
        Fragment fragment = getTabFragment(TabsPagerAdapter.TAB_HISTORY);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    // The pager adapter tags its pages as "android:switcher:<pager id>:<position>"
    private Fragment getTabFragment(int index) {
        // The result is null when the page at that index has not been created yet, and the
        // callers' instanceof checks then skip it.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /**
     * FragmentPagerAdapter names each created page with a tag built from the pager id and the
     * position, which is what getTabFragment depends on.
     */
    private class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * These indices set the tab order, the cases in getItem and getPageTitle, and the tags
         * that refreshFavorites, refreshPlaylists and refreshHistory look up. Changing one means
         * keeping all of these in step.
         */
        final static int TAB_MUSICS = 0;
        final static int TAB_ALBUMS = 1;
        final static int TAB_ARTISTS = 2;
        final static int TAB_PLAYLISTS = 3;
        final static int TAB_FAVORITES = 4;
        final static int TAB_HISTORY = 5;
        /**
         * This must equal the number of positions that getItem and getPageTitle handle, because
         * getCount returns it.
         */
        final static int TAB_COUNT = 6;

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_MUSICS:
                    // Three of the tabs reuse SongListFragment and differ only in the first and
                    // third arguments and in the title.
                    return SongListFragment.newInstance(7, getString(R.string.title_all_musics), -1L);
                case TAB_ALBUMS:
                    return AlbumListFragment.newInstance();
                case TAB_ARTISTS:
                    return ArtistListFragment.newInstance();
                case TAB_PLAYLISTS:
                    return PlaylistFragment.newInstance();
                case TAB_FAVORITES:
                    return SongListFragment.newInstance(1, getString(R.string.title_all_favorites), -3L);
                case TAB_HISTORY:
                    return SongListFragment.newInstance(2, getString(R.string.title_all_history), -2L);
            }
            // getCount limits positions to 0 through 5, and each of those has a case above.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_MUSICS:
                    return getString(R.string.title_all_musics);
                case TAB_ALBUMS:
                    return getString(R.string.albums);
                case TAB_ARTISTS:
                    return getString(R.string.artists);
                case TAB_PLAYLISTS:
                    return getString(R.string.playlists);
                case TAB_FAVORITES:
                    return getString(R.string.title_all_favorites);
                case TAB_HISTORY:
                    return getString(R.string.history);
            }
            return null;
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }
    }
}
