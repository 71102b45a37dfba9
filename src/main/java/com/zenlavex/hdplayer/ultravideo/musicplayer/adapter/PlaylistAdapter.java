/*
 * Lists playlists in a RecyclerView in one of two modes fixed at construction. When layoutMode
 * equals TYPE_AD (1), rows show a title, a song count and a "more" button, and rows at fixed
 * positions use a layout that also holds a native ad. For any other value, each row shows only the
 * title. onCreateViewHolder picks the layout from the mode and view type, and onBindViewHolder
 * branches on the holder class. Row taps go to the ItemClickListener and "more" taps go to the
 * PositionClickListener, both as adapter positions.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.NativeAdManager;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.ItemClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.PositionClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AudioItem;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Serves both as the ad view type and as the layoutMode value that selects the full layout
     * with ads.
     */
    public static final int TYPE_AD = 1;
    public static final int TYPE_TITLE = 2;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD_POSITION = 1;
    private List<UnifiedNativeAd> adList;

    private List<AudioItem> playlists;
    private Context context;
    /**
     * Compared only against TYPE_AD in onCreateViewHolder; any other value gives title-only rows.
     */
    private int layoutMode;

    private ItemClickListener itemClickListener;
    private PositionClickListener clickListener;

    /**
     * The raw list must hold AudioItem, or the cast fails when a row is bound.
     */
    public PlaylistAdapter(Context context, List playlists, int layoutMode, ItemClickListener itemListener) {
        this.context = context;
        this.playlists = playlists;
        this.layoutMode = layoutMode;
        this.itemClickListener = itemListener;
        adList = NativeAdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at position 2, is an ad slot.
    @Override
    public int getItemViewType(int position) {
        // Returns TYPE_AD in both modes, but in title-only mode onCreateViewHolder ignores the
        // view type, so those rows get no ad.
        return position % 7 == 2 ? TYPE_AD : TYPE_ITEM;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // In full mode an ad-type position always receives a PlaylistAdViewHolder, which lets
        // onBindViewHolder cast to it safely.
        if (layoutMode == TYPE_AD) {
            if (viewType == TYPE_AD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_ads, parent, false);
                return new PlaylistAdViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist, parent, false);
                return new PlaylistViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_only_title, parent, false);
            return new PlaylistOnlyTitleViewHolder(view);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Read once before the branch, because both row kinds show the playlist name.
        AudioItem playlist = playlists.get(position);
        // PlaylistAdViewHolder is a subclass, so ad rows also enter this branch and get the
        // playlist fields after the ad is filled.
        if (holder instanceof PlaylistViewHolder) {
            if (getItemViewType(position) == TYPE_AD && !adList.isEmpty()) {
                // The ad is chosen by position modulo the ad count, e.g. position 9 with 2 ads
                // gives ad 1. An empty list leaves the ad view unfilled.
                populateNativeAdView(adList.get(position % adList.size()), ((PlaylistAdViewHolder) holder).adView);
            }
            PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
            viewHolder.titleView.setText(playlist.getName());
            // The count shown is the getBitrate() value, a space and the num_of_songs string, e.g.
            // 7 gives "7 " plus that text.
            viewHolder.songCountView.setText(playlist.getBitrate() + " " + context.getString(R.string.num_of_songs));
            // itemView here is the holder's own field, the item_playlist child view, not the root
            // view from RecyclerView.ViewHolder.
            viewHolder.itemView.setOnClickListener(view -> onPlaylistItemClicked(holder, view));
            viewHolder.moreButton.setOnClickListener(view -> onPlaylistMoreClicked(holder, view));

        } else if (holder instanceof PlaylistOnlyTitleViewHolder) {
            PlaylistOnlyTitleViewHolder viewHolder = (PlaylistOnlyTitleViewHolder) holder;
            viewHolder.titleView.setText(playlist.getName());
            // Title-only rows have no "more" button, so only the row tap is wired.
            viewHolder.itemView.setOnClickListener(view -> onPlaylistTitleClicked(holder, view));
        }
    }

    private void onPlaylistItemClicked(RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            // The position is read when the row is tapped and may be RecyclerView.NO_POSITION (-1)
            // during removal.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void onPlaylistMoreClicked(RecyclerView.ViewHolder holder, View view) {
        if (clickListener != null) {
            // Ignored until setClickListener provides a listener.
            clickListener.onClick(holder.getAdapterPosition());
        }
    }

    private void onPlaylistTitleClicked(RecyclerView.ViewHolder holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    public void setClickListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Ad rows take the place of playlist rows and add no rows, so the count is the playlist
        // count alone.
        return playlists.size();
    }

    /**
     * Registers the ad layout's child views, fills them from the ad's assets, and attaches the ad
     * last, after the views are populated.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image nativeAdImage = nativeAd.getIcon();
        if (nativeAdImage != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAdImage.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageBitmap(null);
        }


        // The advertiser is shown only when there is no star rating; INVISIBLE keeps its space,
        // while a missing rating is GONE.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);

        }

        adView.setNativeAd(nativeAd);
    }

    private class PlaylistViewHolder extends RecyclerView.ViewHolder {
        /**
         * This field hides ViewHolder.itemView; code typed as PlaylistViewHolder gets the
         * item_playlist view, not the root.
         */
        View itemView;
        TextView titleView;
        TextView songCountView;
        View moreButton;

        PlaylistViewHolder(View v) {
            super(v);
            itemView = v.findViewById(R.id.item_playlist);
            titleView = v.findViewById(R.id.playlist_title);
            songCountView = v.findViewById(R.id.num_of_song);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }

    /**
     * Extends PlaylistViewHolder so ad rows pass the same instanceof check and get their playlist
     * fields bound.
     */
    class PlaylistAdViewHolder extends PlaylistViewHolder {
        UnifiedNativeAdView adView;

        PlaylistAdViewHolder(View v) {
            super(v);
            adView = v.findViewById(R.id.ad_view);
        }
    }

    private class PlaylistOnlyTitleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Like PlaylistViewHolder, this field hides ViewHolder.itemView with the item_playlist
         * child view.
         */
        View itemView;
        TextView titleView;

        PlaylistOnlyTitleViewHolder(View v) {
            super(v);
            itemView = v.findViewById(R.id.item_playlist);
            titleView = v.findViewById(R.id.playlist_title);
        }
    }
}
