/*
 * Decodes in two passes, first reading only the size, then decoding with a power-of-two sample
 * size and scaling the rest of the way to the exact width.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled to a given width.
 */
public class ThumbnailLoader {
    private final Context context;

    public ThumbnailLoader(Context context) {
        this.context = context;
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps it at least widthPx
     * wide, then scales it to widthPx keeping the aspect ratio. Null when the file can't be decoded.
     */
    public Bitmap decodeBitmap(String path, int widthPx) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; a file that isn't a readable image leaves
        // them non-positive, and null is returned.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // A 4000-wide image asked for 900 goes to 2 (2000), then 4 (1000), and stops because 8
        // would give 500; a widthPx of 0 or less keeps sample 1 and later skips scaling.
        while (widthPx > 0 && options.outWidth / (sampleSize * 2) >= widthPx) {
            sampleSize *= 2;
        }
        // Fresh options, so this pass decodes pixels rather than bounds only.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || widthPx <= 0 || bitmap.getWidth() == widthPx) {
            return bitmap;
        }
        // Continuing the example, a 1000 by 750 decode becomes 900 by 675; max keeps very wide
        // images at least one pixel high.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) widthPx / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, widthPx, height, true);
        // createScaledBitmap can hand back the same bitmap, which must not be recycled.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
