/*
 * Bitmap helpers for the photo path: shrinking, turning upright by EXIF orientation, saving as
 * JPEG and joining two bitmaps side by side. Rotation goes through an OpenCV Mat, so the OpenCV
 * native library must be loaded before checkImageRotation runs. Failures to read EXIF or to write
 * the file are logged, not thrown, and the caller gets the input bitmap back or no file.
 */
package com.zenrenia.ai.faceanim.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.util.Log;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCustomUtils {
    private static final String TAG = "BitmapCustomUtils";
    private static final int MAX_SIZE = 480;

    /**
     * Scales the bitmap down so that its longer side is at most MAX_SIZE, keeping the aspect.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap) {
        // A 1920×1080 bitmap gives scale 480/1920 = 0.25 and becomes 480×270; a 300×200 one gives
        // 1.6, capped at 1, so it keeps its size. The min with 1 means it never enlarges.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        return getResizedBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the file it was decoded from.
     */
    public static Bitmap checkImageRotation(String path, Bitmap bitmap) {
        int rotateCode;
        try {
            // A file without an orientation tag reads as ORIENTATION_NORMAL and, like every value
            // not listed here, mirrored ones included, ends in default and is returned unchanged.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    // Each EXIF case maps to the OpenCV turn that shows the picture upright:
                    // ROTATE_90 is undone by a quarter turn clockwise, ROTATE_270 by one
                    // counterclockwise.
                    rotateCode = Core.ROTATE_90_CLOCKWISE;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateCode = Core.ROTATE_180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateCode = Core.ROTATE_90_COUNTERCLOCKWISE;
                    break;
                default:
                    return bitmap;
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return bitmap;
        }
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        // A quarter turn swaps rows and columns, so a 640×480 photo comes out 480×640; this is why
        // the new bitmap is sized from the Mat and not from the input.
        Core.rotate(mat, mat, rotateCode);
        Bitmap rotated = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, rotated);
        return rotated;
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even when compress fails; 95 is the JPEG quality on
        // the 0 to 100 scale.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * The two bitmaps side by side, the second to the right of the first.
     */
    public static Bitmap mergeBitmap(Bitmap first, Bitmap second) {
        // The result is as tall as the taller input, and under the shorter one the new bitmap
        // stays transparent: 200×300 and 100×150 give 300×300, the second drawn from x = 200 with
        // rows 150 to 299 of its column left clear.
        Bitmap result = Bitmap.createBitmap(first.getWidth() + second.getWidth(),
                Math.max(first.getHeight(), second.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(first, 0, 0, null);
        canvas.drawBitmap(second, first.getWidth(), 0, null);
        return result;
    }
}
