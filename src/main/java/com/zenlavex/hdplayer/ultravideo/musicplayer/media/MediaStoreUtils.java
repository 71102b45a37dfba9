/*
 * Every read goes through query, which asks the ContentResolver for the fixed PROJECTION sorted by
 * DATE_ADDED newest first and turns each row into a MediaRecord, skipping rows without a path.
 * getHistoryVideos reorders that result to match a saved id list, queryVideos narrows a prefix
 * match to one folder level, and getVideoFolders groups all videos by parent folder into Track
 * entries. updateVideo and deleteVideo change single rows by _ID and return the resolver's row
 * count.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zenlavex.hdplayer.ultravideo.musicplayer.model.MediaRecord;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and changes the video entries of MediaStore (MediaStore.Video.Media, external volume).
 */
public class MediaStoreUtils {

    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    /**
     * The order is fixed: query reads cursor columns 0 to 6 by index, so adding or reordering
     * entries here means changing those indexes.
     */
    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DATE_ADDED
    };

    /** All videos, newest first. */
    public static List<MediaRecord> getAllVideos(Context context) {
        return query(context, null, null);
    }

    /**
     * The videos whose ids are kept in "pref_list_history_video" ("7,5,12,", newest first), in that
     * order; ids without a video are skipped.
     */
    public static List<MediaRecord> getHistoryVideos(Context context) {
        // A missing preference gives "", which splits to a single empty id and so returns an empty
        // list.
        String history = PreferenceHelper.getPreferences(context).getString("pref_list_history_video", "");
        List<String> ids = new ArrayList<>();
        for (String id : history.split(",")) {
            id = id.trim();
            // Duplicates are dropped, keeping the first place: "7,5,7," gives ids 7 and 5.
            if (!id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        List<MediaRecord> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        // One "?" per id, e.g. three ids build "?,?,?", so the ids go in as arguments rather than
        // into the SQL text.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        List<MediaRecord> found = query(context,
                MediaStore.Video.Media._ID + " IN (" + placeholders + ")", ids.toArray(new String[0]));
        // The IN query returns rows by date, so this loop puts them back in saved order; an id
        // with no row is skipped.
        for (String id : ids) {
            for (MediaRecord video : found) {
                if (id.equals(String.valueOf(video.getId()))) {
                    result.add(video);
                    break;
                }
            }
        }
        return result;
    }

    /** The videos lying directly in folderPath (not in its subfolders), newest first. */
    public static List<MediaRecord> queryVideos(Context context, String folderPath) {
        // The trailing slash keeps folder "/s/Movies" from matching "/s/Movies2/x.mp4".
        String prefix = folderPath + "/";
        // LIKE also matches files in subfolders, and "_" or "%" in the folder path act as
        // wildcards, so the loop below narrows the result.
        List<MediaRecord> videos = query(context, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{prefix + "%"});
        Iterator<MediaRecord> iterator = videos.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next().getPath();
            // Example: with prefix "/s/Movies/", "/s/Movies/a.mp4" stays, while
            // "/s/Movies/trip/b.mp4" has a slash after the prefix and is removed.
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                iterator.remove();
            }
        }
        return videos;
    }

    /**
     * One Track per folder holding videos: title = folder name, path = folder path, position = number
     * of videos directly in it; sorted by name.
     */
    public static List<Track> getVideoFolders(Context context) {
        // Keyed by folder path, giving one Track per distinct folder; the order is replaced by the
        // sort below.
        Map<String, Track> folders = new LinkedHashMap<>();
        for (MediaRecord video : getAllVideos(context)) {
            String path = video.getPath();
            int slash = path.lastIndexOf('/');
            // A path with no slash has no folder and is not counted.
            if (slash < 0) {
                continue;
            }
            String folderPath = path.substring(0, slash);
            Track folder = folders.get(folderPath);
            if (folder == null) {
                folder = new Track();
                // Example: "/s/Movies/a.mp4" gives folder path "/s/Movies" and title "Movies".
                folder.setTitle(folderPath.substring(folderPath.lastIndexOf('/') + 1));
                folder.setPath(folderPath);
                folders.put(folderPath, folder);
            }
            // position doubles as the video count, one added per video in that folder.
            folder.setPosition(folder.getPosition() + 1);
        }
        List<Track> result = new ArrayList<>(folders.values());
        // compareToIgnoreCase puts "camera" before "Downloads" regardless of case.
        result.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        return result;
    }

    /** Writes a renamed video's name (display name and title) and path; returns the rows updated. */
    public static int updateVideo(Context context, String name, String path, long id) {
        ContentValues values = new ContentValues();
        // Example: "clip.final.mp4" gives title "clip.final"; "clip" or ".mp4", with the dot
        // first, keeps the whole name.
        int dot = name.lastIndexOf('.');
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
        values.put(MediaStore.Video.Media.DATA, path);
        // _ID is unique, so the result is 0 or 1.
        return context.getContentResolver().update(VIDEO_URI, values,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    /** Removes a video's entry; returns the rows deleted. */
    public static int deleteVideo(Context context, long id) {
        return context.getContentResolver().delete(VIDEO_URI,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    private static List<MediaRecord> query(Context context, String selection, String[] selectionArgs) {
        List<MediaRecord> videos = new ArrayList<>();
        // Sorting in the query makes every list except the history one newest first.
        Cursor cursor = context.getContentResolver().query(VIDEO_URI, PROJECTION, selection, selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list rather than an exception.
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(2);
                // Rows without a file path are skipped, since the folder and path logic above
                // relies on it.
                if (path == null) {
                    continue;
                }
                String name = cursor.getString(1);
                if (name == null) {
                    // Falls back to the file name from the path, e.g. "/s/Movies/a.mp4" gives
                    // "a.mp4".
                    name = new File(path).getName();
                }
                videos.add(new MediaRecord(cursor.getLong(0), name, path, cursor.getLong(3),
                        cursor.getLong(4), cursor.getString(5), cursor.getLong(6)));
            }
        } finally {
            // Closed in finally so an exception while reading does not leak the cursor.
            cursor.close();
        }
        return videos;
    }
}
