/*
 * Shows a list of albums in a RecyclerView, each row with title, artist and album art loaded
 * through the shared ImageLoader. At fixed positions it uses a layout that also holds a native ad.
 * getItemViewType picks the row type, createAlbumViewHolder inflates the matching layout, and
 * bindAlbumViewHolder fills both kinds of row from the same album list, because the ad holder
 * extends the plain one. Native ads are fetched from NativeAdManager in the constructor. Row taps
 * and "more" taps go to two separate listeners as adapter positions.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.ItemClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.PositionClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AlbumItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;

import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_AD = 1;

    /**
     * Taken from NativeAdManager in the constructor; ad rows pick an entry by position modulo its
     * size.
     */
    private List<UnifiedNativeAd> adList;
    private List<AlbumItem> albums;
    private Context context;

    private ItemClickListener itemClickListener;
    /**
     * Null until setClickListener is called; "more" taps are ignored until then.
     */
    private PositionClickListener clickListener;

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        return createAlbumViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createAlbumViewHolder returns only AlbumViewHolder or its
        // subclass AlbumAdViewHolder.
        bindAlbumViewHolder((AlbumViewHolder) holder, position);
    }

    public AlbumAdapter(Context context, List<AlbumItem> albums, ItemClickListener itemListener) {
        this.context = context;
        this.albums = albums;
        this.itemClickListener = itemListener;
        adList = NativeAdManager.getInstance().getNativeAds();
    }

    // Every seventh row, starting at position 2, is an ad slot.
    @Override
    public int getItemViewType(int position) {
        return position % 7 == 2 ? TYPE_AD : TYPE_ITEM;
    }

    @NonNull
    public AlbumViewHolder createAlbumViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_AD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_ads, parent, false);
            return new AlbumAdViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
            return new AlbumViewHolder(v);
        }
    }

    public void bindAlbumViewHolder(@NonNull AlbumViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_AD && !adList.isEmpty()) {
            // The ad is chosen by position modulo the ad count: with 3 ads, position 2 gets the
            // third ad and position 9 the first. With no ads, the ad view is left unfilled.
            populateNativeAdView(adList.get(position % adList.size()), ((AlbumAdViewHolder) holder).adView);
        }
        // Album data is bound on ad rows too, since the ad layout also carries the album views;
        // the ad row still stands for the album at that index.
        AlbumItem albumItem = albums.get(position);
        holder.titleView.setText(albumItem.getName());
        holder.artistView.setText(albumItem.getArtist());
        // The result is applied only while the holder still shows this album; a recycled holder
        // has taken another album's uri as its tag. On failure the default art is shown.
        String artUri = MediaLibrary.getAlbumArtUri(albumItem.getId()).toString();
        holder.thumbnailView.setTag(artUri);
        ImageLoader.getInstance().loadImage(artUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (artUri.equals(holder.thumbnailView.getTag())) holder.thumbnailView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (artUri.equals(holder.thumbnailView.getTag())) holder.thumbnailView.setImageResource(R.drawable.ic_album_default);
            }
        });
        // Both listeners read the adapter position at tap time, not the bound position, so a row
        // that has moved since binding reports where it is now.
        holder.albumItem.setOnClickListener(view -> notifyItemClicked(holder, view));
        holder.moreButton.setOnClickListener(view -> {
            notifyClicked(holder, view);
        });

    }

    private void notifyItemClicked(AlbumViewHolder holder, View view) {
        if (itemClickListener != null) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder's row is
            // being removed; the value is passed on unchanged.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    private void notifyClicked(AlbumViewHolder holder, View view) {
        if (clickListener != null) {
            clickListener.onClick(holder.getAdapterPosition());
        }
    }

    public void setClickListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Ad slots add no rows: the count is exactly the album count, and each ad row covers one
        // album index.
        return albums.size();
    }

    /**
     * Registers the ad layout's child views with the ad view, fills them from the ad's assets, and
     * then attaches the ad to the view.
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
        // Without an icon the image is cleared, so a recycled row does not keep the previous ad's
        // icon.
        if (nativeAdImage != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAdImage.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageBitmap(null);
        }


        // The advertiser line is shown only when there is no star rating; INVISIBLE keeps its
        // space in the layout, while a missing rating uses GONE and takes no space. When a rating
        // exists, the advertiser view's visibility is not changed.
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

        // Called after every asset view is registered and filled, so the ad is attached to a fully
        // populated view.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Child views are looked up once per holder and reused each time the holder is bound to
     * another album.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        View albumItem;
        TextView titleView;
        TextView artistView;
        ImageView thumbnailView;
        View moreButton;

        AlbumViewHolder(View v) {
            super(v);
            albumItem = v.findViewById(R.id.item_album);
            titleView = v.findViewById(R.id.album_title);
            artistView = v.findViewById(R.id.album_artist);
            thumbnailView = v.findViewById(R.id.album_thumbnail);
            moreButton = v.findViewById(R.id.btn_more);
        }
    }

    /**
     * Extends AlbumViewHolder so the bind code can fill the album views of both row types in the
     * same way.
     */
    class AlbumAdViewHolder extends AlbumViewHolder {
        UnifiedNativeAdView adView;

        AlbumAdViewHolder(View v) {
            super(v);
            adView = v.findViewById(R.id.ad_view);
        }
    }

}
