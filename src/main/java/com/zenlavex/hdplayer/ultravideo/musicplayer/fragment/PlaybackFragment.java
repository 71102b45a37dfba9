/*
 * Shows the now-playing screen for the queue entry at PlayerState.currentPosition: album art over
 * a rotating background, a native ad slot, and buttons for like, equalizer, volume, share,
 * add-to-playlist and the store page. Views are bound in onViewCreated, after which the host
 * activity can push changes through setThumbnail, setRotationEnabled and updateFavoriteIcon.
 * Favorites live in one shared-preferences string of comma-terminated song ids, which this
 * fragment reads, rewrites and reports to MainActivity. Actions on the current song first check
 * the index against the queue size, because PlayerState is global state that may be empty.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bsoft.core.NativeAdLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.Logger;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.ToastUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.view.CircleImageView;

/**
 * Serves as the click listener for all buttons and as the PlaylistChooserDialog callback, so the
 * chooser is created with this fragment as its listener.
 */
public class PlaybackFragment extends Fragment implements View.OnClickListener, PlaylistChooserDialog.PlaylistChooserListener {
    private ImageView likeButton;
    private CircleImageView songThumb;
    private View musicIcon;
    private View songBackground;
    private Animation rotateAnimation;
    /**
     * Set in onCreate, before any view exists, so the favorites lookup in initViews can already
     * use it.
     */
    private SharedPreferences preferences;
    private FrameLayout adHolder;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceHelper.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Binds views and wires clicks; it must run before updateSongDetails and loadNativeAd, which
     * both use the fields set here.
     */
    private void initViews(View v) {
        adHolder = v.findViewById(R.id.native_ad_holder);
        songThumb = v.findViewById(R.id.song_thumb);

        // One Animation instance is reused for every start and clear of the background rotation.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = v.findViewById(R.id.song_background);
        musicIcon = v.findViewById(R.id.ic_music);
        likeButton = v.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);
        v.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        v.findViewById(R.id.btn_volume).setOnClickListener(this);

        v.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        v.findViewById(R.id.btn_share).setOnClickListener(this);
        v.findViewById(R.id.btn_remove_ads).setOnClickListener(this);
        updateSongDetails();
        loadNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the background animation follows
        // PlayerState.isPlaying whenever the screen comes back.
        setRotationEnabled(PlayerState.isPlaying);
    }

    /**
     * Fills the thumbnail and like icon once, when the view is built, and does nothing when the
     * queue is empty or the index is out of range. Album art is loaded synchronously; with no art
     * the thumbnail is hidden. Here the like icon is only switched on, while updateFavoriteIcon
     * also sets the plain icon.
     */
    private void updateSongDetails() {
        if (PlayerState.currentPosition >= 0 && PlayerState.queue.size() > 0 && PlayerState.currentPosition < PlayerState.queue.size()) {
            MediaFile mediaFile = PlayerState.queue.get(PlayerState.currentPosition);

            long albumID = mediaFile.getAlbumId();
            songThumb.setImageBitmap(null);
            Bitmap icon = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(albumID).toString());
            if (icon != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(icon);
            } else {
                songThumb.setVisibility(View.GONE);
            }


            String favoriteList = preferences.getString("pref_list_favorites", "");
            if (!TextUtils.isEmpty(favoriteList)) {
                // The stored list is comma-terminated, e.g. "3,12,"; prefixing a comma gives
                // ",3,12,", so searching ",12," matches whole ids only and never the tail of
                // "112,".
                if (("," + favoriteList).contains("," + mediaFile.getId() + ",")) {
                    // curent audio is like
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                }

            }
        }
    }

    /**
     * Same show/hide rules as updateSongDetails, for art the caller has already loaded. Any
     * exception, such as a call before the views are bound, is printed and swallowed. The artist
     * argument is not used.
     */
    void setThumbnail(Bitmap icon, String artist) {
        try {
            songThumb.setImageBitmap(null);
            if (icon != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(icon);
            } else {
                songThumb.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * The ad goes into adHolder; musicIcon acts as a placeholder, hidden once an ad loads and
     * shown again if loading fails.
     */
    private void loadNativeAd() {
        NativeAdLoader adNative = new NativeAdLoader.Builder(requireContext())
                .setContainer(adHolder)
                .setLayout(R.layout.layout_ad_native)
                .setAdUnitId(getString(R.string.native_ad_id))
                .build();
        adNative.setListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded() {
                musicIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int error) {
                musicIcon.setVisibility(View.VISIBLE);
            }
        });
        adNative.load();

    }

    /**
     * The null check covers calls from the host before initViews has bound songBackground.
     */
    void setRotationEnabled(boolean enabled) {
        if (songBackground != null) {
            if (enabled) {
                songBackground.startAnimation(rotateAnimation);
            } else {
                songBackground.clearAnimation();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_equalizer:
                openEqualizer();
                break;

            case R.id.btn_volume:
                showVolumeDialog();
                // The host's ad is shown only when the current millisecond count is even, roughly
                // every other tap; the cast assumes the host is MainActivity.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }
                break;

            case R.id.btn_like:
                toggleFavorite();
                break;

            case R.id.btn_share:
                // Same bounds check as updateSongDetails, so an empty queue or a stale index does
                // nothing.
                if (PlayerState.currentPosition >= 0 && PlayerState.queue.size() > 0 && PlayerState.currentPosition < PlayerState.queue.size()) {
                    PreferenceHelper.shareFile(getActivity(), PlayerState.queue.get(PlayerState.currentPosition).getPath());
                }
                break;

            case R.id.btn_add_to_playlist:
                if (PlayerState.currentPosition >= 0 && PlayerState.queue.size() > 0 && PlayerState.currentPosition < PlayerState.queue.size()) {
                    // The chooser gets the current song's id and this fragment as listener, so its
                    // answer arrives in onAddToPlaylist or onCreatePlaylist.
                    PlaylistChooserDialog.newInstance(PlayerState.queue.get(PlayerState.currentPosition).getId(), this).show(requireActivity().getSupportFragmentManager(), null);
                }
                break;

            case R.id.btn_remove_ads:
                Utils.openStorePage(requireActivity(), "com.zenlavex.hdplayer.ultravideo.musicplayer.pro");
                break;

        }
    }

    /**
     * The seek bar's range is the music stream's own index range, 0 to getStreamMaxVolume, so one
     * bar step equals one ADJUST_RAISE or ADJUST_LOWER step.
     */
    private void showVolumeDialog() {
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        final SeekBar seekBar = dialogView.findViewById(R.id.seek_bar_volume);
        seekBar.setMax(max);
        seekBar.setProgress(currentVolume);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the previous progress so each change is applied as a delta: going from 5 to 8
            // makes three raise calls, from 8 to 6 two lower calls, and no change makes none. The
            // plus/minus buttons also reach this via setProgress, because fromUser is not checked.
            int lastProgress = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastProgress - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The buttons only move the seek bar by one step; the listener above then changes the
        // stream volume.
        dialogView.findViewById(R.id.btn_volume_up).setOnClickListener(v -> volumeUp(seekBar, max, v));

        dialogView.findViewById(R.id.btn_volume_down).setOnClickListener(v -> volumeDown(seekBar, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(dialogView);
        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

    /**
     * At max the tap is ignored, as is a tap at 0 in volumeDown, so the bar never leaves the
     * stream's range.
     */
    private static void volumeUp(SeekBar seekBar, int max, View v) {
        int progress = seekBar.getProgress();
        if (progress < max) {
            seekBar.setProgress(progress + 1);
        }
    }

    private static void volumeDown(SeekBar seekBar, View v) {
        int progress = seekBar.getProgress();
        if (progress > 0) {
            seekBar.setProgress(progress - 1);
        }
    }

    /**
     * Asks the system for an audio-effect panel bound to the player's audio session id, so the
     * effects apply to this playback.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlaybackService.getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            Logger.error(e.toString());
            if (PlayerState.collapseOnEqualizerFail) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastUtils.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Adds or removes the current song's id in the favorites string, sets the icon and tells
     * MainActivity. With "3,12," and id "12,", ",3,12," becomes ",3," and then "3," after the
     * leading comma is dropped; with id "7," the result is "3,12,7,".
     */
    private void toggleFavorite() {
        if (PlayerState.queue.size() > PlayerState.currentPosition && PlayerState.currentPosition >= 0) {
            // Starts true because an empty list cannot already hold the song; then id alone, e.g.
            // "12,", becomes the whole list.
            boolean isFavorite = true;

            String id = PlayerState.queue.get(PlayerState.currentPosition).getId() + ",";
            String oldFavorites = preferences.getString("pref_list_favorites", "");

            if (!"".equals(oldFavorites)) {
                // Padded with a comma so that "2," matches only the whole id, not the end of "12,".
                if (("," + oldFavorites).contains("," + id)) {
                    isFavorite = false;
                    id = ("," + oldFavorites).replace("," + id, ",").substring(1);
                } else {
                    id = oldFavorites + id;
                }
            }

            if (isFavorite) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);

            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }

            preferences.edit().putString("pref_list_favorites", id).apply();

            ((MainActivity) requireActivity()).onFavoritesChanged();

        }
    }

    /**
     * Refresh hook for the host. Unlike updateSongDetails, it always sets one of the two icons and
     * uses the plain one when no song is current; likeButton is null-checked in case the view does
     * not exist yet.
     */
    void updateFavoriteIcon() {
        if (PlayerState.currentPosition >= 0 && PlayerState.currentPosition < PlayerState.queue.size()) {
            String id = PlayerState.queue.get(PlayerState.currentPosition).getId() + ",";
            String favoriteList = preferences.getString("pref_list_favorites", "");

            if (likeButton != null) {
                if (("," + favoriteList).contains("," + id)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            if (likeButton != null) {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }

        }

    }

    /**
     * Reached when the chosen playlist already exists; after the user confirms, its contents are
     * replaced by this song rather than added to.
     */
    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), () -> addSongToPlaylist(playlistId, playlistName, songId));
    }

    /**
     * Clearing first leaves the playlist holding only songId; MainActivity is then told to refresh
     * its playlist views.
     */
    private void addSongToPlaylist(long playlistId, String playlistName, long songId) {
        MediaLibrary.clearPlaylist(getActivity(), playlistId);
        MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    /**
     * The ad chance applies only when adding succeeded, but the playlist refresh runs either way.
     */
    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        if (MediaLibrary.addSongToPlaylist(getActivity(), playlistName, songId)) {
            if (System.currentTimeMillis() % 2 == 0) {
                ((MainActivity) requireActivity()).showAd();
            }
        }
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    @Override
    public void onDestroyView() {
        // Drops the ad container reference along with the view, so it is not held after the view
        // is gone.
        adHolder = null;
        super.onDestroyView();
    }
}
