/*
 * Stand-in for the face-detection kit's detector, whose 106-point landmark model can't be had:
 * it finds faces with OpenCV's frontal-face cascade from Debian's opencv-data and places the 106
 * points in each face's box by fixed proportions.
 */
package com.alibaba.android.mnnkit.actor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector {
    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt2.xml";

    private final CascadeClassifier classifier;

    public FaceDetector(Context context) {
        classifier = new CascadeClassifier(CASCADE);
    }

    public FaceDetectionReport[] inference(Bitmap bitmap) {
        Mat gray = new Mat();
        Utils.bitmapToMat(bitmap, gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(gray, gray);
        MatOfRect faces = new MatOfRect();
        int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10;
        classifier.detectMultiScale(gray, faces, 1.1, 5, 0, new Size(minSize, minSize), new Size());
        org.opencv.core.Rect[] found = faces.toArray();
        FaceDetectionReport[] reports = new FaceDetectionReport[found.length];
        for (int i = 0; i < found.length; i++) {
            org.opencv.core.Rect r = found[i];
            reports[i] = new FaceDetectionReport(new Rect(r.x, r.y, r.x + r.width, r.y + r.height), keyPoints(r));
        }
        return reports;
    }

    /**
     * Points 0 to 32 run along the jaw from the left temple through the chin (16) to the right
     * temple; the rest lie on an inner ring, but for the top of the nose (43), its tip (46), the
     * mouth corners (84, 90) and the pupils (104, 105).
     */
    private static float[] keyPoints(org.opencv.core.Rect r) {
        float[] points = new float[212];
        float cx = r.x + r.width / 2f;
        float cy = r.y + r.height / 2f;
        for (int i = 0; i < 106; i++) {
            boolean jaw = i < 33;
            double angle = jaw ? Math.PI * i / 32 : 2 * Math.PI * (i - 33) / 73;
            float scale = jaw ? 0.5f : 0.3f;
            points[2 * i] = cx - (float) Math.cos(angle) * r.width * scale;
            points[2 * i + 1] = cy + (float) Math.sin(angle) * r.height * scale;
        }
        float[][] features = {{43, 0.5f, 0.35f}, {46, 0.5f, 0.62f}, {84, 0.33f, 0.78f},
                {90, 0.67f, 0.78f}, {104, 0.32f, 0.4f}, {105, 0.68f, 0.4f}};
        for (float[] feature : features) {
            int i = (int) feature[0];
            points[2 * i] = r.x + feature[1] * r.width;
            points[2 * i + 1] = r.y + feature[2] * r.height;
        }
        return points;
    }
}
