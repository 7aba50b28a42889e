package com.my.fakeinstapost.utils;

import android.graphics.Bitmap;

public class CommonJava {

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        // Filtering smooths the scaled result.
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    /**
     * Returns a photo-sized copy of the photo whose alpha is multiplied by the mask's alpha at the
     * same x,y, so it is transparent where the mask is. The mask must be at least as large as the
     * photo; any extra mask pixels on the right and bottom are ignored.
     */
    public static Bitmap clipMask(Bitmap photo, Bitmap mask) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        int[] photoPixels = new int[width * height];
        int[] maskPixels = new int[width * height];
        photo.getPixels(photoPixels, 0, width, 0, 0, width, height);
        mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < photoPixels.length; i++) {
            // For example, photo alpha 255 with mask alpha 128 gives 128, and mask alpha 0 gives
            // 0.
            int alpha = (photoPixels[i] >>> 24) * (maskPixels[i] >>> 24) / 255;
            // The colour channels stay as they are; only the alpha is replaced.
            photoPixels[i] = (alpha << 24) | (photoPixels[i] & 0x00FFFFFF);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(photoPixels, 0, width, 0, 0, width, height);
        return result;
    }
}
