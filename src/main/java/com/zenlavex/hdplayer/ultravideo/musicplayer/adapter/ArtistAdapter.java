/*
 * Shows artists in a RecyclerView, with a name, a track count and a thumbnail taken from one of
 * the artist's albums. At fixed positions it uses a layout that also holds a native ad.
 * getItemViewType chooses the row type, createArtistViewHolder inflates the matching layout, and
 * bindArtistViewHolder fills both kinds, since the ad holder extends the plain one. Thumbnails
 * come from Glide, looked up through MediaLibrary's shared name-to-album-id map. Row and "more"
 * taps go to separate listeners as adapter positions.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.ItemClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.PositionClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.VideoItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;

import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;
    /**
     * Fetched once in the constructor; ad rows choose an entry by position modulo its size.
     */
    private List<UnifiedNativeAd> adList;

    private List<VideoItem> artists;
    private Context context;

    private ItemClickListener itemClickListener;
    /**
     * Stays null until setClickListener is called, so "more" taps are dropped before that.
     */
    private PositionClickListener clickListener;

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createArtistViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createArtistViewHolder returns only ArtistViewHolder or its
        // subclass ArtistAdViewHolder.
        bindArtistViewHolder((ArtistViewHolder) holder, position);
    }

    public ArtistAdapter(Context context, List<VideoItem> artistList, ItemClickListener itemListener) {
        this.context = context;
        this.artists = artistList;
        this.itemClickListener = itemListener;
        adList = NativeAdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at position 1, is an ad slot.
    @Override
    public int getItemViewType(int position) {
        // Positions 1, 8, 15 and so on are ad rows, one place earlier than in the album list.
        return position % 7 == 1 ? TYPE_AD : TYPE_ITEM;
    }

    @NonNull
    public ArtistViewHolder createArtistViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist_ads, parent, false);
            return new ArtistAdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
            return new ArtistViewHolder(v);
        }
    }

    @SuppressLint("SetTextI18n")
    public void bindArtistViewHolder(@NonNull ArtistViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_AD && !adList.isEmpty()) {
            // With 4 ads, position 8 gets 8 % 4 = 0, the first ad. An empty ad list leaves the ad
            // view unfilled.
            populateNativeAdView(adList.get(position % adList.size()), ((ArtistAdViewHolder) holder).adView);
        }
        // Artist data is also bound on ad rows, since the ad layout carries the artist views as
        // well.
        VideoItem artist = artists.get(position);
        holder.titleView.setText(artist.getName());
        // The count is the value of getWidth() followed by a space and the num_of_songs string,
        // e.g. 12 gives "12 " plus that string.
        holder.trackCountView.setText(artist.getWidth() + " " + context.getString(R.string.num_of_songs));

        // Looked up by exact artist name in MediaLibrary's static map.
        Long albumId = MediaLibrary.albumIdByArtist.get(artist.getName());
        // With no album id for the name, no load is started and the default art is shown.
        if (albumId != null) {
            // The application context keeps the load from being tied to the hosting activity. Both
            // Glide caches are skipped, so art is read again on each bind. Loading into the view
            // replaces any earlier request for the same recycled view.
            Glide.with(context.getApplicationContext()).load(MediaLibrary.getAlbumArtUri(albumId)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).into(holder.thumbnailView);
        } else {
            // Clearing first cancels a load still pending from the holder's previous artist, so it
            // cannot later cover the default image.
            Glide.with(context.getApplicationContext()).clear(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.ic_artist_default);
        }
        holder.artistItem.setOnClickListener(view -> notifyItemClicked(holder, view));
        holder.moreButton.setOnClickListener((View view) -> notifyClicked(holder, view));

    }

    private void notifyItemClicked(ArtistViewHolder holder, View view) {
        if (itemClickListener != null) {
            // The position is read at tap time and may be RecyclerView.NO_POSITION (-1) during
            // removal; it is passed on as is.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void notifyClicked(ArtistViewHolder holder, View view) {
        if (clickListener != null) {
            clickListener.onClick(holder.getAdapterPosition());
        }
    }

    public void setClickListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Ad rows take the place of artist rows, so the count is the artist count alone.
        return artists.size();
    }

    /**
     * Registers the ad layout's child views, fills headline, call-to-action, icon and rating or
     * advertiser, then attaches the ad once the views are populated.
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


        // The advertiser text is used only when no star rating exists; INVISIBLE keeps its space,
        // whereas the missing rating is GONE.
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

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        View artistItem;
        TextView titleView;
        TextView trackCountView;
        ImageView thumbnailView;
        View moreButton;

        ArtistViewHolder(View v) {
            super(v);
            artistItem = v.findViewById(R.id.item_artist);
            titleView = v.findViewById(R.id.artist_title);
            trackCountView = v.findViewById(R.id.num_of_track);
            thumbnailView = v.findViewById(R.id.artist_thumbnail);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }

    /**
     * Subclass of ArtistViewHolder so bind code fills artist fields on ad rows the same way as on
     * plain rows.
     */
    class ArtistAdViewHolder extends ArtistViewHolder {
        UnifiedNativeAdView adView;

        ArtistAdViewHolder(View v) {
            super(v);
            adView = v.findViewById(R.id.ad_view);
        }
    }
}
