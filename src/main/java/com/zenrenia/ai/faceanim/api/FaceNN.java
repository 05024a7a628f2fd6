/*
 * Wraps the kit's FaceDetector: initialize must run before getDetectionReport, which otherwise
 * finds detector null and throws a NullPointerException; one detector is reused for every bitmap.
 */
package com.zenrenia.ai.faceanim.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.android.mnnkit.actor.FaceDetector;
import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

public class FaceNN {
    private FaceDetector detector;

    public void initialize(Context context) {
        detector = new FaceDetector(context);
    }

    /**
     * One report per face found, empty when there is none.
     */
    public FaceDetectionReport[] getDetectionReport(Bitmap bitmap) {
        return detector.inference(bitmap);
    }
}
