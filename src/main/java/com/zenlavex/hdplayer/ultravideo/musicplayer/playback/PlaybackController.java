/*
 * Static helpers that send playback commands to PlaybackService, each by starting the service with
 * an explicit intent carrying an action string and, for shuffle, extras. The class keeps no state,
 * and how each action is carried out rests with the service.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.playback;

import android.content.Context;
import android.content.Intent;

import com.zenlavex.hdplayer.ultravideo.musicplayer.service.PlaybackService;

public class PlaybackController {

	public static void play(final Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_play");
		context.startService(intent);
	}

	public static void playShuffle(final Context context, long objectId) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_play_shuffle");
		// The id goes in the song_list_id extra.
		intent.putExtra("song_list_id", objectId);
		context.startService(intent);
	}

	public static void playShuffleInFolder(final Context context, long objectId,
										   String folderPath) {
		Intent intent = new Intent(context, PlaybackService.class);
		// Uses the same action as playShuffle and differs only by the added path_folder extra.
		intent.setAction("action_play_shuffle");
		intent.putExtra("song_list_id", objectId);
		intent.putExtra("path_folder", folderPath);
		context.startService(intent);
	}

	public static void pause(final Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_pause");
		context.startService(intent);
	}

	public static void playNext(final Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_next");
		context.startService(intent);
	}

	public static void playPrevious(final Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_previous");
		context.startService(intent);
	}

	public static void stop(final Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_stop");
		context.startService(intent);
	}

	/**
	 * Sends only the action, with no duration or other extra.
	 */
	public static void startTimeCountdown(Context context) {
		Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction("action_time_countdown");
		context.startService(intent);
	}
}
