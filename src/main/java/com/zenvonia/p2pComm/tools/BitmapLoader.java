package com.zenvonia.p2pComm.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes an image file at about the requested size.
 */
public class BitmapLoader {
    /**
     * Returns null when the file is missing or cannot be decoded. The sample size is the largest
     * power of two that keeps the picture at least w x h.
     */
    public static Bitmap load(String path, int w, int h) {
        if (path == null || !new File(path).isFile())
            return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // With a 1920x1080 file and 400x300 asked: sample 2 gives 960x540; 4 would give 270 rows,
        // under 300, so 2 is used.
        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h)
            sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
