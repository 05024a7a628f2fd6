/*
 * Turns the detector's flat coordinate array into points, then keeps the eleven feature points in
 * FEATURE_INDICES order. getFeaturePoints needs at least 106 points, or the indices 104 and 105
 * throw ArrayIndexOutOfBoundsException.
 */
package com.zenrenia.ai.faceanim.utils;

import android.graphics.PointF;

public class DeepFakeUtil {
    /**
     * Of the 106 face points: the contour at 0, 8, 16 (the chin), 24 and 32, the top of the nose
     * 43 and its tip 46, the mouth corners 84 and 90, and the pupils 104 and 105.
     */
    private static final int[] FEATURE_INDICES = {0, 8, 16, 24, 32, 43, 46, 84, 90, 104, 105};

    /**
     * keyPoints holds x,y pairs: point i is at 2i and 2i + 1.
     */
    public static PointF[] convertPoints(float[] keyPoints) {
        // An odd-length array drops its last value: 213 floats give 106 points.
        PointF[] points = new PointF[keyPoints.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(keyPoints[2 * i], keyPoints[2 * i + 1]);
        }
        return points;
    }

    public static PointF[] getFeaturePoints(PointF[] points) {
        PointF[] featurePoints = new PointF[FEATURE_INDICES.length];
        for (int i = 0; i < featurePoints.length; i++) {
            // The returned array holds the same PointF objects as the input, so changing one point
            // changes it in both.
            featurePoints[i] = points[FEATURE_INDICES[i]];
        }
        return featurePoints;
    }
}
