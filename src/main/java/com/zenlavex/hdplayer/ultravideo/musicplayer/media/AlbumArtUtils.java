/*
 * Replaces an album's cover: the bitmap is written as a JPEG file in the app's own storage, then
 * the album's row in the MediaStore album-art table is deleted and inserted again pointing at that
 * file. Every failure is logged where it is caught and turned into false rather than thrown.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AlbumArtUtils {

    /**
     * Saves the bitmap as albumthumbs/&lt;albumId&gt;.jpg in the app's files and points the album's
     * MediaStore album art at it. False when the bitmap is null or a step fails.
     */
    public static boolean changeAlbumArt(Context context, Bitmap bitmap, long albumId) {
        if (bitmap == null) {
            return false;
        }
        // null when external storage is unavailable, so the internal files directory is used
        // instead.
        File dir = context.getExternalFilesDir("albumthumbs");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "albumthumbs");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // Named by album id, so a new cover for the same album overwrites the old file.
        File file = new File(dir, albumId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 on the 0 to 100 JPEG scale.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        } catch (IOException e) {
            Logger.error("changeAlbumArt: " + e);
            return false;
        }
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        ContentResolver resolver = context.getContentResolver();
        try {
            // The old row goes first so the album is left with the single entry inserted below.
            resolver.delete(ContentUris.withAppendedId(albumArtUri, albumId), null, null);
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            return resolver.insert(albumArtUri, values) != null;
        } catch (RuntimeException e) {
            Logger.error("changeAlbumArt: " + e);
            return false;
        }
    }
}
