/*
 * Lists the artists from MediaLibrary and lets the user open one or run an action on all of its
 * songs. BaseListFragment drives the loading: showLoading, then fetchItems on a background thread
 * to fill the artists list, then showItems, and the adapter displays that same list object.
 * Tapping an artist pushes an ArtistDetailFragment. The options path records selectedIndex and
 * opens ChooseActionDialog, and the chosen action comes back through the base class, which calls
 * loadSongs and playSongs for the artist at selectedIndex.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.adapter.ArtistAdapter;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.VideoItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {
    private List<VideoItem> artists = new ArrayList<>();
    private int selectedIndex;

    private ArtistAdapter adapter;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingLayout;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    @Override
    protected void initViews(View view) {
        // The adapter is handed this exact list object, so fetchItems has to add to it in place;
        // replacing the list would leave the adapter showing the old one.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, this::openArtist);
        adapter.setClickListener(position -> {
            showOptions(position);
        });
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.text_no_item);
        loadingLayout = view.findViewById(R.id.loading_layout);
    }

    /**
     * selectedIndex has to be stored before the dialog opens, because loadSongs and playSongs read
     * it later, when the chosen action runs.
     */
    private void showOptions(int position) {
        selectedIndex = position;
        ChooseActionDialog.newInstance(this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void playSongs() {
        MediaLibrary.playShuffled(getActivity(), items,
                artists.get(selectedIndex).getId(),
                4);
    }

    @Override
    protected void loadSongs() {
        items.clear();
        // Builds the selection from the artist id, so id 42 gives "artist_id = 42". This runs on
        // ActionTask's background thread and refills the shared items list.
        items.addAll(MediaLibrary.querySongs(getActivity(), "artist_id = " + artists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void fetchItems() {
        artists.addAll(MediaLibrary.getArtists(getContext()));
    }

    @Override
    protected void showItems() {
        loadingLayout.setVisibility(View.GONE);
        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_artist);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openArtist(int position) {
        VideoItem artist = artists.get(position);
        long id = artist.getId();
        String name = artist.getName();
        // The subtitle is the artist's getWidth() value followed by the num_of_songs text, so a
        // value of 12 becomes "12 " plus that text.
        String detail = artist.getWidth() + " " + getString(R.string.num_of_songs);
        androidx.fragment.app.FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(id, name, detail));
        // Adding the transaction to the back stack lets Back return to this list.
        transaction.addToBackStack(null);
        transaction.commit();

        // showAd is called only when the current time in milliseconds is even.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showAd();
        }
    }

    public void onAddToPlaylist() {
    }

    public void onShare() {
    }

    @Override
    public void onDelete() {
    }
}
