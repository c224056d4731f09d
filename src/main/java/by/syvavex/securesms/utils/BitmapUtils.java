package by.syvavex.securesms.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapUtils {

    /**
     * Reads only the image bounds from the stream, and returns options that decode it halved as
     * often as it stays at least screenWidth wide. Example: 4000 px on a 1080 screen gives
     * inSampleSize 2 and 2000 px. The stream is consumed, so decoding needs a new one.
     */
    public static BitmapFactory.Options calculateOptionsForFullHdScreen(InputStream imageStream, int screenWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= screenWidth) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Scales to the given width, keeping the aspect ratio.
     */
    public static Bitmap getScaledBitmapByWidth(Bitmap bitmap, int width) {
        int height = Math.round((float) bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
