/*
 * Stands in for the device the app runs on under Robolectric: its MediaStore (MediaStoreProvider
 * filled by MediaScanner from a folder), its music player and its video decoder (what
 * Robolectric's MediaPlayer and MediaCodec shadows need to play the files).
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.device;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Locale;

/** The one entry point: {@link #install(Application, File)}. */
public final class Device {
    private Device() {
    }

    /**
     * Registers the MediaStore provider, scans mediaFolder into it (when not null) and sets up the
     * media decoders. Call once per Robolectric test, before the app's first activity starts.
     */
    public static MediaStoreProvider install(Application app, File mediaFolder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class,
                MediaStoreProvider.AUTHORITY);
        if (mediaFolder != null) {
            // the folder is the device's shared storage, as FileProvider's external-path sees it
            ShadowEnvironment.setExternalStorageDirectory(mediaFolder.toPath());
            // and FileProvider, as in a new process, reads its roots anew
            ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
            MediaScanner.scan(app, mediaFolder);
        }
        installMediaPlayer(app);
        installCodecs();
        return provider;
    }

    /**
     * MediaPlayer plays any existing file (by path, file:// or content://media Uri) for its real
     * duration: prepare succeeds, the position follows the clock, completion fires at the end.
     * A missing file fails in setDataSource.
     */
    static void installMediaPlayer(Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(context, ReflectionHelpers.getField(source, "dataSource"));
            if (file == null || !file.isFile()) {
                return null;
            }
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            // The duration comes from MediaScanner.duration, so an ogg, mkv or webm file gets 0
            // here instead of its real length.
            return new ShadowMediaPlayer.MediaInfo((int) MediaScanner.duration(file, ext), 0);
        });
    }

    private static File fileOf(Context context, String source) {
        if (source == null) {
            return null;
        }
        if (source.startsWith("/")) {
            return new File(source);
        }
        Uri uri = Uri.parse(source);
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The H.264 video decoder ExoPlayer finds through MediaCodecList and opens with MediaCodec;
     * it passes samples through. No audio decoder: Robolectric's AudioTrack reports all audio
     * written as played at once, so an audio track would stall ExoPlayer's clock (no output) or
     * race it (output); without one, ExoPlayer skips the audio track and plays the video by the
     * device clock (so `wait` moves the position as it should).
     */
    static void installCodecs() {
        String name = "device.video.avc";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> out.put(in)));
    }
}
