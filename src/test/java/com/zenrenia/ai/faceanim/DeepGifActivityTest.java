/*
 * Robolectric tests of DeepGifActivity: the start wizard and photo request, the face check of a
 * picked or camera photo, GIF face swapping started by swipes, saving to PublishActivity with a
 * stamp, the back dialog, and the gate of ads and subscription. The statics in Session,
 * AppConst.GIF_MENUS and DeepGifActivity.INPUT_SOURCE outlive a test, so setUp resets them and
 * clears the app folder, and tearDown puts back the menu entry the swipe test overwrites. Runs are
 * started by synthetic touch events on the output view and waited on by polling the progress
 * overlay while the main looper is idled.
 */
package com.zenrenia.ai.faceanim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.payment.api.NativeBillingClientManager;
import com.zenrenia.ai.faceanim.consts.AppConst;
import com.zenrenia.ai.faceanim.consts.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeepGifActivityTest {
    /**
     * Relative paths, so the tests must run from the folder that holds src.
     */
    private static final File DATA = new File("src/test/resources");
    /**
     * The "test" category's GIF files, read here to compare their frames with the activity's
     * output.
     */
    private static final String TEST_GIFS = "src/test/assets/gif/test/";
    /**
     * Must equal the private STAMP_COLOR of BitmapDrawUtils for the stamp checks on saved bitmaps.
     */
    private static final int STAMP_COLOR = 0xFFFFC107;
    /**
     * Kept so tearDown can put back the first menu entry, as GIF_MENUS is a shared static array
     * the tests write into.
     */
    private final String firstMenu = AppConst.GIF_MENUS[0];

    @Before
    public void setUp() throws Exception {
        // listFiles gives null when the folder doesn't exist yet; deleting the saved default photo
        // makes start() ask for one again.
        File[] files = new File(AppConst.MAIN_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        Session.CATEGORY_ID = -1;
        Session.SUB_MONTH_ACTIVE = false;
        // The first test expects this value as the picker's request code;
        // cameraPhotoIsTurnedUpright sets 258 and gets a camera request instead.
        DeepGifActivity.INPUT_SOURCE = 256;
        // Called with no purchases here; restoredSubscriptionCountsForItsMonths passes one to have
        // a subscription found.
        NativeBillingClientManager.setPurchases();
    }

    @After
    public void tearDown() {
        AppConst.GIF_MENUS[0] = firstMenu;
        // Glide keeps a static instance; tearing it down stops one test's Glide from serving the
        // next.
        Glide.tearDown();
    }

    @Test
    public void startShowsWizardAndAsksForPhoto() {
        DeepGifActivity activity = start();
        View wizard = activity.findViewById(R.id.wizardDialog);
        // With no saved photo the wizard shows and a picker request with code 256 is already
        // started.
        assertEquals(View.VISIBLE, wizard.getVisibility());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(256, pick.requestCode);
        activity.findViewById(R.id.wizardOk).performClick();
        assertEquals(View.GONE, wizard.getVisibility());
        // A fresh activity shows the wizard again after OK but not after wizardNot, so only the
        // "not" choice must outlast the activity.
        assertEquals(View.VISIBLE, start().findViewById(R.id.wizardDialog).getVisibility());

        start().findViewById(R.id.wizardNot).performClick();
        assertEquals(View.GONE, start().findViewById(R.id.wizardDialog).getVisibility());
    }

    @Test
    public void pickedPhotoIsCheckedForAFaceAndKept() {
        DeepGifActivity activity = start();
        // Content that is no image is refused as a photo without a face, and asked for again.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A text file from DATA; the setting above is what makes it fail to decode, where the
        // shadow would otherwise make a bitmap from any bytes.
        pick(activity, "robolectric.properties");
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        pick(activity, "noface.jpg");
        assertEquals("Face is not be detected !", ShadowToast.getTextOfLatestToast());
        // Nothing is saved while no face is found; each refusal starts a new picker request, which
        // pick takes for the next step.
        assertFalse(new File(AppConst.DEFAULT_IMAGE_PATH).exists());

        pick(activity, "face.jpg");
        assertTrue(new File(AppConst.DEFAULT_IMAGE_PATH).exists());
        assertNotNull(((ImageView) activity.findViewById(R.id.img_output)).getDrawable());
        // Once a face is found no further request is made, and the fresh activity below loads the
        // kept photo without asking.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        DeepGifActivity next = start();
        assertNull(shadowOf(next).getNextStartedActivityForResult());
        assertNotNull(((ImageView) next.findViewById(R.id.img_output)).getDrawable());
    }

    @Test
    public void cameraPhotoIsTurnedUpright() throws Exception {
        // Set before start so the activity asks the camera, with request code 258, instead of the
        // picker.
        DeepGifActivity.INPUT_SOURCE = 258;
        DeepGifActivity activity = start();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(258, capture.requestCode);
        // The photo lies a quarter turn to the left; its EXIF orientation says to turn it back.
        Files.copy(new File(DATA, "face_exif6.jpg").toPath(), new File(AppConst.CAMERA_TMP_IMAGE_PATH).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the activity must read the photo from
        // CAMERA_TMP_IMAGE_PATH, where the file was copied just before.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // face.jpg is the upright version; sampling at fractions of the size keeps the check true
        // whatever the saved photo was scaled to.
        Bitmap saved = BitmapFactory.decodeFile(AppConst.DEFAULT_IMAGE_PATH);
        Bitmap upright = BitmapFactory.decodeFile(new File(DATA, "face.jpg").getPath());
        // The flag's blue at the top left and the helmet's black at the bottom right.
        for (float[] at : new float[][]{{0.03f, 0.05f}, {0.8f, 0.85f}}) {
            int p = saved.getPixel((int) (at[0] * saved.getWidth()), (int) (at[1] * saved.getHeight()));
            int q = upright.getPixel((int) (at[0] * upright.getWidth()), (int) (at[1] * upright.getHeight()));
            // 60 is a sum over three channels, about 20 per channel, room enough for JPEG
            // recompression.
            assertTrue(colorDistance(p, q) < 60);
        }
    }

    @Test
    public void swipeSwapsThePhotoFaceIntoEachFrame() throws Exception {
        // The first menu entry now names the two test GIFs, and CATEGORY_ID 0 selects it, so
        // swipes step through test/0.gif and test/1.gif.
        AppConst.GIF_MENUS[0] = "test,2";
        Session.CATEGORY_ID = 0;
        DeepGifActivity activity = startWithPhoto();
        View image = activity.findViewById(R.id.img_output);

        // Left from the first GIF wraps to the last, test/1.gif: no face, frames unchanged.
        swipe(image, -300, 0);
        // waitForRun first asserts the progress overlay is showing, so the swipe must start a run
        // before returning.
        waitForRun(activity);
        List<BufferedImage> source = frames(TEST_GIFS + "1.gif");
        List<BufferedImage> output = frames(AppConst.GIF_TMP_IMAGE_PATH);
        assertEquals(source.size(), output.size());
        for (int i = 0; i < source.size(); i++) {
            // Zero changed pixels in every frame means a GIF with no face is written back with no
            // visible loss.
            assertEquals(0, changedPixels(source.get(i), output.get(i)));
        }

        // Up from the last wraps to the first, test/0.gif: a face in each frame. A swipe and the
        // system back during the run change nothing.
        swipe(image, 0, -300);
        swipe(image, 300, 0);
        activity.onBackPressed();
        assertEquals("AI is processing. Please wait till it finish!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        waitForRun(activity);
        // The view's private progress field must reach 100 at the end of a run; it is read by
        // reflection since the view has no getter.
        assertEquals(100, (int) field(activity.findViewById(R.id.circleProgressBar), "progress"));
        source = frames(TEST_GIFS + "0.gif");
        output = frames(AppConst.GIF_TMP_IMAGE_PATH);
        assertEquals(source.size(), output.size());
        for (int i = 0; i < source.size(); i++) {
            int changed = changedPixels(source.get(i), output.get(i));
            // The face region is changed, the rest stays, and each frame is nearest its source.
            assertTrue("frame " + i + ": " + changed, changed > 100 && changed < 240 * 240 / 10);
            for (int j = 0; j < source.size(); j++) {
                // Every output frame must be further from each other source frame than from its
                // own, so frames keep their order and none is dropped or repeated.
                assertTrue(j == i || changedPixels(source.get(j), output.get(i)) > changed);
            }
        }

        // With -1 the pick is random, so only the frame count is checked; it holds only if every
        // GIF the pick can reach has two frames.
        Session.CATEGORY_ID = -1;
        swipe(image, 0, 300);
        waitForRun(activity);
        assertEquals(2, frames(AppConst.GIF_TMP_IMAGE_PATH).size());

        // A GIF that fails to load ends the run, and the back press works again.
        AppConst.GIF_MENUS[0] = "test,3";
        Session.CATEGORY_ID = 0;
        swipe(image, -300, 0);
        waitForRun(activity);
        activity.onBackPressed();
        // Back finishes only now that the failed run has hidden the overlay, as waitForRun
        // confirmed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveOpensPublishWithTheStampedGif() throws Exception {
        // Picks the second GIF_MENUS entry; the publish check below expects its GIF to have two
        // frames.
        Session.CATEGORY_ID = 1;
        DeepGifActivity activity = startWithPhoto();
        activity.findViewById(R.id.save).performClick();
        // Before any run there is nothing to save: a toast, and no activity started.
        assertEquals("Please generate deep fake photo first !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        run(activity);
        activity.findViewById(R.id.save).performClick();
        // The activity's private bitmap field, read by reflection, must carry the stamp colour in
        // its bottom row while no subscription is active, which setUp ensures.
        Bitmap last = field(activity, "bitmap");
        assertEquals(STAMP_COLOR, last.getPixel(0, last.getHeight() - 1));
        Intent publish = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
        assertEquals(AppConst.GIF_TMP_IMAGE_PATH, publish.getStringExtra("PATH_KEY"));

        // The intent made by save is replayed into a real PublishActivity to check that the file
        // it names loads as a GIF.
        ImageView shown = Robolectric.buildActivity(PublishActivity.class, publish).setup().get().findViewById(R.id.img_publish);
        // Glide decodes off the main thread, so waitFor idles the looper until the drawable has
        // turned into a GifDrawable.
        waitFor(() -> shown.getDrawable() instanceof GifDrawable);
        assertEquals(2, ((GifDrawable) shown.getDrawable()).getFrameCount());
    }

    @Test
    public void backAsksBeforeFinishing() {
        DeepGifActivity activity = start();
        activity.findViewById(R.id.back).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The looper is idled after each click so work posted by the dialog runs before
        // isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoAdsThenTheSubscriptionDialog() throws Exception {
        Session.CATEGORY_ID = 1;
        DeepGifActivity activity = startWithPhoto();
        View dialog = activity.findViewById(R.id.dialog_subs);
        // One ad is already loaded at start; each of the next two runs loads another, and the
        // third shows the subscription dialog instead of an ad.
        assertEquals(1, adLoads());
        run(activity);
        run(activity);
        assertEquals(3, adLoads());
        assertEquals(View.GONE, dialog.getVisibility());
        run(activity);
        assertEquals(3, adLoads());
        assertEquals(View.VISIBLE, dialog.getVisibility());

        int[] rows = {R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
        String[] products = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
        // Rows are clicked from the last to the first, so every click must move the highlight:
        // only the clicked row keeps a background, and productID follows it.
        for (int i = rows.length - 1; i >= 0; i--) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(products[i], field(activity, "productID"));
            for (int row : rows) {
                assertEquals(row == rows[i], activity.findViewById(row).getBackground() != null);
            }
        }
        activity.findViewById(R.id.subs_btn).performClick();
        // The purchase is expected to end with the error toast in this environment.
        assertEquals("Payment processed with error!", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.ad_btn).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        // The ad button and the close button each hide the dialog and each count as one more ad
        // load.
        assertEquals(4, adLoads());
        dialog.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.dialog_subs_close).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(5, adLoads());
    }

    @Test
    public void restoredSubscriptionCountsForItsMonths() throws Exception {
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        // A one-month subscription bought two months ago must count as expired.
        NativeBillingClientManager.setPurchases(purchase("sub_month1", twoMonthsAgo.getTimeInMillis()));
        DeepGifActivity expired = restore(startWithPhoto());
        assertFalse(Session.SUB_MONTH_ACTIVE);
        // While expired, the text shows the plain "1 month" and not the active text checked below.
        assertEquals("1 month", ((TextView) expired.findViewById(R.id.subs_text13)).getText().toString());

        NativeBillingClientManager.setPurchases(purchase("sub_month1", System.currentTimeMillis()));
        Session.CATEGORY_ID = 1;
        DeepGifActivity activity = restore(startWithPhoto());
        assertTrue(Session.SUB_MONTH_ACTIVE);
        assertEquals(activity.getString(R.string.subs_h2_pro), ((TextView) activity.findViewById(R.id.subs_h2)).getText().toString());
        assertEquals(activity.getString(R.string.subs_active), ((TextView) activity.findViewById(R.id.subs_text13)).getText().toString());
        int ads = adLoads();
        for (int i = 0; i < 3; i++) {
            run(activity);
        }
        // With an active subscription three runs load no ad, the dialog never shows, and save
        // leaves no stamp.
        assertEquals(ads, adLoads());
        assertEquals(View.GONE, activity.findViewById(R.id.dialog_subs).getVisibility());
        activity.findViewById(R.id.save).performClick();
        Bitmap last = field(activity, "bitmap");
        assertTrue(last.getPixel(0, last.getHeight() - 1) != STAMP_COLOR);
    }

    private static DeepGifActivity start() {
        // setup() drives create, start, resume and makes the activity visible; each call gives a
        // new instance that shares the static state.
        return Robolectric.buildActivity(DeepGifActivity.class).setup().get();
    }

    private static DeepGifActivity startWithPhoto() throws Exception {
        // A photo at DEFAULT_IMAGE_PATH makes the activity skip the photo request, as
        // pickedPhotoIsCheckedForAFaceAndKept shows.
        File photo = new File(AppConst.DEFAULT_IMAGE_PATH);
        photo.getParentFile().mkdirs();
        Files.copy(new File(DATA, "face.jpg").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return start();
    }

    private static DeepGifActivity restore(DeepGifActivity activity) {
        // idleFor moves the looper's clock 2 seconds on, running whatever the activity posted with
        // a delay up to then.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private static void pick(DeepGifActivity activity, String photo) {
        // Takes the pending picker request, so one must already be started, or this throws
        // NullPointerException; the file is then returned as a file Uri.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(DATA, photo))));
    }

    private static Purchase purchase(String sku, long time) throws Exception {
        // The JSON holds the product id and purchase time that the restore test varies.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":" + time + ",\"purchaseState\":1}", "signed");
    }

    private static int adLoads() {
        // Ad loads are counted as log entries under the InterstitialAd tag, so the count only
        // grows within a test.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    private static void run(DeepGifActivity activity) {
        // A right swipe of 300 pixels, past both thresholds of OnSwipeTouchListener.
        swipe(activity.findViewById(R.id.img_output), 300, 0);
        waitForRun(activity);
    }

    private static void swipe(View view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        // Down, a midpoint move and up, 50 ms apart, from (400, 400): 300 pixels in 100 ms is
        // about 3000 pixels a second, far over the speed threshold of 100.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 400 + dx / 2, 400 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 400 + dx, 400 + dy, 0));
    }

    private static void waitForRun(DeepGifActivity activity) {
        View progress = activity.findViewById(R.id.progressDialog);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Fails at once if no run started, then waits for the overlay to hide.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static void waitFor(BooleanSupplier condition) {
        // 3000 passes with 10 ms sleeps give about 30 seconds before "timed out"; each pass idles
        // the looper so work posted from background threads runs.
        for (int i = 0; i < 3000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones; the unchecked cast fails at the caller's assignment when the type is wrong.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private static List<BufferedImage> frames(String path) throws Exception {
        // The JDK's GIF reader; getNumImages(true) scans the whole file to count its frames.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new File(path)));
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i < reader.getNumImages(true); i++) {
            frames.add(reader.read(i));
        }
        return frames;
    }

    /**
     * Pixels whose colour differs by more than the GIF palettes can explain.
     */
    private static int changedPixels(BufferedImage a, BufferedImage b) {
        int changed = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                // 90 is a sum over three channels, about 30 each, so palette rounding between
                // encodings doesn't count as a change.
                if (colorDistance(a.getRGB(x, y), b.getRGB(x, y)) > 90) {
                    changed++;
                }
            }
        }
        return changed;
    }

    private static int colorDistance(int p, int q) {
        // Distance summed over red, green and blue with alpha ignored: 0 for equal colours, at
        // most 765.
        return Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255)) + Math.abs((p & 255) - (q & 255));
    }
}
