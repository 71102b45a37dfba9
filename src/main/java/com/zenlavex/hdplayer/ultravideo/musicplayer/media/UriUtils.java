/*
 * Turns a picked image uri into a file path. A file uri gives its own path, and a media-provider
 * document is mapped to a MediaStore image id. Any other uri is queried as it is for the DATA
 * column.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriUtils {

    /**
     * File path of a picked image: the path of a file uri, the MediaStore DATA column of a content
     * uri (media documents resolved through their image id); null when none is found.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Uri queryUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document id is split on colons and its last piece is used as the image _ID; an
            // id with no colon is used whole.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            selectionArgs = new String[]{split[split.length - 1]};
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor on every return; a null cursor is skipped both by
        // the check and by the close.
        try (Cursor cursor = context.getContentResolver().query(queryUri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            Logger.error("getPath: " + e);
        }
        return null;
    }
}
