/*
 * Draws the home-screen widget from the static PlayerState, so it shows whatever the service last
 * left there, whether or not the service is running. The system calls onUpdate, and
 * PlaybackService calls updateAll after each prepare, which runs the same drawing code directly.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.media.PlayerState;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;

/**
 * Home-screen widget showing the current song and the shuffle and repeat modes of PlayerState. It
 * is redrawn on ACTION_APPWIDGET_UPDATE (which AppWidgetProvider.onReceive hands to onUpdate).
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        int position = PlayerState.currentPosition;
        // The range check covers an empty queue and an index left over after the queue shrank;
        // both show the no-song text with a blank artist.
        if (position >= 0 && position < PlayerState.queue.size()) {
            MediaFile song = PlayerState.queue.get(position);
            views.setTextViewText(R.id.widget_song_title, song.getName());
            views.setTextViewText(R.id.widget_song_artist, song.getArtist());
        } else {
            views.setTextViewText(R.id.widget_song_title, context.getString(R.string.widget_no_song));
            views.setTextViewText(R.id.widget_song_artist, "");
        }
        views.setTextViewText(R.id.widget_shuffle, context.getString(
                PlayerState.shuffle ? R.string.widget_shuffle_on : R.string.widget_shuffle_off));
        // Repeat one is tested first because it sets both flags.
        views.setTextViewText(R.id.widget_repeat, context.getString(PlayerState.isRepeatOne ? R.string.widget_repeat_one
                : PlayerState.isRepeatAll ? R.string.widget_repeat_all : R.string.widget_repeat_off));
        // One RemoteViews goes to every id, so all placed widgets show the same state.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * Redraws every placed widget (PlaybackService calls it when a song is loaded).
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MusicWidgetProvider.class));
        // Nothing is done when no widget is placed; otherwise onUpdate runs on a new instance
        // within this call, with no broadcast.
        if (ids.length > 0) {
            new MusicWidgetProvider().onUpdate(context, manager, ids);
        }
    }
}
