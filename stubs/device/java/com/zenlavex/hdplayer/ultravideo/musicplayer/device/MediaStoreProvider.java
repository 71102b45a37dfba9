/*
 * Stands in for the device's MediaStore: the system content provider of authority "media".
 * It keeps audio, video, album art, playlists and playlist members in SQLite and answers the
 * URIs the app uses (any volume name: external, internal, external_primary).
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MediaStore on SQLite: queries take the caller's projection, selection, arguments and order. */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5,
            ARTISTS_ID = 6, PLAYLISTS = 7, PLAYLISTS_ID = 8, MEMBERS = 9, MEMBERS_ID = 10,
            ALBUMART = 11, ALBUMART_ID = 12, VIDEO = 13, VIDEO_ID = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/albums", "audio/artists", "audio/playlists",
                "audio/playlists/#/members", "audio/albumart", "video/media"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(AUTHORITY, "*/" + paths[i], 2 * i + 1);
            MATCHER.addURI(AUTHORITY, "*/" + paths[i] + "/#", 2 * i + 2);
        }
    }

    private static final String AUDIO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER,"
            + " artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_artist TEXT,"
            + " composer TEXT, track INTEGER, year INTEGER, bucket_id INTEGER,"
            + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
            + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
            + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " is_podcast INTEGER DEFAULT 0";
    private static final String VIDEO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER,"
            + " width INTEGER, height INTEGER, resolution TEXT, bucket_id INTEGER,"
            + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
            + " date_taken INTEGER, artist TEXT, album TEXT";
    /** Album art of an album: the newest albumart row for it. */
    private static final String ART = "(SELECT art._data FROM albumart art"
            + " WHERE art.album_id = audio.album_id ORDER BY art._id DESC LIMIT 1)";
    /**
     * album_key and artist_key are the plain names here, while a device stores normalised keys;
     * sorting by them therefore follows SQLite's case-sensitive order. album_art is only a path
     * inserted into albumart, never art taken from the songs themselves.
     */
    private static final String ALBUMS_VIEW = "(SELECT album_id AS _id, album_id, album,"
            + " album AS album_key, artist, artist_id, COUNT(*) AS numsongs,"
            + " COUNT(*) AS numsongs_by_artist, MIN(year) AS minyear, MAX(year) AS maxyear, "
            + ART + " AS album_art FROM audio WHERE is_music != 0 GROUP BY album_id)";
    private static final String ARTISTS_VIEW = "(SELECT artist_id AS _id, artist,"
            + " artist AS artist_key, COUNT(DISTINCT album_id) AS number_of_albums,"
            + " COUNT(*) AS number_of_tracks FROM audio WHERE is_music != 0 GROUP BY artist_id)";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "device_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (" + AUDIO_COLUMNS + ")");
                db.execSQL("CREATE TABLE video (" + VIDEO_COLUMNS + ")");
                db.execSQL("CREATE TABLE albumart (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " album_id INTEGER, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** The table (or sub-select) that answers a URI. */
    private String source(Uri uri, int code) {
        switch (code) {
            case AUDIO: case AUDIO_ID: return "audio";
            case VIDEO: case VIDEO_ID: return "video";
            case ALBUMS: case ALBUMS_ID: return ALBUMS_VIEW;
            case ARTISTS: case ARTISTS_ID: return ARTISTS_VIEW;
            case PLAYLISTS: case PLAYLISTS_ID: return "playlists";
            case ALBUMART: case ALBUMART_ID: return "albumart";
            default: return membersView();
        }
    }

    /** Members joined with their songs: the member's _id, playlist_id, audio_id, play_order and
     * every other audio column. */
    private String membersView() {
        StringBuilder sb = new StringBuilder("(SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order");
        for (String column : columns(helper.getReadableDatabase(), "audio")) {
            if (!column.equals("_id")) {
                sb.append(", a.").append(column).append(" AS ").append(column);
            }
        }
        return sb.append(" FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id)").toString();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    /** Adds the columns a caller writes that the table lacks (MediaStore has many). */
    private static void ensureColumns(SQLiteDatabase db, String table, ContentValues values) {
        List<String> existing = columns(db, table);
        for (String key : values.keySet()) {
            if (!existing.contains(key)) {
                // Any column a caller writes is added and kept, whereas a device's MediaStore
                // rejects a column it does not know, so a write that works here can fail there.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
            }
        }
    }

    /** Narrows a selection to the URI's row (its last segment) and playlist (members URIs). */
    private static String where(Uri uri, int code, String selection, List<String> args) {
        List<String> parts = new ArrayList<>();
        List<String> own = new ArrayList<>();
        if (code == MEMBERS || code == MEMBERS_ID) {
            parts.add("playlist_id = ?");
            own.add(uri.getPathSegments().get(3));
        }
        if (code == ALBUMART_ID) {
            parts.add("album_id = ?");
            own.add(uri.getLastPathSegment());
        } else if (code % 2 == 0) {
            parts.add("_id = ?");
            own.add(uri.getLastPathSegment());
        }
        if (selection != null && !selection.isEmpty()) {
            parts.add("(" + selection + ")");
        }
        args.addAll(0, own);
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private static String[] merge(Uri uri, int code, String selection, String[] selectionArgs,
                                  String[] whereOut) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        whereOut[0] = where(uri, code, selection, args);
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int code = match(uri);
        String[] where = new String[1];
        String[] args = merge(uri, code, selection, selectionArgs, where);
        Cursor c = helper.getReadableDatabase().query(source(uri, code), projection, where[0],
                args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given here; a device's MediaStore answers types such as
        // vnd.android.cursor.dir/audio for these URIs.
        return null;
    }

    /** The table that takes writes for a URI (albums and artists are read-only views). */
    private static String table(int code) {
        switch (code) {
            case AUDIO: case AUDIO_ID: return "audio";
            case VIDEO: case VIDEO_ID: return "video";
            case PLAYLISTS: case PLAYLISTS_ID: return "playlists";
            case MEMBERS: case MEMBERS_ID: return "audio_playlists_map";
            case ALBUMART: case ALBUMART_ID: return "albumart";
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        String table = table(code);
        if (table == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        if (code == MEMBERS) {
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else if (code != ALBUMART && !row.containsKey("date_added")) {
            row.put("date_added", now);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ensureColumns(db, table, row);
        long id = db.insert(table, null, row);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        String table = table(code);
        if (table == null) {
            return 0;
        }
        String[] where = new String[1];
        String[] args = merge(uri, code, selection, selectionArgs, where);
        SQLiteDatabase db = helper.getWritableDatabase();
        ensureColumns(db, table, values);
        int count = db.update(table, values, where[0], args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        String table = table(code);
        if (table == null) {
            return 0;
        }
        String[] where = new String[1];
        String[] args = merge(uri, code, selection, selectionArgs, where);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the rows go; the files stay on disk, whereas a device's MediaStore also deletes the
        // file of a deleted song or video.
        int count = db.delete(table, where[0], args);
        if (count > 0) {
            if (code == PLAYLISTS || code == PLAYLISTS_ID || code == AUDIO || code == AUDIO_ID) {
                // members of deleted playlists and of deleted songs go with them
                db.execSQL("DELETE FROM audio_playlists_map WHERE playlist_id NOT IN"
                        + " (SELECT _id FROM playlists) OR audio_id NOT IN (SELECT _id FROM audio)");
            }
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Opens an album's art (albumart/<album id>) or a song's or video's file (media/<id>). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int code = match(uri);
        if (code != ALBUMART_ID && code != AUDIO_ID && code != VIDEO_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null,
                code == ALBUMART_ID ? "_id DESC" : null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null || !new File(path).exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
