/*
 * Shows videos in a RecyclerView with a name filter and keeps two lists in step: videos, the
 * caller's list that rows index, and allVideos, the full set that filter draws from. Edits through
 * updateItem and removeItem touch both, so a later filter neither brings back a removed video nor
 * loses an edited one. Taps reach one OnVideoClickListener as positions in the shown list.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row per video (name, duration, a more button). The rows are the list the caller passed in:
 * filter narrows that very list in place, keeping every video in a list of its own, so a row
 * position always indexes the caller's list.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private final List<MediaRecord> videos;
    /**
     * Full set behind filtering; filled from videos at construction, so videos must hold every
     * video at that moment.
     */
    private final List<MediaRecord> allVideos = new ArrayList<>();
    /**
     * While null, taps are ignored.
     */
    private OnVideoClickListener listener;

    public VideoAdapter(Context context, List<MediaRecord> videos) {
        this.videos = videos;
        allVideos.addAll(videos);
    }

    public void setOnVideoClickListener(OnVideoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces every video and shows them all; does not notify (may run off the main thread), so
     * filter or notifyDataSetChanged follows on the main thread.
     */
    public void setAllVideos(List<MediaRecord> list) {
        // Copied first because list may be videos or allVideos itself; clearing that list before
        // adding from it would otherwise leave both empty.
        List<MediaRecord> copy = new ArrayList<>(list);
        allVideos.clear();
        allVideos.addAll(copy);
        videos.clear();
        videos.addAll(copy);
    }

    /** Keeps in the shown list only the videos whose name contains query, ignoring case. */
    public void filter(String query) {
        // Locale.ROOT keeps case folding the same whatever the device locale; a null or empty
        // query keeps every video.
        String text = query == null ? "" : query.toLowerCase(Locale.ROOT);
        videos.clear();
        for (MediaRecord video : allVideos) {
            // Example: query "Trip" becomes "trip" and matches "Summer_TRIP.mp4"; a video without
            // a name is kept only when the query is empty.
            if (text.isEmpty() || (video.getName() != null && video.getName().toLowerCase(Locale.ROOT).contains(text))) {
                videos.add(video);
            }
        }
        // Any row may have moved or gone, so the whole list is rebound.
        notifyDataSetChanged();
    }

    /** Puts video at the shown position, and in place of the same entry among all videos. */
    public void updateItem(int position, MediaRecord video) {
        // position indexes the shown list; an out-of-range one throws from List.set before
        // allVideos is touched.
        MediaRecord old = videos.set(position, video);
        // indexOf uses equals, so the first entry equal to the replaced record is swapped; when
        // none matches, allVideos is left unchanged.
        int index = allVideos.indexOf(old);
        if (index >= 0) {
            allVideos.set(index, video);
        }
    }

    /** Drops video from the shown list and from all videos; the caller notifies. */
    public void removeItem(MediaRecord video) {
        // remove(Object) drops only the first equal entry from each list.
        videos.remove(video);
        allVideos.remove(video);
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        MediaRecord video = videos.get(position);
        holder.nameView.setText(video.getName());
        holder.durationView.setText(PreferenceHelper.formatDuration(video.getDuration()));
        holder.itemView.setOnClickListener(v -> {
            // Read at click time so it matches the current filtered list; NO_POSITION drops the
            // tap.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onItemClick(pos);
            }
        });
        holder.moreButton.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onOptionsClick(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView durationView;
        final View moreButton;

        VideoViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.video_title);
            durationView = v.findViewById(R.id.video_duration);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }

    public interface OnVideoClickListener {
        void onItemClick(int position);

        void onOptionsClick(int position);
    }
}
