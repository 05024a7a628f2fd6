/*
 * Replacement, on OpenCV, for the native face-swap library that can't be had. It gets the native
 * addresses of the caller's Mats: each is wrapped in a Java Mat that must not free it, so the
 * wrapper's address is cleared when done.
 */
package com.pixeleyes.faceswap;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import java.lang.reflect.Field;
import java.util.Arrays;

public class IFaceSwapper {

    /**
     * Puts the face of src onto the face of dst by their points; res gets dst's size.
     */
    public static void deepFake(long src, long dst, long res, long srcPoints, long dstPoints) {
        Mat[] mats = wrap(src, dst, res, srcPoints, dstPoints);
        try {
            mats[1].copyTo(mats[2]);
            paste(mats[0], mats[2], new MatOfPoint2f(mats[3]), new MatOfPoint2f(mats[4]));
        } finally {
            unwrap(mats);
        }
    }

    /**
     * Swaps the two faces inside src; points holds the first face's points, then as many of the
     * second's, which place the faces without their rects.
     */
    public static void swapFaces(long src, long rects, long points) {
        Mat[] mats = wrap(src, points);
        try {
            Point[] all = new MatOfPoint2f(mats[1]).toArray();
            MatOfPoint2f first = new MatOfPoint2f(Arrays.copyOfRange(all, 0, all.length / 2));
            MatOfPoint2f second = new MatOfPoint2f(Arrays.copyOfRange(all, all.length / 2, all.length));
            Mat copy = mats[0].clone();
            paste(copy, mats[0], first, second);
            paste(copy, mats[0], second, first);
        } finally {
            unwrap(mats);
        }
    }

    /**
     * Warps image so that its points from land on the points to of out, and copies it there
     * inside the hull of those points.
     */
    private static void paste(Mat image, Mat out, MatOfPoint2f from, MatOfPoint2f to) {
        Mat transform = Calib3d.estimateAffinePartial2D(from, to);
        Mat warped = new Mat();
        Imgproc.warpAffine(image, warped, transform, out.size());
        MatOfPoint target = new MatOfPoint();
        to.convertTo(target, CvType.CV_32S);
        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(target, hull);
        Point[] points = target.toArray();
        int[] indices = hull.toArray();
        Point[] outline = new Point[indices.length];
        for (int i = 0; i < indices.length; i++) {
            outline[i] = points[indices[i]];
        }
        Mat mask = Mat.zeros(out.size(), CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, new MatOfPoint(outline), new Scalar(255));
        warped.copyTo(out, mask);
    }

    private static Mat[] wrap(long... addresses) {
        Mat[] mats = new Mat[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            mats[i] = new Mat(addresses[i]);
        }
        return mats;
    }

    private static void unwrap(Mat[] mats) {
        try {
            Field nativeObj = Mat.class.getDeclaredField("nativeObj");
            nativeObj.setAccessible(true);
            for (Mat mat : mats) {
                nativeObj.setLong(mat, 0);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
