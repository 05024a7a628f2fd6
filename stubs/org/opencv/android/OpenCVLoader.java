/*
 * Stand-in for OpenCV's Android loader: hands on to org.openpnp:opencv, which carries the
 * native libraries for Linux.
 */
package org.opencv.android;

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
