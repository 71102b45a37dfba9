/*
 * Binds a list of MediaFile songs to recycled rows and forwards row taps and more-button taps to
 * two PositionClickListeners as adapter positions. The playing row is chosen at bind time by
 * comparing each song id with the shared static PlayerState.currentSongId, so callers set that
 * field first and then call highlight to repaint. The adapter keeps a reference to its
 * RecyclerView only while attached, which is what lets highlight scroll. The songs list is held as
 * given, not copied, so changes the caller makes to it show after a notify.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.PositionClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

import java.util.List;

/**
 * One row per song: title, artist, duration and a more button. The row of the playing song
 * (PlayerState.currentSongId) is drawn in the accent colour and bold.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    /**
     * Used only to resolve the accent colour for the playing row.
     */
    private final Context context;
    private final List<MediaFile> songs;
    private final PositionClickListener clickListener;
    /**
     * Optional; until it is set, more-button taps are ignored.
     */
    private PositionClickListener menuClickListener;
    /**
     * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
     */
    private RecyclerView recyclerView;

    public SongAdapter(Context context, List<MediaFile> songs, PositionClickListener clickListener) {
        this.context = context;
        this.songs = songs;
        this.clickListener = clickListener;
    }

    public void setOnMenuClickListener(PositionClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    /**
     * Redraws the rows so the playing song is marked, and scrolls to the given row.
     */
    public void highlight(int position) {
        // Rebinds every visible row, which re-runs the playing check in onBindViewHolder; the
        // position argument plays no part in which row is marked.
        notifyDataSetChanged();
        // Out-of-range positions, such as -1, only skip the scroll.
        if (recyclerView != null && position >= 0 && position < songs.size()) {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        MediaFile song = songs.get(position);
        holder.titleView.setText(song.getName());
        holder.artistView.setText(song.getArtist());
        holder.durationView.setText(PreferenceHelper.formatDuration(song.getDuration()));

        // Every row is set one way or the other, because a recycled view may still carry the mark
        // from the song it showed before.
        boolean playing = song.getId() == PlayerState.currentSongId;
        if (playing) {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        } else {
            // Restores the colours the layout gave the title, captured once per holder before any
            // bind changed them.
            holder.titleView.setTextColor(holder.titleColors);
        }
        holder.titleView.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);

        holder.itemView.setOnClickListener(v -> {
            // Read at click time rather than captured from position, so a tap after items moved
            // reports the row's current index; NO_POSITION, while the adapter is being updated,
            // drops the tap.
            int pos = holder.getAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION) {
                clickListener.onClick(pos);
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (menuClickListener != null && pos != RecyclerView.NO_POSITION) {
                menuClickListener.onClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView artistView;
        final TextView durationView;
        final View moreButton;
        /**
         * Taken in the constructor, right after inflation, so it holds the layout's original title
         * colours.
         */
        final ColorStateList titleColors;

        SongViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_song_title);
            artistView = v.findViewById(R.id.item_song_artist);
            durationView = v.findViewById(R.id.item_song_duration);
            moreButton = v.findViewById(R.id.btn_more);
            titleColors = titleView.getTextColors();
        }
    }
}
