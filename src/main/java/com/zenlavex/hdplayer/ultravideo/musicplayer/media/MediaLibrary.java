/*
 * Reads audio entries from the Android MediaStore into MediaFile, AudioItem, AlbumItem and
 * VideoItem lists, edits MediaStore playlists, and fills or reorders the static playback queue
 * kept in PlayerState. The song readers share one column set and the same row rules: rows with an
 * empty file path are skipped, and missing titles or artists get placeholder text.
 * restoreLastQueue reads saved preference keys and dispatches to the other loaders by a numeric
 * list type, so its switch and those loaders must agree on what each code means. Shared static
 * state includes albumIdByArtist, the sort fields on MediaFile set before each sorted list, and
 * the PlayerState queue, position and shuffle order that addToQueue, playNext and the shuffle
 * starters change in place.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.activity.MainActivity;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AlbumItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.AudioItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaFile;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.VideoItem;
import com.zenlavex.hdplayer.ultravideo.musicplayer.playback.PlaybackController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so callers use the class without an instance and the one field is shared
 * by every caller.
 */
public class MediaLibrary {

    // album id keyed by artist name
    public static HashMap<String, Long> albumIdByArtist = new HashMap<>();

    // get song by id
    public static MediaFile getSongById(Context context, long songId) {
        // A zero id is treated as no song, so null comes back without a query; null also comes
        // back when the row is missing or has an empty file path.
        if (context == null || songId == 0) {
            return null;
        }
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED};
        // The selection is built by appending the numeric id, so it matches at most one row by
        // primary key, and only the first row is read.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media._ID + "=" + songId,
                null, null);
        if (c != null && c.moveToFirst()) {
            long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String filepath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
            long addedDate = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
            // A row with no file path is not returned; it falls through to the close below and the
            // method yields null.
            if (!TextUtils.isEmpty(filepath)) {
                if (TextUtils.isEmpty(title)) {
                    title = "Song Unknown";
                }
                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }
                // The cursor is closed here because this return skips the shared close after the
                // if.
                c.close();
                return new MediaFile(id, title, album, artist, filepath,
                        albumId, artistId, duration, addedDate);
            }
        }
        if (c != null) c.close();
        return null;
    }

    // restore last queue
    public static boolean restoreLastQueue(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // Zero is the default for both keys, so a missing saved list id or type means nothing was
        // stored, and the queue is left as it is.
        long listId = prefs.getLong("song_list_id", 0);
        int type = prefs.getInt("song_type", 0);
        Logger.debug(listId + " - " + type);
        if (listId == 0 || type == 0) {
            return false;
        }

        // These two fields are set before the songs are loaded, so they hold the saved values even
        // when the load comes back empty and the method returns false.
        PlayerState.queueListId = listId;
        PlayerState.queueSongType = type;

        long lastPlaySongId = prefs.getLong("song_id", 0);
        // -1 marks a missing saved position; it can never pass the range check further down.
        int songPos = prefs.getInt("song_pos", -1);
        List<MediaFile> songs;
        // Any type code without its own case falls to the default and loads the whole library;
        // that full query also rebuilds the per-folder song counts kept in the folder preferences.
        switch (type) {
            case 3: // playlist
                songs = MediaLibrary.getPlaylistSongs(context, listId);
                break;
            case 5: // album
                songs = querySongs(context, MediaStore.Audio.Media.ALBUM_ID + " = " + listId);
                break;
            case 4: // artist
                songs = querySongs(context, MediaStore.Audio.Media.ARTIST_ID + " = " + listId);
                break;
            case 1: // favorites
                songs = MediaLibrary.getFavoriteSongs(context);
                break;
            case 2: // history
                songs = MediaLibrary.getHistorySongs(context);
                break;
            case 8: // folder
                // A missing or empty folder path makes getSongsInFolder return an empty list, so
                // the restore fails.
                String path = prefs.getString("path_folder", null);
                songs = MediaLibrary.getSongsInFolder(context, path);
                break;
            default:
                songs = MediaLibrary.querySongs(context, null);
                break;
        }
        // The null check matters because the favorites and history loaders return null when their
        // stored id string is empty.
        if (songs != null && !songs.isEmpty()) {
            // isRestored is raised only when there are songs to load, and the queue is then
            // replaced, not merged.
            PlayerState.isRestored = true;
            PlayerState.queue.clear();
            PlayerState.queue.addAll(songs);
            int pos = -1;
            // Finds the first index holding the saved song id; a song removed from the device
            // since the save leaves pos at -1.
            for (int i = 0; i < songs.size(); i++) {
                if (lastPlaySongId == (songs.get(i).getId())) {
                    pos = i;
                    break;
                }
            }
            if (pos != -1) {
                PlayerState.currentSongId = lastPlaySongId;
                // The saved position is kept only if it points at that same song. Example: the
                // saved song is found at index 5 but the saved position is 3, so playback falls
                // back to index 0, and the first song's id replaces the id set just above.
                if (songPos >= 0 && songPos < songs.size() && songPos == pos) {
                    PlayerState.currentPosition = songPos;
                } else {
                    // set default
                    PlayerState.currentPosition = 0;
                    PlayerState.currentSongId = songs.get(0).getId();
                }
            } else {
                // set default
                PlayerState.currentPosition = 0;
                PlayerState.currentSongId = songs.get(0).getId();
            }
            return true;
        } else {
            return false;
        }
    }

    public static List<MediaFile> getHistorySongs(Context context) {
        List<MediaFile> songs = new ArrayList<>();
        // A null context gives an empty list, but an empty stored history gives null, so callers
        // have to handle both results.
        if (context == null) {
            return songs;
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(context);
        // History is stored as ids joined with commas and ending in a comma, such as "12,7,30,".
        String strHistorySongs = pref.getString("pref_list_history", "");
        if ("".equals(strHistorySongs)) {
            return null;
        }
        // A cap of 50 applies when no limit has been saved.
        int numOfSong = pref.getInt("pref_num_of_song_history", 50);
        // Dropping the trailing comma turns "12,7,30," into "12,7,30", ready for the IN list.
        String clause = strHistorySongs.substring(0, strHistorySongs.length() - 1);
        String selection = MediaStore.Audio.Media._ID + " IN (" + clause + ")";
        // querySongs returns rows in the user's sort order, not history order, and leaves out ids
        // that no longer exist; the loop below restores history order.
        List<MediaFile> tempSongs = querySongs(context, selection);
        // update new history list
        String[] ids = clause.split(",");
        // When more ids are stored than the cap, only the first numOfSong are kept and written
        // back in the same comma-terminated form. Example: cap 2 and "12,7,30," gives "12,7,",
        // which splits to 12 and 7 because split drops the trailing empty string. Song 30 was
        // still fetched above but is not added.
        if (ids.length > numOfSong) {
            String temp = "";
            for (int i = 0; i < numOfSong; i++) {
                temp += ids[i] + ",";
            }
            ids = temp.split(",");
            pref.edit().putString("pref_list_history", temp).apply();
        }

        // Each stored id picks its matching song out of tempSongs in stored order. Removing the
        // match shortens later scans, and a repeated id finds nothing the second time, so each
        // song appears once.
        for (String id : ids) {
            for (int j = 0; j < tempSongs.size(); j++) {
                if (tempSongs.get(j).getId() == Long.parseLong(id)) {
                    songs.add(tempSongs.get(j));
                    tempSongs.remove(j);
                    break;
                }
            }
        }
        return songs;
    }

    public static List<MediaFile> getFavoriteSongs(Context context) {
        // As with history, a null context gives an empty list while an empty favorites string
        // gives null.
        if (context == null) {
            return new ArrayList<>();
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(context);
        String strFavorites = pref.getString("pref_list_favorites", "");
        if ("".equals(strFavorites)) {
            return null;
        }
        // The stored string ends with a comma that is cut off before it goes into the IN list. The
        // result follows the sort preference, not the order in which favorites were saved.
        String clause = strFavorites.substring(0, strFavorites.length() - 1);
        String selection = MediaStore.Audio.Media._ID + " IN (" + clause + ")";
        return querySongs(context, selection);
    }

    /**
     * A null selection means the whole library, and only that case also recounts songs per folder
     * and rewrites the folder preferences. A non-null selection is passed to the provider as raw
     * SQL with no arguments.
     */
    public static List<MediaFile> querySongs(Context context, String selection) {
        List<MediaFile> items = new ArrayList<>();
        if (context == null) {
            return items;
        }
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED};
        // The provider returns newest first, but the list is re-sorted at the end;
        // Collections.sort is stable, so songs that compare equal keep this newest-first order.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        HashMap<String, Integer> songByFolder = new HashMap<>();
        SharedPreferences songByFolderPref = PreferenceHelper.getFolderPreferences(context);
        // Seeding every previously saved folder with 0 means folders that gain no songs in this
        // scan are dropped by the greater-than-zero filter when the counts are written.
        if (selection == null) {
            Map<String, ?> keys = songByFolderPref.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                songByFolder.put(entry.getKey(), 0);
            }
        }

        if (c != null && c.moveToFirst()) {
            do {
                long songId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
                String songName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String filepath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long addedDate = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                if (!TextUtils.isEmpty(filepath)) {
                    if (TextUtils.isEmpty(songName)) {
                        songName = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artistName)) {
                        artistName = "Unknown";
                    }
                    items.add(new MediaFile(songId, songName, albumName, artistName, filepath,
                            albumId, artistId, duration, addedDate));

                    if (selection == null) {
                        // The folder is the path up to its last slash:
                        // "/storage/emulated/0/Music/a.mp3" is counted under
                        // "/storage/emulated/0/Music", so a song in a subfolder counts only toward
                        // that subfolder.
                        String folder = filepath.substring(0, filepath.lastIndexOf("/"));
                        if (songByFolder.containsKey(folder)) {
                            songByFolder.put(folder, songByFolder.get(folder) + 1);
                        } else {
                            songByFolder.put(folder, 1);
                        }
                    }
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();

        if (selection == null) {
            // The editor is cleared before the counts are written, so the saved folders are those
            // with at least one song in this scan; each put is applied as it is made.
            SharedPreferences.Editor editor = songByFolderPref.edit();
            editor.clear();
            for (Map.Entry<String, Integer> entry : songByFolder.entrySet()) {
                if (entry.getValue() > 0) {
                    editor.putInt(entry.getKey(), entry.getValue()).apply();
                }
            }
        }
        // sort media list
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // The sort field and order are copied into static fields of MediaFile right before
        // Collections.sort, and they stay set for any later sort of MediaFile lists. Both default
        // to 0 when no preference is saved.
        MediaFile.sortField = prefs.getInt("pref_sort_by", 0);
        MediaFile.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(items);
        return items;
    }

    public static List<MediaFile> getSongsInFolder(Context context, String path) {
        List<MediaFile> items = new ArrayList<>();
        // A null or empty path returns an empty list without a query.
        if (context == null || TextUtils.isEmpty(path)) {
            return items;
        }
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED};
        // The path is a bound argument wrapped in % on both sides, so it matches anywhere in the
        // file path: songs in subfolders are included, and "/Music" also matches "/Music2/b.mp3".
        // The ascending date order is replaced by the sort below.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.DATA + " LIKE ?", new String[]{"%" + path + "%"},
                MediaStore.Audio.Media.DATE_ADDED);

        if (c != null && c.moveToFirst()) {
            do {
                long songId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
                String songName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String albumName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artistName = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String filepath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long addedDate = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                if (!TextUtils.isEmpty(filepath)) {
                    if (TextUtils.isEmpty(songName)) {
                        songName = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artistName)) {
                        artistName = "Unknown";
                    }
                    items.add(new MediaFile(songId, songName, albumName, artistName, filepath,
                            albumId, artistId, duration, addedDate));
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        // sort media list
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        // Uses the same preference-driven sort as querySongs but leaves the folder counts alone.
        MediaFile.sortField = prefs.getInt("pref_sort_by", 0);
        MediaFile.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(items);
        return items;
    }

    public static int deletePlaylist(Context context, long id) {
        // Returns the number of playlist rows deleted, which is 0 for a null context or an unknown
        // id.
        if (context == null) {
            return 0;
        }
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)});
    }

    public static int renamePlaylist(Context context, long id, String newName) {
        // Returns the number of playlist rows updated, or 0 for a null context or an unknown id.
        if (context == null) {
            return 0;
        }
        ContentResolver res = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.PlaylistsColumns.NAME, newName);
        return res.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(id)});
    }

    public static List<AudioItem> getPlaylists(Context context) {
        List<AudioItem> items = new ArrayList<>();
        if (context == null) {
            return items;
        }
        String[] projection = {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED};
        ContentResolver resolver = context.getContentResolver();
        // Playlists come newest first by date added.
        Cursor c = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC");
        if (c != null && c.moveToFirst()) {
            // Column indexes are looked up once, before the loop, since they do not change between
            // rows.
            int idIndex = c.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameIndex = c.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateIndex = c.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                long playlistId = c.getLong(idIndex);
                String playlistName = c.getString(nameIndex);
                // perhaps the playlist_name is null
                if (TextUtils.isEmpty(playlistName)) {
                    playlistName = "Unknown";
                }
                long dateAdded = c.getLong(dateIndex);
                // Size stays 0 if the count query returns no cursor or no row.
                int size = 0;

                String[] countProj = {"count(*)"};
                // One extra count(*) query per playlist against its members URI gives the member
                // count, so the number of queries grows with the number of playlists.
                Cursor countCursor = resolver.query(
                        MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                        countProj, null, null, null);

                if (countCursor != null) {
                    if (countCursor.moveToFirst()) {
                        size = countCursor.getInt(0);
                    }
                    countCursor.close();
                }
                items.add(new AudioItem(playlistId, playlistName, size, dateAdded));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return items;
    }

    public static List<MediaFile> getPlaylistSongs(Context context, long playlistId) {
        // Zero and negative ids give an empty list without a query.
        if (context == null || playlistId <= 0) {
            return new ArrayList<>();
        }
        List<MediaFile> items = new ArrayList<>();
        String[] proj = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED};
        // Rows come from the playlist's members URI, newest song first by date added rather than
        // by play order, and unlike querySongs they are not re-sorted by the user's preference.
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                proj, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        if (c != null && c.moveToFirst()) {
            do {
                // AUDIO_ID is the song's id in the audio table, so these ids match those from
                // querySongs; restoreLastQueue relies on that match to find the saved song.
                long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String filepath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long artistId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                long duration = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long addedDate = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                if (!TextUtils.isEmpty(filepath)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    items.add(new MediaFile(id, title, album, artist, filepath,
                            albumId, artistId, duration, addedDate));
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return items;
    }

    public static List<AlbumItem> getAlbums(Context context) {
        List<AlbumItem> items = new ArrayList<>();
        if (context == null) {
            return items;
        }
        String[] proj = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.AlbumColumns.ALBUM,
                MediaStore.Audio.AlbumColumns.ARTIST,
                MediaStore.Audio.AlbumColumns.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        // Albums come ordered by name, ascending, as the provider compares them.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                proj, null, null, MediaStore.Audio.AlbumColumns.ALBUM + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                String albumName = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM));
                if (TextUtils.isEmpty(albumName)) {
                    albumName = "Unknown";
                }
                String artistName = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST));
                if (TextUtils.isEmpty(artistName)) {
                    artistName = "Unknown";
                }
                // The art path is passed on as read, with no placeholder, unlike the album and
                // artist names.
                String albumArt = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                int numOfSongs = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

                // Each album also records its id under its artist name in albumIdByArtist. A later
                // album by the same artist overwrites the earlier one, so with name order the last
                // album alphabetically wins, and all albums with no artist share the "Unknown"
                // key. The map is never cleared here.
                items.add(new AlbumItem(id, albumName, artistName, albumArt, numOfSongs, 0));
                // remember the album id for this artist
                albumIdByArtist.put(artistName, id);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return items;
    }

    public static List<VideoItem> getArtists(Context context) {
        List<VideoItem> items = new ArrayList<>();
        if (context == null) {
            return items;
        }
        String[] proj = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        // Artists come ordered by name, ascending; each row becomes a VideoItem holding its id,
        // name, track count and 0.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                proj, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String artistName = cursor.getString(
                        cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                if (TextUtils.isEmpty(artistName)) {
                    artistName = "Unknown";
                }
                int numTracks = cursor.getInt(
                        cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                items.add(new VideoItem(id, artistName, numTracks, 0));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return items;
    }

    public static Bitmap getAlbumArt(Context context, long albumId) {
        if (context == null) {
            return null;
        }
        BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
        try {
            // Art is read through the album-art content URI with the album id appended, the same
            // URI getAlbumArtUri builds.
            final Uri uri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), albumId);
            final ParcelFileDescriptor pfdInput =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            if (pfdInput != null) {
                // decodeFileDescriptor returns null for data it cannot decode, and that null is
                // passed on.
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(
                        pfdInput.getFileDescriptor(), null, bitMapOption);
                pfdInput.close();
                return bitmap;
            }
        } catch (Error | Exception e) {
            return null;
        }
        return null;
    }

    public static Uri getAlbumArtUri(long albumId) {
        // Only builds the URI, with the album id as the last path segment; nothing checks that art
        // exists for that id.
        return ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static boolean addSongToPlaylist(Context context, String playlistName, long songId) {
        // Unlike the readers above, context is not null-checked here; a zero song id shows a toast
        // and returns false.
        if (songId == 0) {
            ToastUtils.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }
        ContentResolver resolverPlaylist = context.getContentResolver();
        // First, query the Playlist Name
        Cursor cursorPlaylist = resolverPlaylist.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, null);

        // Playlist names are matched ignoring case and the first match wins; 0 means no playlist
        // has that name.
        long playlistId = 0;
        if (cursorPlaylist != null && cursorPlaylist.moveToFirst()) {
            do {
                String name = cursorPlaylist.getString(cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name != null && name.equalsIgnoreCase(playlistName)) {
                    playlistId = cursorPlaylist.getLong(cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }
            } while (cursorPlaylist.moveToNext());
        }
        if (cursorPlaylist != null) cursorPlaylist.close();
        Uri playlistUri = null;
        if (playlistId == 0) { // no playlist with this name
            // create the playlist
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
            // insert, then look up the new playlist id
            resolverPlaylist.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The URI returned by the insert is not used; the new id is found by searching for the
            // name again with the same case-insensitive match.
            playlistId = getPlaylistIdByName(context, playlistName);
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        } else {
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        if (playlistUri != null) {
            // check if song available
            Cursor c = resolverPlaylist.query(playlistUri, null,
                    MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                    new String[]{String.valueOf(songId)}, null);
            // A song already in the playlist is not added twice: the user is told so and false is
            // returned.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                ToastUtils.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                c.close();
                return false;
            }
            if (c != null) c.close();

            // now, make an insert into candidate playlist
            c = resolverPlaylist.query(playlistUri, new String[]{"count(*)"}, null, null, null);
            // If the count query fails, no row is inserted and control falls through to the
            // failure toast.
            if (c != null && c.moveToFirst()) {
                int size = c.getInt(0);
                c.close();

                ContentValues playlistValues = new ContentValues();
                // The play order is the current member count, so the song goes after the others.
                // Added to a 3-member playlist, it gets 3.
                playlistValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, size);
                playlistValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);

                // Success is reported as soon as the insert call returns.
                resolverPlaylist.insert(playlistUri, playlistValues);
                ToastUtils.show(context, context.getString(R.string.add_to_playlist_success)
                        + " " + playlistName + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);
                return true;
            }
        }
        ToastUtils.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    // Get a playlist id by its name
    private static long getPlaylistIdByName(Context context, String playlistName) {
        // Returns 0 for a null context or when no name matches, the same value addSongToPlaylist
        // takes to mean no playlist.
        if (context == null) {
            return 0;
        }
        Cursor cursorPlaylist = context.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, null);
        if (cursorPlaylist != null && cursorPlaylist.moveToFirst()) {
            do {
                String name = cursorPlaylist.getString(cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name != null && name.equalsIgnoreCase(playlistName)) {
                    long playlistId = cursorPlaylist.getLong(cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    cursorPlaylist.close();
                    return playlistId;
                }
            } while (cursorPlaylist.moveToNext());
        }
        if (cursorPlaylist != null) cursorPlaylist.close();
        return 0;
    }

    // clear playlist
    public static void clearPlaylist(Context context, long id) {
        // Deletes every member row of the playlist but keeps the playlist itself; an id of 0 does
        // nothing.
        if (context == null || id == 0) {
            return;
        }
        context.getContentResolver().delete(
                MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null);
    }

    public static void addToQueue(Activity context, List<MediaFile> songs) {
        boolean added = false;
        // Songs already in the queue, compared by id, are skipped; a song repeated within songs is
        // added once, because after its first copy it is already in the queue.
        for (MediaFile song : songs) {
            boolean flag = false;
            for (MediaFile item : PlayerState.queue) {
                if (item.getId() == song.getId()) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                PlayerState.queue.add(song);
                // The new song's queue index is appended to shuffleOrder, so shuffleOrder gains
                // one index for each song the queue gains.
                PlayerState.shuffleOrder.add(PlayerState.queue.size() - 1);
                added = true;
            }
        }
        // context must be a MainActivity, since it is cast to one to refresh the player; the toast
        // tells whether anything was added.
        if (added) {
            ((MainActivity) context).onPlaybackUpdate();
            ToastUtils.show(context, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(context, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    public static void playNext(Activity context, List<MediaFile> songs) {
        for (MediaFile song : songs) {
            // The song now playing is never moved. Songs are inserted one by one right after it,
            // so a list A, B ends up as current, B, A.
            if (song.getId() != PlayerState.currentSongId) {
                // the playing song is not moved
                for (int i = 0; i < PlayerState.queue.size(); i++) {
                    // Each earlier copy of the song is removed; if it sat before the playing song,
                    // currentPosition moves back one so it still points at the same song.
                    if (PlayerState.queue.get(i).getId() == song.getId()) {
                        if (i < PlayerState.currentPosition) {
                            PlayerState.currentPosition--;
                        }
                        // Removing the entry equal to the last queue index keeps shuffleOrder the
                        // same size as the queue after the removal.
                        PlayerState.shuffleOrder.remove(Integer.valueOf(PlayerState.queue.size() - 1));
                        PlayerState.queue.remove(i);
                    }
                }
                // Entries pointing past the current song are raised by one to follow the shift,
                // then the new index goes to the front of shuffleOrder. Example: current at 2 in a
                // five-song queue; the song goes to 3, entries 3 and 4 become 4 and 5, and 3 is
                // put first.
                PlayerState.queue.add(PlayerState.currentPosition + 1, song);
                for (int i = 0; i < PlayerState.shuffleOrder.size(); i++) {
                    int pos = PlayerState.shuffleOrder.get(i);
                    if (pos > PlayerState.currentPosition) {
                        PlayerState.shuffleOrder.set(i, pos + 1);
                    }
                }
                PlayerState.shuffleOrder.add(0, PlayerState.currentPosition + 1);
            }
        }
        ((MainActivity) context).onPlaybackUpdate();
        // context must be a MainActivity because of the cast above; the toast shows even when
        // every song given was the one playing.
        ToastUtils.show(context, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    public static void playShuffled(Activity context, List<MediaFile> songs, long id, int type) {
        // Replaces the queue with songs, turns shuffle on in both PlayerState and the pref_shuffle
        // preference, and hands off to PlaybackController.playShuffle with the list id; context
        // must be a MainActivity for the panel call.
        PlayerState.queueSongType = type;
        PlayerState.shuffle = true;
        PreferenceHelper.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);
        // The shuffle order is kept when the same list is shuffled again, and cleared for a
        // different list. This method does not update PlayerState.queueListId.
        if (PlayerState.queueListId != id) {
            PlayerState.shuffleOrder.clear();
        }
        PlaybackController.playShuffle(context, id);
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public static void playShuffledFrom(Activity context, List<MediaFile> songs, long id, int type, String path) {
        // Works like playShuffled but also records the folder path and passes both id and path to
        // PlaybackController.playShuffleInFolder; the shuffle order is kept only when id equals
        // the current queueListId.
        PlayerState.queueFolderPath = path;
        PlayerState.queueSongType = type;
        PlayerState.shuffle = true;
        PreferenceHelper.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlayerState.queue.clear();
        PlayerState.queue.addAll(songs);
        if (PlayerState.queueListId != id) {
            PlayerState.shuffleOrder.clear();
        }
        PlaybackController.playShuffleInFolder(context, id, path);
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

}
