package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader: hands on to org.openpnp:opencv, which carries the
 * native libraries for Linux.
 */
public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
