/*
 * Fixed file paths in a FaceAnim folder on external storage, and the GIF menu table; the paths are
 * computed once, when the class loads.
 */
package com.zenrenia.ai.faceanim.consts;

import android.os.Environment;

public class AppConst {
    public static final String MAIN_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FaceAnim/";
    public static final String DEFAULT_IMAGE_PATH = MAIN_DIR + "default.jpg";
    public static final String CAMERA_TMP_IMAGE_PATH = MAIN_DIR + "camera.jpg";
    public static final String GIF_TMP_IMAGE_PATH = MAIN_DIR + "deep.gif";

    /**
     * One entry per category, "folder,count": its GIFs are assets/gif/folder/0.gif to
     * (count - 1).gif.
     */
    public static final String[] GIF_MENUS = {"dance,3", "funny,2", "love,2"};
}
