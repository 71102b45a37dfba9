/*
 * Wraps FileProvider.getUriForFile, so a provider with authority package name plus ".provider"
 * must be declared and the file must lie under one of its configured paths.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content Uris for files, through the app's FileProvider (authority: package name + ".provider").
 */
public class FileUriUtils {

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
