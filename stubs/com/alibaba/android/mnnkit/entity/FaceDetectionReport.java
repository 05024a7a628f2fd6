/*
 * Stand-in for the face-detection kit's result: the face's box and its 106 points as x,y pairs.
 */
package com.alibaba.android.mnnkit.entity;

import android.graphics.Rect;

public class FaceDetectionReport {
    public final Rect rect;
    public final float[] keyPoints;

    public FaceDetectionReport(Rect rect, float[] keyPoints) {
        this.rect = rect;
        this.keyPoints = keyPoints;
    }
}
