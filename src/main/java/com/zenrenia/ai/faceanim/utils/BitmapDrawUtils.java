/*
 * Paints a fixed-colour band over the bottom rows of a bitmap in place; the bitmap must be
 * mutable, since setPixels throws on an immutable one.
 */
package com.zenrenia.ai.faceanim.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapDrawUtils {
    private static final int STAMP_COLOR = 0xFFFFC107;

    /**
     * Stamps a solid band across the bottom tenth of the bitmap.
     */
    public static void doStampOn(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // A 480×270 bitmap gets a band 27 rows high, rows 243 to 269; the max with 1 keeps a
        // one-row band on bitmaps under 10 rows.
        int height = Math.max(1, bitmap.getHeight() / 10);
        int[] stamp = new int[width * height];
        Arrays.fill(stamp, STAMP_COLOR);
        bitmap.setPixels(stamp, 0, width, 0, bitmap.getHeight() - height, width, height);
    }
}
