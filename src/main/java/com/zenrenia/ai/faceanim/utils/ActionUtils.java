/*
 * Starts the two ways of getting a photo, each through startActivityForResult, so the caller's
 * onActivityResult gets the outcome under the given request code: a picker for any image type, or
 * the camera writing to one fixed file.
 */
package com.zenrenia.ai.faceanim.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import static com.zenrenia.ai.faceanim.consts.AppConst.CAMERA_TMP_IMAGE_PATH;

public class ActionUtils {

    public static void startImageContentAction(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The camera writes the photo to CAMERA_TMP_IMAGE_PATH.
     */
    public static void startCamera(Activity activity, int requestCode) {
        File file = new File(CAMERA_TMP_IMAGE_PATH);
        // The folder must exist before the camera is asked to write into it; mkdirs leaves an
        // existing folder as it is.
        file.getParentFile().mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }
}
