/*
 * Stands in for the device's media scanner: it walks a folder and puts each audio and video file
 * into the MediaStore provider, reading the duration from the file itself.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.device;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/** Scans a folder into MediaStore: songs as Artist/Album/Song.mp3, videos by their folder. */
public final class MediaScanner {
    private static final String[] AUDIO = {"mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/x-wav",
            "ogg", "audio/ogg"};
    private static final String[] VIDEO = {"mp4", "video/mp4", "mkv", "video/x-matroska", "3gp", "video/3gpp",
            "webm", "video/webm"};

    private MediaScanner() {
    }

    /** Adds every audio and video file under folder not yet known; returns how many were added. */
    public static int scan(Context context, File folder) {
        int added = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            added += file.isDirectory() ? scan(context, file) : (scanFile(context, file) != null ? 1 : 0);
        }
        return added;
    }

    /** Adds one file; returns its MediaStore Uri, or null when it is no media file or already known. */
    public static Uri scanFile(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String audioMime = mime(AUDIO, ext);
        String videoMime = mime(VIDEO, ext);
        if (audioMime == null && videoMime == null) {
            return null;
        }
        String path = file.getAbsolutePath();
        Uri table = audioMime != null ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        if (find(resolver, table, "_id", "_data = ?", path) != null) {
            return null;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        // The title is the file name without its extension; a device's scanner takes it from the
        // file's tags when it has them.
        values.put("title", dot < 0 ? name : name.substring(0, dot));
        values.put("_size", file.length());
        values.put("mime_type", audioMime != null ? audioMime : videoMime);
        values.put("duration", duration(file, ext));
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("bucket_display_name", parent == null ? "" : parent.getName());
        values.put("bucket_id", parent == null ? 0 : parent.getPath().toLowerCase(Locale.ROOT).hashCode());
        // No track, year, width or height is written, so those columns stay null here, where a
        // device fills them from the file.
        if (audioMime != null) {
            // Album and artist come from the two folders above the file, never from its tags as on
            // a device. A song lying directly in the scanned folder gets that folder's name as
            // album and the name of the folder above it as artist.
            String album = parent == null ? "<unknown>" : parent.getName();
            File grand = parent == null ? null : parent.getParentFile();
            String artist = grand == null ? "<unknown>" : grand.getName();
            values.put("album", album);
            values.put("artist", artist);
            values.put("album_id", idFor(resolver, "album_id", "album = ? AND artist = ?", album, artist));
            values.put("artist_id", idFor(resolver, "artist_id", "artist = ?", artist));
            // Every audio file counts as music here, even under a Ringtones or Alarms folder,
            // which a device's scanner marks as ringtone or alarm instead.
            values.put("is_music", 1);
        }
        return resolver.insert(table, values);
    }

    private static String mime(String[] table, String ext) {
        for (int i = 0; i < table.length; i += 2) {
            if (table[i].equals(ext)) {
                return table[i + 1];
            }
        }
        return null;
    }

    private static String find(ContentResolver resolver, Uri uri, String column, String selection,
                               String... args) {
        try (Cursor c = resolver.query(uri, new String[]{column}, selection, args, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The album or artist id of songs already known by that name, else the next free id. */
    private static long idFor(ContentResolver resolver, String column, String selection, String... args) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String known = find(resolver, uri, column, selection, args);
        if (known != null) {
            return Long.parseLong(known);
        }
        String max = find(resolver, uri, "MAX(" + column + ")", null);
        return max == null ? 1 : Long.parseLong(max) + 1;
    }

    /** Duration in ms read from the file: mp3 frame headers, mp4 mvhd, wav header; else 0. */
    public static long duration(File file, String ext) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            switch (ext) {
                case "mp3": return mp3Duration(in);
                case "mp4": case "m4a": case "3gp": return mp4Duration(in, 0, in.length());
                case "wav": return wavDuration(in);
                // ogg, mkv and webm land here, so they are stored with duration 0, unlike on a
                // device, which reads the length from the stream.
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static final int[] MPEG1_L3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    private static long mp3Duration(RandomAccessFile in) throws IOException {
        long pos = 0;
        byte[] h = new byte[10];
        in.readFully(h);
        if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            pos = 10 + ((h[6] & 0x7f) << 21 | (h[7] & 0x7f) << 14 | (h[8] & 0x7f) << 7 | (h[9] & 0x7f))
                    + ((h[5] & 0x10) != 0 ? 10 : 0);
        }
        long end = Math.min(in.length(), pos + 65536);
        for (; pos + 4 <= end; pos++) {
            in.seek(pos);
            int b0 = in.read(), b1 = in.read(), b2 = in.read(), b3 = in.read();
            int version = (b1 >> 3) & 3, bitrateIndex = b2 >> 4, rateIndex = (b2 >> 2) & 3;
            if (b0 != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || ((b1 >> 1) & 3) == 0
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int samplesPerFrame = mpeg1 ? 1152 : 576;
            boolean mono = (b3 >> 6) == 3;
            // a Xing or Info frame first carries the number of frames
            in.seek(pos + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)));
            byte[] tag = new byte[4];
            in.readFully(tag);
            String id = new String(tag, "ISO-8859-1");
            if (id.equals("Xing") || id.equals("Info")) {
                int flags = in.readInt();
                if ((flags & 1) != 0) {
                    long frames = in.readInt() & 0xffffffffL;
                    return frames * samplesPerFrame * 1000 / sampleRate;
                }
            }
            int kbps = (mpeg1 ? MPEG1_L3 : MPEG2_L3)[bitrateIndex];
            return (in.length() - pos) * 8 / kbps;
        }
        return 0;
    }

    /** Finds moov/mvhd among the boxes between start and end. */
    private static long mp4Duration(RandomAccessFile in, long start, long end) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String box = new String(type, "ISO-8859-1");
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return 0;
            }
            if (box.equals("moov")) {
                return mp4Duration(in, pos + header, pos + size);
            }
            if (box.equals("mvhd")) {
                int version = in.read();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return timescale == 0 ? 0 : duration * 1000 / timescale;
            }
            pos += size;
        }
        return 0;
    }

    private static long wavDuration(RandomAccessFile in) throws IOException {
        long pos = 12;
        long byteRate = 0;
        while (pos + 8 <= in.length()) {
            in.seek(pos);
            byte[] type = new byte[4];
            in.readFully(type);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            String chunk = new String(type, "ISO-8859-1");
            if (chunk.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            } else if (chunk.equals("data")) {
                return byteRate == 0 ? 0 : size * 1000 / byteRate;
            }
            pos += 8 + size + (size & 1);
        }
        return 0;
    }
}
