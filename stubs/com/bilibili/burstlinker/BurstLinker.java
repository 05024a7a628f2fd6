/*
 * Replacement for the native GIF encoder that can't be had: hands on to animated-gif-lib, which
 * quantizes each frame by itself, so the quantizer and dither choices are not used.
 */
package com.bilibili.burstlinker;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;

public class BurstLinker {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
    private int width;
    private int height;

    /**
     * threadNum is ignored here, while BurstLinker uses it as its number of encoding threads.
     */
    public void init(int width, int height, String path, int threadNum) {
        this.width = width;
        this.height = height;
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        if (!encoder.start(path)) {
            throw new IllegalStateException("Can't write " + path);
        }
    }

    /**
     * Adds the bitmap as a frame, its top left corner at left, top, shown for delayMs.
     */
    public void connect(Bitmap bitmap, int quantizer, int ditherer, int left, int top, int delayMs) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(left, top, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        encoder.setDelay(delayMs);
        encoder.addFrame(frame);
    }

    public void release() {
        encoder.finish();
    }
}
