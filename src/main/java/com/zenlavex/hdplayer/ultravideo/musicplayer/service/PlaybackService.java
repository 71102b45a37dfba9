/*
 * Plays the shared queue through one MediaPlayer that is reset and prepared asynchronously for
 * each song. Commands come as start intents and as handler messages. load sets the state and calls
 * prepareAsync, onPrepared starts playback when that was asked for, and next, previous and
 * onCompletion pick the following index from the queue order or shuffleOrder. The service writes
 * PlayerState's playing flags and the saved queue and history. It stays in the foreground while
 * playing, runs a once-a-second progress task and reports each change to MainActivity.handler when
 * that handler exists.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.SplashActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.Logger;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.MediaLibrary;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PreferenceHelper;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.receiver.MusicWidgetProvider;
import com.zenlavex.hdplayer.ultravideo.musicplayer.visualizer.VisualizerManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays PlayerState's current song with one MediaPlayer. Started with the actions of
 * PlaybackController and bound by MainActivity; reports to MainActivity.handler with 11 (playing or
 * paused changed, obj: a song dropped because its file is gone), 12 (a song was loaded), 14 (every
 * second, obj: long[]{position, duration}) and 15 (history changed).
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String CHANNEL_ID = "music_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static so other classes can read the player's state without binding; isPreparing covers
     * prepareAsync up to onPrepared, isPrepared covers the time after it, and stop, onError and
     * onDestroy clear both.
     */
    public static boolean isRunning;
    public static boolean isPreparing;
    public static boolean isPrepared;

    /**
     * Set in onCreate and cleared in onDestroy; the handler and the static getters do nothing
     * while it is null.
     */
    private static PlaybackService instance;
    private static int audioSessionId;

    /**
     * Takes 7 (seek to the percentage in arg1), 8 (the seek bar is dragged: hold the progress
     * messages), 9 (send state and progress again). 10 (repeat one on or off) needs nothing: the
     * flag is read from PlayerState when a song ends.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive before onCreate or after onDestroy are dropped; the handler
            // uses the main looper, so this and the posted tasks run on the main thread.
            if (instance != null) {
                instance.onMessage(msg);
            }
        }
    };

    private final IBinder binder = new PlaybackBinder();
    /**
     * Posts itself again every second until load, pause, stop, onError or onDestroy removes it;
     * while holdProgress is set it keeps running but sends nothing.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (!holdProgress) {
                sendProgress();
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * The sleep timer: action_time_countdown posts it, and when it fires it pauses like the pause
     * action.
     */
    private final Runnable timerTask = this::pause;
    /**
     * Ids of the songs played before, newest last: "previous" in shuffle mode goes back through them.
     */
    private final List<Long> shuffleHistory = new ArrayList<>();

    private MediaPlayer player;
    private SharedPreferences prefs;
    /**
     * Id of the song given to the player; -1 after stop or an error, so the next play() loads
     * again.
     */
    private long loadedSongId = -1;
    /**
     * Read by onPrepared to decide whether to start; pause and stop clear it, so pausing during
     * preparation keeps the song from starting.
     */
    private boolean playWhenPrepared;
    private boolean holdProgress;

    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isRunning = true;
        prefs = PreferenceHelper.getPreferences(this);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        audioSessionId = player.getAudioSessionId();
        // VisualizerFragment asks for action_enable_visualizer only when it gets the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            VisualizerManager.getInstance().enable(audioSessionId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
        // recreating the service after killing it.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "action_play":
                    play();
                    break;
                case "action_pause":
                    pause();
                    break;
                case "action_next":
                    playNext();
                    break;
                case "action_previous":
                    playPrevious();
                    break;
                case "action_stop":
                    stop();
                    break;
                case "action_play_shuffle":
                    playShuffle(intent.getLongExtra("song_list_id", -1), intent.getStringExtra("path_folder"));
                    break;
                case "action_init_player":
                    MediaFile song = currentSong();
                    // Loads without playing, and only when a different song from the loaded one is
                    // current.
                    if (song != null && song.getId() != loadedSongId) {
                        load(false);
                    }
                    break;
                case "action_time_countdown":
                    // The earlier timer is cancelled first, so sending the action again restarts
                    // the countdown and 0 minutes only cancels it; 30 minutes posts 1800000 ms,
                    // computed as a long.
                    handler.removeCallbacks(timerTask);
                    int minutes = prefs.getInt("pref_music_timer_minutes", 0);
                    if (minutes > 0) {
                        handler.postDelayed(timerTask, minutes * 60000L);
                    }
                    break;
                case "action_enable_visualizer":
                    VisualizerManager.getInstance().enable(audioSessionId);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears every pending task and message on the static handler before the player is
        // released, so none of them runs against a released player.
        handler.removeCallbacksAndMessages(null);
        VisualizerManager.getInstance().release();
        player.release();
        instance = null;
        isRunning = false;
        isPreparing = false;
        isPrepared = false;
        // The static flags outlive the service, so they are reset for screens that read them
        // later.
        PlayerState.isPlaying = false;
        PlayerState.paused = true;
        super.onDestroy();
    }

    /**
     * Playback position in ms, 0 when no song is loaded.
     */
    public static int getCurrentPosition() {
        return instance != null && isPrepared ? instance.player.getCurrentPosition() : 0;
    }

    /**
     * Audio session of the player, for the equalizer and the visualizer.
     */
    public static int getAudioSessionId() {
        return audioSessionId;
    }

    /**
     * Posts the notification again, after the album art changed.
     */
    public static void refresh() {
        if (instance != null && PlayerState.isPlaying) {
            NotificationManager manager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, instance.buildNotification());
        }
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
            case 7:
                if (isPrepared) {
                    // arg1 is a percentage: 50 of a 200000 ms song seeks to 100000 ms. The hold is
                    // released even when nothing is prepared.
                    player.seekTo((int) PreferenceHelper.progressToDuration(msg.arg1, player.getDuration()));
                }
                holdProgress = false;
                sendProgress();
                break;
            case 8:
                holdProgress = true;
                break;
            case 9:
                // Sends the play state and the position again, so a screen that has just attached
                // can redraw.
                send(11, null);
                sendProgress();
                break;
        }
    }

    private MediaFile currentSong() {
        int position = PlayerState.currentPosition;
        return position >= 0 && position < PlayerState.queue.size() ? PlayerState.queue.get(position) : null;
    }

    /**
     * Resumes the loaded song, or starts the current one when another is loaded.
     */
    private void play() {
        MediaFile song = currentSong();
        if (song == null) {
            return;
        }
        // Loads when another song is current or the loaded one is neither prepared nor preparing
        // (after stop or an error); waits while preparing; otherwise resumes.
        if (song.getId() != loadedSongId || (!isPrepared && !isPreparing)) {
            load(true);
        } else if (isPreparing) {
            playWhenPrepared = true;
            PlayerState.paused = false;
        } else {
            start();
        }
    }

    private void playAt(int position) {
        PlayerState.currentPosition = position;
        load(true);
    }

    private void playNext() {
        if (PlayerState.shuffle) {
            // The song being left is kept by id, so playPrevious can come back to it even if its
            // index has moved.
            shuffleHistory.add(PlayerState.currentSongId);
        }
        // A manual next always wraps, even without repeat all, unlike a song ending by itself.
        int next = nextPosition(true);
        if (next >= 0) {
            playAt(next);
        }
    }

    private void playPrevious() {
        int size = PlayerState.queue.size();
        if (size == 0) {
            return;
        }
        int previous = -1;
        if (PlayerState.shuffle) {
            // Ids are taken from the history until one is still in the queue, and removed songs
            // are dropped. Example: the history ends with 9 and the current index is 3; previous
            // becomes 9's index and 3 goes back to the front of shuffleOrder, so next returns to
            // it.
            while (previous < 0 && !shuffleHistory.isEmpty()) {
                previous = indexOf(shuffleHistory.remove(shuffleHistory.size() - 1));
            }
            if (previous >= 0) {
                PlayerState.shuffleOrder.add(0, PlayerState.currentPosition);
            }
        }
        if (previous < 0) {
            // Without shuffle, or when the history has run out, this steps back one, and index 0
            // or -1 wraps to the last song.
            previous = PlayerState.currentPosition > 0 ? PlayerState.currentPosition - 1 : size - 1;
        }
        playAt(previous);
    }

    /**
     * Index of the song after the current one in queue or shuffle order. At the end it wraps when
     * wrap is true (a new shuffle round), else -1.
     */
    private int nextPosition(boolean wrap) {
        int size = PlayerState.queue.size();
        if (size == 0) {
            return -1;
        }
        if (PlayerState.shuffle) {
            while (!PlayerState.shuffleOrder.isEmpty()) {
                int position = PlayerState.shuffleOrder.remove(0);
                // Entries that no longer fit a shrunken queue are thrown away until a valid one
                // turns up.
                if (position >= 0 && position < size) {
                    return position;
                }
            }
            if (!wrap) {
                return -1;
            }
            // A new round reshuffles every index but the current one; for a one-song queue the
            // order stays empty, and the current index, clamped into range, plays again.
            PlayerState.shuffleQueue();
            return PlayerState.shuffleOrder.isEmpty() ? Math.min(Math.max(PlayerState.currentPosition, 0), size - 1)
                    : PlayerState.shuffleOrder.remove(0);
        }
        // Plain order: index 2 of 5 gives 3; index 4 gives 0 with wrap, otherwise -1.
        if (PlayerState.currentPosition + 1 < size) {
            return PlayerState.currentPosition + 1;
        }
        return wrap ? 0 : -1;
    }

    private int indexOf(long songId) {
        for (int i = 0; i < PlayerState.queue.size(); i++) {
            if (PlayerState.queue.get(i).getId() == songId) {
                return i;
            }
        }
        return -1;
    }

    private void playShuffle(long listId, String folderPath) {
        if (PlayerState.queue.isEmpty()) {
            return;
        }
        PlayerState.queueListId = listId;
        // The list id is always replaced, the folder path only when the intent carried one.
        if (folderPath != null) {
            PlayerState.queueFolderPath = folderPath;
        }
        PlayerState.shuffle = true;
        // A random start, which shuffleQueue leaves out of the order, plus a cleared history make
        // a new shuffle round.
        PlayerState.currentPosition = new Random().nextInt(PlayerState.queue.size());
        PlayerState.shuffleQueue();
        shuffleHistory.clear();
        playAt(PlayerState.currentPosition);
    }

    /**
     * Loads the current song, and plays it when playNow. A song whose file is gone is taken out of
     * the queue and the next one is loaded instead.
     */
    private void load(boolean playNow) {
        MediaFile song = currentSong();
        if (song == null) {
            return;
        }
        // A missing file never reaches the player; skipMissing drops it and loads another song.
        if (!new File(song.getPath()).exists()) {
            skipMissing(playNow);
            return;
        }
        // Stopped so the old song's position isn't reported while the new one prepares.
        handler.removeCallbacks(progressTask);
        PlayerState.currentSongId = song.getId();
        // Set before prepareAsync, because onPrepared reads playWhenPrepared and play() reads
        // isPreparing to wait instead of loading again.
        PlayerState.isPlaying = false;
        PlayerState.paused = !playNow;
        loadedSongId = song.getId();
        playWhenPrepared = playNow;
        isPrepared = false;
        isPreparing = true;
        try {
            // reset puts the reused player back in its idle state, which setDataSource needs.
            player.reset();
            player.setDataSource(song.getPath());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.error(e.toString());
            // After a failure both isPreparing and isPrepared are false, so the next play() loads
            // again.
            isPreparing = false;
        }
        // Only songs asked to play go into the history and the saved queue; a load without playing
        // doesn't.
        if (playNow) {
            saveSong(song);
        }
    }

    private void skipMissing(boolean playNow) {
        int removed = PlayerState.currentPosition;
        MediaFile song = PlayerState.queue.remove(removed);
        // Its index leaves the shuffle order, and the later indexes move down one.
        for (int i = PlayerState.shuffleOrder.size() - 1; i >= 0; i--) {
            int position = PlayerState.shuffleOrder.get(i);
            if (position == removed) {
                PlayerState.shuffleOrder.remove(i);
            } else if (position > removed) {
                PlayerState.shuffleOrder.set(i, position - 1);
            }
        }
        send(11, song);
        if (PlayerState.queue.isEmpty()) {
            PlayerState.currentPosition = -1;
            PlayerState.currentSongId = -1;
            stop();
            return;
        }
        // The song after the dropped one now has its index.
        PlayerState.currentPosition = removed - 1;
        PlayerState.currentPosition = nextPosition(true);
        load(playNow);
    }

    private void start() {
        player.start();
        PlayerState.isPlaying = true;
        PlayerState.paused = false;
        // The notification puts the service in the foreground while playing; progressTask is
        // removed before posting so it never runs twice.
        startForeground(NOTIFICATION_ID, buildNotification());
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
        send(11, null);
    }

    private void pause() {
        playWhenPrepared = false;
        // The player may not be playing when this runs for the sleep timer or at the end of the
        // queue, so it is paused only if it is.
        if (isPrepared && player.isPlaying()) {
            player.pause();
        }
        PlayerState.isPlaying = false;
        PlayerState.paused = true;
        handler.removeCallbacks(progressTask);
        // false leaves the foreground but keeps the notification; stop removes it.
        stopForeground(false);
        send(11, null);
    }

    private void stop() {
        handler.removeCallbacks(progressTask);
        player.reset();
        // -1 makes the next play() load again, since the reset player has no data source.
        loadedSongId = -1;
        playWhenPrepared = false;
        isPrepared = false;
        isPreparing = false;
        PlayerState.isPlaying = false;
        PlayerState.paused = true;
        stopForeground(true);
        send(11, null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPreparing = false;
        isPrepared = true;
        // Starts when the load or a later play() asked for it; message 12, the first progress and
        // the widget redraw follow either way.
        if (playWhenPrepared) {
            start();
        } else {
            send(11, null);
        }
        send(12, null);
        sendProgress();
        MusicWidgetProvider.updateAll(this);
    }

    /**
     * Repeat one plays the song again; otherwise the next song plays, wrapping to the start only
     * with repeat all.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (PlayerState.isRepeatOne) {
            // Repeat one plays the loaded song again, with no reload and no history entry.
            start();
            return;
        }
        if (PlayerState.shuffle) {
            shuffleHistory.add(PlayerState.currentSongId);
        }
        // Only repeat all wraps; otherwise the last song ends in a pause and a final progress
        // message.
        int next = nextPosition(PlayerState.isRepeatAll);
        if (next >= 0) {
            playAt(next);
        } else {
            pause();
            sendProgress();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("MediaPlayer error " + what + ", " + extra);
        // loadedSongId -1 makes the next play() reload the song; returning true marks the error as
        // handled, so onCompletion isn't called for it.
        loadedSongId = -1;
        isPreparing = false;
        isPrepared = false;
        PlayerState.isPlaying = false;
        PlayerState.paused = true;
        handler.removeCallbacks(progressTask);
        send(11, null);
        return true;
    }

    /**
     * The song goes first into the history (ids each followed by a comma, no duplicates, cut to
     * "pref_num_of_song_history"), and the queue is saved for MediaLibrary.restoreLastQueue.
     */
    private void saveSong(MediaFile song) {
        String id = song.getId() + ",";
        // Padded with a comma so that "2," does not match inside "12,".
        String history = ("," + prefs.getString("pref_list_history", "")).replace("," + id, ",").substring(1);
        // Example: history "12,2,5," and song 2 become "12,5," after the replace, then "2,12,5,",
        // split into 2, 12 and 5, and cut to pref_num_of_song_history (50 by default); an empty
        // history gives just "2,".
        String[] ids = (id + history).split(",");
        int max = prefs.getInt("pref_num_of_song_history", 50);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < ids.length && i < max; i++) {
            list.append(ids[i]).append(',');
        }
        // The song's position, list id, type and folder are saved in one apply together with its
        // id, and message 15 then reports the change.
        prefs.edit().putString("pref_list_history", list.toString())
                .putLong("song_id", song.getId())
                .putInt("song_pos", PlayerState.currentPosition)
                .putLong("song_list_id", PlayerState.queueListId)
                .putInt("song_type", PlayerState.queueSongType)
                .putString("path_folder", PlayerState.queueFolderPath)
                .putInt("pref_playing_type", 1)
                .apply();
        send(15, null);
    }

    private void sendProgress() {
        // Only a prepared player has a position and a duration to report.
        if (isPrepared) {
            send(14, new long[]{player.getCurrentPosition(), player.getDuration()});
        }
    }

    private static void send(int what, Object obj) {
        // Messages are dropped while MainActivity.handler is null.
        if (MainActivity.handler != null) {
            MainActivity.handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private Notification buildNotification() {
        // Channels exist only from Android O; creating an existing channel again changes nothing,
        // so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // A tap opens SplashActivity with expandedPanelAction in a fresh task.
        Intent intent = new Intent(this, SplashActivity.class)
                .setAction(MainActivity.expandedPanelAction)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        MediaFile song = currentSong();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_music)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // With no current song the notification has only the icon.
        if (song != null) {
            builder.setContentTitle(song.getName())
                    .setContentText(song.getArtist())
                    .setLargeIcon(MediaLibrary.getAlbumArt(this, song.getAlbumId()));
        }
        return builder.build();
    }
}
