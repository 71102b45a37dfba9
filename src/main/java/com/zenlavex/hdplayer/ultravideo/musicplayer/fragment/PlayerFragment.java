/*
 * Shows the now-playing screen inside a sliding-up panel. It has a compact bar of controls for the
 * collapsed state, a full player layout for the expanded state, and a three-page pager
 * (visualizer, player, queue) between them. Every view is filled from the static PlayerState
 * fields, and the host pushes changes in through notifySongChanged, notifyPlaybackChanged,
 * refreshAll, updateProgress and onPanelSlide. Button taps and seek-bar drags go out through
 * PlaybackController, the PlaybackService handler or MainActivity. Shuffle and repeat choices are
 * saved to SharedPreferences and broadcast to the home-screen widget. Pager pages are found by
 * tag, so each call on a page is skipped while that page is not yet created.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.DialogUtils;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.receiver.MusicWidgetProvider;
import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;
import com.zenlavex.hdplayer.ultravideo.musicplayer.view.CircleImageView;

import me.relex.circleindicator.CircleIndicator;

public class PlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * PAGE_COUNT must equal the number of page cases in PlayerPagerAdapter.getItem. The page
     * indices also form the tag suffix the page getters search for.
     */
    private static final int PAGE_COUNT = 3;
    private static final int PAGE_VISUALIZER = 0;
    private static final int PAGE_PLAYER = 1;
    private static final int PAGE_QUEUE = 2;

    private static final String PANEL_EXPANDED_KEY = "panelExpanded";

    private TextView songTitle;
    private TextView songArtist;
    private TextView playbackSongTitle;
    private TextView playbackSongArtist;
    private TextView currentDurationText;
    private TextView durationText;

    private ImageView playPauseButton;
    private ImageView playbackPlayPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private CircleImageView playbackThumbnail;

    private ProgressBar progressBar;

    private SeekBar durationSeekBar;

    private View playbackControls;
    private View playSongLayout;
    private View songBackground;

    private Animation rotateAnimation;

    /**
     * Read from the arguments in onCreate and used only in initViews to choose the starting panel
     * look.
     */
    private boolean panelExpanded = false;
    private SharedPreferences preferences;

    /**
     * Total track length as last passed to updateProgress, used to turn seek-bar positions back
     * into a time. It stays 0 until the first updateProgress call.
     */
    private long duration = 0;

    public static PlayerFragment newInstance() {
        return new PlayerFragment();
    }

    /**
     * The no-argument newInstance sets no arguments, so onCreate leaves panelExpanded false and
     * the panel starts collapsed.
     */
    public static PlayerFragment newInstance(boolean expanded) {
        Bundle args = new Bundle();
        args.putBoolean(PANEL_EXPANDED_KEY, expanded);
        PlayerFragment fragment = new PlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        preferences = PreferenceHelper.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Binds every view and listener first, then fills them from PlayerState. notifySongChanged
     * must come after all findViewById calls and after rotateAnimation is loaded, because it
     * writes to those views and may start that animation.
     */
    private void initViews(View view) {
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));

        CircleIndicator indicator = view.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(viewPager);
        // Starts on the middle page so the visualizer and the queue list are each one swipe away.
        viewPager.setCurrentItem(PAGE_PLAYER);

        playPauseButton = view.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = view.findViewById(R.id.iv_play_pause_playback);

        songTitle = view.findViewById(R.id.song_title);
        playbackSongTitle = view.findViewById(R.id.playback_song_title);
        songArtist = view.findViewById(R.id.song_artist);
        playbackSongArtist = view.findViewById(R.id.playback_song_artist);

        playbackThumbnail = view.findViewById(R.id.playback_song_thumbnail);

        playbackControls = view.findViewById(R.id.playback_controls_layout);
        playSongLayout = view.findViewById(R.id.play_song_layout);

        songBackground = view.findViewById(R.id.song_background);

        progressBar = view.findViewById(R.id.song_progress_normal);

        shuffleButton = view.findViewById(R.id.iv_shuffle);
        repeatButton = view.findViewById(R.id.iv_repeat);

        durationSeekBar = view.findViewById(R.id.seek_bar_duration);
        currentDurationText = view.findViewById(R.id.text_current_duration);
        durationText = view.findViewById(R.id.text_duration);

        // Selecting the title lets a marquee, if the layout sets one, scroll a long name.
        playbackSongTitle.setSelected(true);
        durationSeekBar.setOnSeekBarChangeListener(this);

        view.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        view.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_timer).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_repeat).setOnClickListener(this);
        view.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        notifySongChanged();

        // In the collapsed case only the full layout is hidden; the compact bar keeps the alpha
        // from its layout.
        if (panelExpanded) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0.0f);
        }

        // The pager pages may not be attached yet at this point, in which case getPlayerFragment
        // returns null and nothing happens.
        refreshPlayerPage();
    }

    /**
     * The guard skips every view update when the queue is empty or currentPosition is past its
     * end. A negative position is treated as "nothing chosen": with a queue of 3 and position -1,
     * it becomes 0, currentSongId takes the first song's id, and the service is started with
     * "action_init_player" before the first song is shown.
     */
    public void notifySongChanged() {
        if (!PlayerState.queue.isEmpty() && PlayerState.currentPosition < PlayerState.queue.size()) {
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.currentSongId = PlayerState.queue.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }

            MediaFile currentSong = PlayerState.queue.get(PlayerState.currentPosition);
            songTitle.setText(currentSong.getName());
            playbackSongTitle.setText(currentSong.getName());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());

            PlaybackFragment playerFragment = getPlayerFragment();
            // Universal Image Loader's loadImageSync blocks the calling thread until the album art
            // loads. It returns null when there is no art, and a null result hides the compact
            // thumbnail.
            Bitmap thumbnail = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(currentSong.getAlbumId()).toString());

            if (thumbnail != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(thumbnail);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            // The player page receives the same bitmap, null included, together with the artist
            // name.
            if (playerFragment != null) {
                playerFragment.setThumbnail(thumbnail, currentSong.getArtist());
            }

            updatePlayPauseButtons();
            refreshPlayerPage();
            updateShuffleIcon();
        }

        // This sits outside the guard, so the queue page is rebuilt even when the queue is empty
        // or the position is out of range.
        MusicListFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.refreshList();
        }
    }

    /**
     * Same view updates as notifySongChanged. The only difference is that the queue list
     * refreshes its highlight instead of rebuilding.
     */
    public void notifyPlaybackChanged() {
        if (!PlayerState.queue.isEmpty() && PlayerState.currentPosition < PlayerState.queue.size()) {
            if (PlayerState.currentPosition < 0) {
                PlayerState.currentPosition = 0;
                PlayerState.currentSongId = PlayerState.queue.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }

            MediaFile currentSong = PlayerState.queue.get(PlayerState.currentPosition);
            songTitle.setText(currentSong.getName());
            playbackSongTitle.setText(currentSong.getName());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());

            PlaybackFragment playerFragment = getPlayerFragment();
            Bitmap thumbnail = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(currentSong.getAlbumId()).toString());

            if (thumbnail != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(thumbnail);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            if (playerFragment != null) {
                playerFragment.setThumbnail(thumbnail, currentSong.getArtist());
            }

            updatePlayPauseButtons();
            refreshPlayerPage();
            updateShuffleIcon();
        }

        // As in notifySongChanged, this runs even when the guard above skipped the view updates.
        MusicListFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.refreshHighlight();
        }
    }

    /**
     * Only the favourite icon on the player page is refreshed; nothing happens when that page is
     * absent.
     */
    private void refreshPlayerPage() {
        PlaybackFragment playerFragment = getPlayerFragment();
        if (playerFragment != null) {
            playerFragment.updateFavoriteIcon();
        }
    }

    /**
     * Leaves titles and artwork alone. It scrolls the queue to the playing row and resyncs every
     * control icon, including the repeat icon, which the notify methods do not touch.
     */
    public void refreshAll() {
        MusicListFragment queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.scrollToPlaying();
        }
        updatePlayPauseButtons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Both play/pause icons, the rotation of songBackground and the player page's rotation all
     * follow PlayerState.isPlaying. While playing, each call restarts the rotation.
     */
    private void updatePlayPauseButtons() {
        if (PlayerState.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.clearAnimation();
        }

        PlaybackFragment playerFragment = getPlayerFragment();
        if (playerFragment != null) {
            playerFragment.setRotationEnabled(PlayerState.isPlaying);
        }
    }

    // Page fragments are looked up by the tag the pager adapter gives them
    private VisualizerFragment getVisualizerFragment() {
        if (!isAdded()) return null;
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // lookup works only while the pager id and page positions stay as they are. isAdded is
        // checked first because getChildFragmentManager throws when the fragment is not attached.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_VISUALIZER);
        return (fragment instanceof VisualizerFragment) ? (VisualizerFragment) fragment : null;
    }

    private PlaybackFragment getPlayerFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_PLAYER);
        return (fragment instanceof PlaybackFragment) ? (PlaybackFragment) fragment : null;
    }

    private MusicListFragment getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_QUEUE);
        return (fragment instanceof MusicListFragment) ? (MusicListFragment) fragment : null;
    }

    /**
     * Only EXPANDED and COLLAPSED are handled; any other state leaves the views unchanged.
     * EXPANDED also sets the compact bar to GONE so it takes no space or touches. COLLAPSED does
     * not make it visible again and relies on onPanelSlide having already done that during the
     * drag.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        if (state == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControls.setAlpha(0.0f);
            playbackControls.setVisibility(View.GONE);
            playSongLayout.setAlpha(1.0f);
        } else if (state == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControls.setAlpha(1.0f);
            playSongLayout.setAlpha(0.0f);
        }
    }

    /**
     * slideOffset runs from 0 (collapsed) to 1 (expanded) and cross-fades the two layouts. At 0.25
     * the compact bar has alpha 0.75 and the full layout 0.25. The bar is made visible again
     * first, because EXPANDED hid it.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControls.getVisibility() == View.GONE) {
            playbackControls.setVisibility(View.VISIBLE);
        }
        playbackControls.setAlpha(1.0f - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // showAd runs only when the current millisecond count is divisible by 5, which is
                // about one tap in five.
                if ((System.currentTimeMillis() % 5) == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }
                break;
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // Play or pause is chosen from the shared flag, not from the icon shown.
                if (PlayerState.isPlaying) {
                    PlaybackController.pause(getActivity());
                } else {
                    PlaybackController.play(getActivity());
                }
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.playPrevious(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.playNext(getActivity());
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_timer:
                DialogUtils.showTimerDialog(getActivity());
                // showAd runs when the millisecond count is even, which is about half the taps.
                if ((System.currentTimeMillis() % 2) == 0) {
                    ((MainActivity) requireActivity()).showAd();
                }
                break;
            case R.id.ll_playback_control:
                // The panel opens only inside MainActivity and only when there is something queued
                // to show.
                if (getActivity() instanceof MainActivity && !PlayerState.queue.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;
        }
    }

    /**
     * Cycles off → all → one → off. Repeat-one is stored as both flags true, and updateRepeatIcon
     * reads the same encoding. Handler message 10 is sent when entering repeat-one (true) and when
     * leaving it for off (false), but not on the off → all step.
     */
    private void toggleRepeat() {
        if (PlayerState.isRepeatAll) {
            if (PlayerState.isRepeatOne) {
                PlayerState.isRepeatAll = false;
                PlayerState.isRepeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
            } else {
                PlayerState.isRepeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
            }
        } else {
            PlayerState.isRepeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }
        // Both flags are saved after every step so the cycle position survives a restart.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_repeat_one", PlayerState.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlayerState.isRepeatAll);
        editor.apply();

        notifyWidget();
    }

    /**
     * Flips the shuffle flag, saves it, reorders the queue through PlayerState.shuffleQueue, and
     * then updates the icon and the widget.
     */
    private void toggleShuffle() {
        PlayerState.shuffle = !PlayerState.shuffle;
        preferences.edit().putBoolean("pref_shuffle", PlayerState.shuffle).apply();
        // Called after the flag flip because it reads the new shuffle flag.
        PlayerState.shuffleQueue();
        updateShuffleIcon();

        notifyWidget();
    }

    private void updateShuffleIcon() {
        if (PlayerState.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    /**
     * Uses the same encoding as toggleRepeat: the one-repeat icon appears only when both flags are
     * set. isRepeatOne on its own falls through to the no-repeat icon.
     */
    private void updateRepeatIcon() {
        if (PlayerState.isRepeatOne && PlayerState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlayerState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast carrying the ids of every placed
     * MusicWidgetProvider instance; with no widgets the array is empty. Nothing is sent while the
     * fragment has no context.
     */
    private void notifyWidget() {
        if (getContext() != null) {
            ComponentName componentName = new ComponentName(getContext(), MusicWidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(componentName);
            Intent intent = new Intent(getContext(), MusicWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            requireActivity().sendBroadcast(intent);
        }
    }

    /**
     * The shuffle and repeat icons are re-read from PlayerState, whose public static flags can
     * change while this fragment is paused. The visualizer is restarted on each resume, but only
     * if its page exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();

        VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (visualizerFragment != null) {
            visualizerFragment.startVisualizer();
        }
    }

    /**
     * progressData[0] is the current position and progressData[1] the total length. Both bars get
     * the same percentage from PreferenceHelper, and duration is kept for converting later
     * seek-bar moves.
     */
    public void updateProgress(long[] progressData) {
        duration = progressData[1];
        currentDurationText.setText(PreferenceHelper.formatDuration(progressData[0]));
        durationText.setText(PreferenceHelper.formatDuration(progressData[1]));

        int progress = PreferenceHelper.getProgressPercentage(progressData[0], duration);
        durationSeekBar.setProgress(progress);
        progressBar.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        currentDurationText.setText(PreferenceHelper.formatDuration(
                PreferenceHelper.progressToDuration(seekBar.getProgress(), (int) duration)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Message 8, with the bar position as arg1, is sent only when the service is prepared and
        // not preparing.
        if (!PlaybackService.isPreparing && PlaybackService.isPrepared) {
            PlaybackService.handler.sendMessage(
                    PlaybackService.handler.obtainMessage(8,
                            durationSeekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, message 7 is sent with the final position only when prepared. The label is
        // still recomputed whenever the service is not preparing.
        if (!PlaybackService.isPreparing) {
            if (PlaybackService.isPrepared) {
                PlaybackService.handler.sendMessage(
                        PlaybackService.handler.obtainMessage(7,
                                durationSeekBar.getProgress(), 0));
            }
            currentDurationText.setText(PreferenceHelper.formatDuration(
                    PreferenceHelper.progressToDuration(durationSeekBar.getProgress(), (int) duration)));
        }
    }

    /**
     * FragmentPagerAdapter keeps the created pages in the child fragment manager, so getItem runs
     * only for a page that is not already there. Positions 0 to PAGE_COUNT-1 map to the three page
     * constants.
     */
    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_VISUALIZER:
                    return new VisualizerFragment();
                case PAGE_PLAYER:
                    return PlaybackFragment.newInstance();
                case PAGE_QUEUE:
                    return MusicListFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
