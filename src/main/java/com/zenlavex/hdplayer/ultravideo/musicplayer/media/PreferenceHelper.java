/*
 * Reads and edits the app's preference files and the MediaStore audio rows, and converts between
 * milliseconds, "m:ss" text and seek-bar percentages. It also sends the intents for sharing a
 * file, setting a ringtone and opening another package. The methods are static and don't depend on
 * each other; the preference file names are built from the package name.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.util.Utils;

import java.io.File;
import java.util.Locale;

/**
 * The app's preferences and the small song, time and intent helpers built on them.
 */
public class PreferenceHelper {

    /**
     * The app's default preferences (the file PreferenceManager.getDefaultSharedPreferences uses).
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Song count per folder: key = folder path, value = int count.
     */
    public static SharedPreferences getFolderPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_song_by_folder", Context.MODE_PRIVATE);
    }

    /**
     * Drops the song's MediaStore row and its id from the history and favourites lists ("id," joined).
     */
    public static void removeSongRecords(Context context, long songId) {
        // The row is deleted first, then both id lists are rewritten in one apply; the lists are
        // cleaned even when no row had that id.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
        SharedPreferences prefs = getPreferences(context);
        prefs.edit()
                .putString("pref_list_history", removeId(prefs.getString("pref_list_history", ""), songId))
                .putString("pref_list_favorites", removeId(prefs.getString("pref_list_favorites", ""), songId))
                .apply();
    }

    private static String removeId(String ids, long songId) {
        StringBuilder result = new StringBuilder();
        // "12,2,5," splits into 12, 2 and 5, because split drops the trailing empty piece, and
        // removing 2 rebuilds "12,5," with the trailing comma the lists use; an empty list yields
        // one empty piece, which is skipped, so the result is "".
        for (String id : ids.split(",")) {
            if (!id.isEmpty() && !id.equals(String.valueOf(songId))) {
                result.append(id).append(',');
            }
        }
        return result.toString();
    }

    /**
     * Writes the song's title (getName) and file path (getPath) to its MediaStore row.
     */
    public static boolean updateSongRecord(Context context, MediaFile song) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getName());
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        // Any RuntimeException from the provider is logged and turned into false, the same answer
        // as when no row has the id.
        try {
            return context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())}) > 0;
        } catch (RuntimeException e) {
            Logger.error("updateSongRecord: " + e);
            return false;
        }
    }

    public static void setAsRingtone(Context context, MediaFile song) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            // If setting the ringtone throws, the catch shows the failure toast instead; the
            // success toast is shown only after the call has returned.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ToastUtils.show(context, context.getString(R.string.msg_ringtone_set, song.getName()), Toast.LENGTH_SHORT);
        } catch (RuntimeException e) {
            Logger.error("setAsRingtone: " + e);
            ToastUtils.show(context, R.string.msg_ringtone_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shares the audio file through the chooser.
     */
    public static void shareFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getUriForFile(activity, new File(path)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour up.
     */
    public static String formatDuration(long ms) {
        // 3725000 ms is 3725 s: 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 65000 ms gives
        // "1:05". Fractions of a second are dropped, and Locale.US keeps the digits ASCII.
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * Position as a percentage (0-100) of the duration.
     */
    public static int getProgressPercentage(long position, long duration) {
        // A zero or negative duration, as before anything is loaded, gives 0 instead of a division
        // by zero; 30000 of 120000 gives 25.
        if (duration <= 0) {
            return 0;
        }
        return (int) (position * 100 / duration);
    }

    /**
     * A percentage (0-100) of the duration back in milliseconds.
     */
    public static long progressToDuration(int progress, int duration) {
        // The cast makes the multiplication long, so progress times a long duration can't overflow
        // int; 25 of 120000 gives 30000, the inverse of getProgressPercentage.
        return (long) progress * duration / 100;
    }

    /**
     * Brings up the soft keyboard for the input dialog that follows; DialogUtils hides it again.
     */
    public static void prepareInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until something hides it explicitly, which is why
            // the dialog side has to close it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Starts the package when it is installed, otherwise opens its store page.
     */
    public static void openPackage(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        // getLaunchIntentForPackage can return null even for an installed package, so both that
        // case and a missing package open the store page.
        Intent intent = Utils.isPackageInstalled(pkg, pm) ? pm.getLaunchIntentForPackage(pkg) : null;
        if (intent != null) {
            context.startActivity(intent);
        } else {
            Utils.openStorePage(context, pkg);
        }
    }
}
