/*
 * Takes a face photo from a saved default file, the gallery or the camera, and on each swipe over
 * the output image loads a GIF from the assets, decodes its frames and runs a native face transfer
 * from the photo onto every frame, writing the results into a temporary GIF with BurstLinker and
 * showing it. changeMenuItem picks the GIF and reads its frames on the main thread, then
 * generateDeepGifFake runs on a new thread and posts progress and the final display back through
 * runOnUiThread. The isProcessing flag shared by the two keeps one run at a time. Interstitial ads
 * and a subscription dialog are driven by the static SUB_MONTH_ACTIVE flag, which
 * checkSubscriptions recomputes from purchase times kept in the default shared preferences.
 */
package com.zenrenia.ai.faceanim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.mnnkit.entity.FaceDetectionReport;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bilibili.burstlinker.BurstLinker;
import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zenrenia.ai.faceanim.api.FaceNN;
import com.zenrenia.ai.faceanim.consts.AppConst;
import com.zenrenia.ai.faceanim.utils.ActionUtils;
import com.zenrenia.ai.faceanim.utils.BitmapCustomUtils;
import com.zenrenia.ai.faceanim.utils.BitmapDrawUtils;
import com.zenrenia.ai.faceanim.utils.DeepFakeUtil;
import com.zenrenia.ai.faceanim.view.CircleProgressBar;
import com.payment.api.NativeBillingClientManager;
import com.payment.api.OnPurchaseCallBack;
import com.pixeleyes.faceswap.IFaceSwapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;

import static com.zenrenia.ai.faceanim.consts.AppConst.CAMERA_TMP_IMAGE_PATH;
import static com.zenrenia.ai.faceanim.consts.AppConst.DEFAULT_IMAGE_PATH;
import static com.zenrenia.ai.faceanim.consts.AppConst.GIF_TMP_IMAGE_PATH;
import static com.zenrenia.ai.faceanim.consts.AppConst.MAIN_DIR;
import static com.zenrenia.ai.faceanim.consts.Session.CATEGORY_ID;
import static com.zenrenia.ai.faceanim.consts.Session.SUB_MONTH_ACTIVE;

public class DeepGifActivity extends Activity {
    static {
        // Loads OpenCV's native libraries once, when the class is first loaded, before any Mat or
        // Utils call in the frame code runs; the boolean it returns is not checked.
        OpenCVLoader.initDebug();
    }

    private static final String TAG = "DeepGifActivity";

    /**
     * Public and static, so it is shared by every instance and can be set from outside before the
     * activity starts. A value of 256 makes checkInputSource open the image picker; any other
     * value opens the camera.
     */
    public static int INPUT_SOURCE = 256;
    /**
     * True from the moment changeMenuItem accepts a swipe until the run ends; while set, further
     * swipes and the back key are refused.
     */
    private boolean isProcessing = false;

    private View progressDialog;
    private CircleProgressBar progressBar;
    private View wizardDialog;
    private View subsView;
    /**
     * The subscription SKU the subscribe button buys. selectPriceModel switches it among the four
     * SKUs that checkSubscriptions knows; it starts as the one-month SKU.
     */
    private String productID = "sub_month1";


    private ImageView imgOutput;
    private String path;
    /**
     * Frames of the current GIF. They are filled in onResourceReady on the main thread, and the
     * worker thread in generateDeepGifFake reads them only after that thread is started.
     */
    private List<Bitmap> gifBitmaps;
    /**
     * The user's face photo, the face applied to every frame. checkInputBitmap also saves it to
     * DEFAULT_IMAGE_PATH so later launches reuse it.
     */
    private Bitmap targetBitmap;
    /**
     * The current GIF frame, resized, that generateDeepFake works on.
     */
    private Bitmap sourceBitmap;
    /**
     * The last generated image. saveBitmap takes a non-null value as proof that something was
     * generated.
     */
    private Bitmap bitmap;
    private FaceNN faceNN;
    private BurstLinker burstLinker;
    /**
     * Index of the GIF within the category's folder. Each swipe moves it by one, and
     * changeMenuItem wraps it into range.
     */
    private int menuID = 0;
    /**
     * Runs finished since the subscription dialog last appeared; checkUsage counts and resets it.
     */
    private int usageCounter = 0;
    private InterstitialAd interstitial;
    private com.facebook.ads.InterstitialAd interstitialAd;

    /**
     * Builds an interstitial from the com.facebook.ads library whose listener shows it as soon as
     * it has loaded; the other callbacks only log. Any exception during setup is logged and
     * swallowed.
     */
    private void prepareFBAd() {

        try {
            // Instantiate an InterstitialAd object.
            interstitialAd = new com.facebook.ads.InterstitialAd(this, "YOUR_FB_PLACEMENT_ID");

            // Create listeners for the Interstitial Ad
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                    Log.e(TAG, "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback
                    Log.e(TAG, "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                    Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                    // Show the ad
                    interstitialAd.show();
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Log.d(TAG, "Interstitial ad clicked!");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d(TAG, "Interstitial ad impression logged!");
                }
            };

            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(interstitialAdListener)
                            .build());
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Shows that interstitial directly. If prepareFBAd has not run, the field is null, and the
     * resulting exception is only logged.
     */
    public void showFBAd() {
        try {
            interstitialAd.show();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Creates the interstitial with a listener that shows it the moment a load completes, so every
     * later showAd call ends in a display once the ad arrives. The first load is requested here
     * only without a subscription. prepareSubs restores purchases only after a delay, so this
     * check sees SUB_MONTH_ACTIVE as it stood before this activity recomputed it.
     */
    public void prepareAD() {
        try {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    //show ad
                    interstitial.show();
                }
            });
            if (!SUB_MONTH_ACTIVE) {
                showAd();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Only requests a load; the listener set in prepareAD does the showing. Called before
     * prepareAD, interstitial is null and the exception is logged.
     */
    public void showAd() {
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Wires the save and back buttons, finds the progress and wizard views and creates the face
     * detector. faceNN is created before checkInputSource, so it exists when a picked photo comes
     * back to checkInputBitmap for detection. Any exception leaves the later fields unset and is
     * only logged.
     */
    private void prepare() {
        try {

            imgOutput = findViewById(R.id.img_output);
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveBitmap();
                }
            });

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });

            progressDialog = findViewById(R.id.progressDialog);


            progressBar = findViewById(R.id.circleProgressBar);

            wizardDialog = findViewById(R.id.wizardDialog);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // "PHWIZARD" defaults to true, so the wizard shows until the user opts out. Only
            // wizardNot stores false; wizardOk hides it for this launch only.
            boolean showWizardDialog = prefs.getBoolean("PHWIZARD", true);
            if (showWizardDialog)
                wizardDialog.setVisibility(View.VISIBLE);
            findViewById(R.id.wizardOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.wizardNot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wizardDialog.setVisibility(View.GONE);
                    //save to preference
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("PHWIZARD", false); // value to store
                    editor.commit();
                }
            });


            faceNN = new FaceNN();
            faceNN.initialize(this);

            checkInputSource();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * Sets up the subscription dialog and the billing callbacks, then restores earlier
     * subscriptions two seconds later. The ad button and the close button both hide the dialog and
     * request an ad, so leaving it without subscribing leads to an interstitial.
     */
    private void prepareSubs() {
        try {
            subsView = findViewById(R.id.dialog_subs);

            findViewById(R.id.ad_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.subs_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snakeBarShow("Subscription start processing ... ");
                    NativeBillingClientManager.startSubPurchase(productID);
                }
            });


            findViewById(R.id.dialog_subs_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAd();
                    subsView.setVisibility(View.GONE);
                }
            });

            // register the billing callbacks
            NativeBillingClientManager.init(this, new OnPurchaseCallBack() {
                @Override
                public void responseCode(int responseCode) {
                    Log.e(TAG, "payment got error responseCode: " + " code = " + responseCode);
                    snakeBarShow("Payment processed with error!");
                }

                @Override
                public void onPaySuccess(List<Purchase> purchaseList) {
                    // list of purchases completed
                    Log.d(TAG, "onPaySuccess: " + purchaseList.toString());
                    // Only the first purchase in the list is looked at. It is stored only when its
                    // signature verifies, but checkSubscriptions runs either way, so the views
                    // show whatever the preferences hold.
                    if (purchaseList == null || purchaseList.size() == 0) return;

                    Purchase purchases = purchaseList.get(0);
                    String sku = purchaseList.get(0).getSku();
                    String token = purchaseList.get(0).getPurchaseToken();

                    boolean validSignature = NativeBillingClientManager.verifyValidSignature(purchases.getOriginalJson(), purchases.getSignature());
                    Log.d(TAG, "onPaySuccess  verification ------------------------->: " + validSignature);

                    if (validSignature) {
                        storeLocalIAP(purchases);
                    }

                    // checkSubscriptions changes TextViews, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });


                }

                @Override
                public void onUserCancel() {
                    Log.d(TAG, "onUserCancel: ");
                }
            });

            // restore existing subscriptions after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean serviceConnected = NativeBillingClientManager.getServiceConnected();
                    List<Purchase> purchaseList = NativeBillingClientManager.queryPurchases(BillingClient.SkuType.SUBS);
                    if (purchaseList != null && purchaseList.size() > 0) {
                        for (Purchase purchases : purchaseList) {
                            String sku = purchases.getSku();
                            boolean validSignature = NativeBillingClientManager.verifyValidSignature(purchases.getOriginalJson(), purchases.getSignature());
                            if (validSignature && purchases.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                storeLocalIAP(purchases);
                            }
                        }
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkSubscriptions();
                        }
                    });
                }
            }, 2000);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * Marks the tapped price view with the active background, clears the background of the other
     * three and maps its index to a SKU: 0 to sub_month1, 1 to sub_month3, 2 to sub_month6, 3 to
     * sub_month12. A view that is none of the four clears all four and leaves productID as it was.
     */
    public void selectPriceModel(View view) {
        try {
            int[] viewsColllection = {R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
            for (int i = 0; i < 4; i++) {
                if (view.getId() == viewsColllection[i]) {
                    findViewById(viewsColllection[i]).setBackgroundResource(R.drawable.subs_dlg_price_active_bg);
                    if (i == 0) productID = "sub_month1";
                    if (i == 1) productID = "sub_month3";
                    if (i == 2) productID = "sub_month6";
                    if (i == 3) productID = "sub_month12";
                } else {
                    findViewById(viewsColllection[i]).setBackground(null);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }


    /**
     * The key is the SKU and the value is the purchase time in milliseconds, so a later purchase
     * of the same SKU overwrites the earlier time.
     */
    public void storeLocalIAP(Purchase purchases) {
        // store in local for future
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(purchases.getSku(), purchases.getPurchaseTime());
        editor.commit();
    }

    /**
     * Returns -1 when nothing is stored for the SKU, the value checkSubscriptions treats as never
     * bought.
     */
    public long getLocalIAP(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long ms = prefs.getLong(sku, -1);
        return ms;
    }

    /**
     * SUB_MONTH_ACTIVE is cleared first and set again if any of the four SKUs is still within its
     * period, so an expired subscription turns the flag off. It reads views, which is why both
     * callers post it to the UI thread.
     */
    private void checkSubscriptions() {
        SUB_MONTH_ACTIVE = false;
        String[] skus = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
        for (final String sku : skus) {
            long timeInMs = getLocalIAP(sku);
            // -1 is the default for a SKU with nothing stored. A SKU counts as active until its
            // months, the number its name ends with, have passed since the stored purchase time.
            if (timeInMs != -1) {
                Date purchaseDate = new Date(timeInMs);
                Calendar cal = Calendar.getInstance();
                cal.setTime(purchaseDate);
                // "sub_month".length() is 9, so "sub_month12" yields "12" and the calendar moves
                // 12 months past the purchase. A sub_month3 bought on the 10th of a month stays
                // active until the 10th three months later.
                cal.add(Calendar.MONTH, Integer.parseInt(sku.substring("sub_month".length())));
                Date currentDate = new Date();
                if (cal.getTime().after(currentDate)) {
                    SUB_MONTH_ACTIVE = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.subs_h2)).setText(R.string.subs_h2_pro);
                        }
                    });

                    // change layout now
                    if (sku.equals("sub_month1")) {
                        ((TextView) findViewById(R.id.subs_text13)).setText(R.string.subs_active);
                    }
                    if (sku.equals("sub_month3")) {
                        ((TextView) findViewById(R.id.subs_text33)).setText(R.string.subs_active);
                    }
                    if (sku.equals("sub_month6")) {
                        ((TextView) findViewById(R.id.subs_text63)).setText(R.string.subs_active);
                    }
                    if (sku.equals("sub_month12")) {
                        ((TextView) findViewById(R.id.subs_text123)).setText(R.string.subs_active);
                    }
                }
            }
        }
    }


    /**
     * Asks before leaving. Yes finishes the activity, No only closes the dialog, and because it
     * isn't cancelable, neither the back key nor a tap outside dismisses it.
     */
    public void back() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeepGifActivity.this);
        AlertDialog alertDialog = builder.create();
        alertDialog.setTitle("Back");
        alertDialog.setMessage("Are sure you to back ?");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                finish();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

            }
        });

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * Reuses the saved photo when the file exists. Otherwise it launches the picker (request 256)
     * or the camera (request 258), whose results arrive in onActivityResult. checkInputBitmap
     * calls this again when no face is found, so the user is asked until a face is found or they
     * cancel, which leaves resultCode not OK and does nothing.
     */
    private void checkInputSource() {

        File file = new File(DEFAULT_IMAGE_PATH);
        // default path for the image
        if (file.exists()) {
            targetBitmap = BitmapFactory.decodeFile(DEFAULT_IMAGE_PATH);
            imgOutput.setImageBitmap(targetBitmap);
            Log.e(TAG, "Already image selected :" + DEFAULT_IMAGE_PATH);
        } else {
            // enter photo manually
            if (INPUT_SOURCE == 256) {
                ActionUtils.startImageContentAction(this, 256);
            } else {
                ActionUtils.startCamera(this, 258);
            }
        }
    }


    /**
     * Called after every run. Without a subscription, the first and second runs request an ad, and
     * the third shows the subscription dialog instead and resets the count, so the pattern ad, ad,
     * dialog repeats. With a subscription nothing happens and the count stays.
     */
    public void checkUsage() {
        if (!SUB_MONTH_ACTIVE) {
            usageCounter++;
            if (usageCounter >= 3) {
                subsView.setVisibility(View.VISIBLE);
                usageCounter = 0;
            } else {
                showAd();
            }

        }
    }


    /**
     * Swiping up or right moves to the next GIF, and swiping left or down to the previous one;
     * changeMenuItem wraps the index. An exception while attaching, such as imgOutput being null,
     * is only logged.
     */
    private void prepareMenu() {

        try {
            imgOutput.setOnTouchListener(new OnSwipeTouchListener(this) {
                @Override
                public void onSwipeTop() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeRight() {
                    menuID++;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeLeft() {
                    menuID--;
                    changeMenuItem(menuID);
                }

                @Override
                public void onSwipeBottom() {
                    menuID--;
                    changeMenuItem(menuID);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

    }

    private void changeMenuItem(int id) {
        try {
            // While one GIF is being generated, swipes are ignored. The flag is set here and
            // cleared in the finally block of generateDeepGifFake, or when the GIF's frames can't
            // be had.
            if (isProcessing) {
                Log.e(TAG, "it is processing ... :" + isProcessing);
                return;
            }

            isProcessing = true;

            path = "";
            // A GIF_MENUS entry has the form name,count. For example, an entry "name,5" gives the
            // folder "name" and 5 GIFs, numbered 0.gif to 4.gif. A CATEGORY_ID of -1 picks a
            // random GIF from any category instead.
            if (CATEGORY_ID != -1) {
                String[] params = AppConst.GIF_MENUS[CATEGORY_ID].split(",");
                String folderName = params[0];
                int numberOfGifs = Integer.valueOf(params[1]);
                menuID = id;
                // menuID wraps within 0..numberOfGifs - 1, the GIFs the folder holds. For example,
                // with numberOfGifs = 5, an id of -1 becomes 4 and an id of 5 becomes 0.
                if (menuID < 0) {
                    menuID = numberOfGifs - 1;
                }
                menuID = menuID < numberOfGifs ? menuID : 0;
                path = "file:///android_asset/gif/" + folderName + "/" + menuID + ".gif";
                Log.e(TAG, " path :" + path + " numberOfGifs :" + numberOfGifs + " menuID :" + menuID);
            } else {
                path = generateTrendingGifPath();
            }


            // The progress ring shows at 1 before the load starts, and generateDeepGifFake
            // advances it frame by frame.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setVisibility(View.VISIBLE);
                    progressBar.setProgress(1);
                }
            });
            // Glide delivers onResourceReady and onLoadFailed on the main thread. Both failure
            // paths clear isProcessing and hide the progress view, so the next swipe can start a
            // run.
            Glide.with(this).asGif().load(path).into(new SimpleTarget<GifDrawable>() {
                @Override
                public void onResourceReady(GifDrawable drawable, Transition<? super GifDrawable> transition) {

                    try {
                        // A new list for every run, so frames from an earlier GIF never mix with
                        // the current one.
                        gifBitmaps = new ArrayList<>();
                        // read the frames through the drawable's internal gif decoder
                        Drawable.ConstantState constantState = drawable.getConstantState();
                        // The frames are read from fields of the GifDrawable's constant state,
                        // looked up by name with reflection. If the Glide version in use has no
                        // field named "frameLoader" or "gifDecoder", this throws
                        // NoSuchFieldException, the catch below logs it and ends the run, and no
                        // generation thread starts.
                        Field frameLoaderField = constantState.getClass().getDeclaredField("frameLoader");
                        frameLoaderField.setAccessible(true);
                        Object frameLoader = frameLoaderField.get(constantState);
                        Field gifDecoderField = frameLoader.getClass().getDeclaredField("gifDecoder");
                        gifDecoderField.setAccessible(true);
                        StandardGifDecoder decoder = (StandardGifDecoder) gifDecoderField.get(frameLoader);
                        // Glide has already moved the decoder onto frame 0, so its position is put
                        // back before the first frame and advance() comes before getNextFrame().
                        // The loop then reads frames 0 through getFrameCount() - 1 in order.
                        decoder.resetFrameIndex();
                        for (int x = 0; x < decoder.getFrameCount(); x++) {
                            decoder.advance();
                            Bitmap bitmap = decoder.getNextFrame();
                            Log.e(TAG, "GIF bitmap h: w " + bitmap.getHeight() + ", " + bitmap.getWidth());
                            gifBitmaps.add(decoder.getNextFrame());
                        }
                        Log.e(TAG, " gifBitmaps size -------------------------------------------> :" + gifBitmaps.size());
                        // Generation runs on its own thread, so the main thread stays free for the
                        // progress updates. The thread starts only after every frame is in
                        // gifBitmaps.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    generateDeepGifFake();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, Log.getStackTraceString(e));
                        isProcessing = false;
                        progressDialog.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    isProcessing = false;
                    progressDialog.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Picks a random category and a random GIF within it. For example, with 4 categories and a
     * count of 5, nextInt(4) gives 0 to 3 and nextInt(5) gives 0 to 4. The local menuID shadows
     * the field, so a later swipe continues from the field's earlier value.
     */
    private String generateTrendingGifPath() {
        Random r = new Random();
        int categoryIndex = r.nextInt(AppConst.GIF_MENUS.length);
        String[] params = AppConst.GIF_MENUS[categoryIndex].split(",");
        String folderName = params[0];
        int numberOfGifs = Integer.valueOf(params[1]);
        int menuID = r.nextInt(numberOfGifs);
        String result = "file:///android_asset/gif/" + folderName + File.separator + menuID + ".gif";
        Log.e(TAG, "Random path :" + result);

        return result;
    }

    /**
     * Runs on the worker thread. For each frame it resizes the frame into sourceBitmap, transfers
     * the photo's face onto it and appends the result to the GIF. BurstLinker is set up lazily
     * with the first result's size and GIF_TMP_IMAGE_PATH, so every frame is written at that size.
     * A null result from generateDeepFake throws on getWidth, which ends the loop through the
     * catch while finally still runs.
     */
    private void generateDeepGifFake() {
        try {
            snakeBarShow("AI Processing ...");
            burstLinker = null;
            int size = gifBitmaps.size();
            int count = 0;
            for (Bitmap bitmap : gifBitmaps) {
                sourceBitmap = BitmapCustomUtils.getResizedBitmap(bitmap);
                // we will generate deep fake gif here
                Bitmap deepFake = generateDeepFake();
                count++;
                if (burstLinker == null) {
                    burstLinker = new BurstLinker();
                    burstLinker.init(deepFake.getWidth(), deepFake.getHeight(), GIF_TMP_IMAGE_PATH, BurstLinker.CPU_COUNT);
                }
                // connect the bitmap and export to GIF
                burstLinker.connect(deepFake, 4, 0, 0, 0, 100);
                // Integer percentage of frames done. With 20 frames, after frame 5 it is 5 * 100 /
                // 20 = 25, and the last frame gives 100. An empty list never enters the loop, so
                // there is no division by zero, and burstLinker stays null.
                int progress = count * 100 / size;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "progress ----------------------------------------------- ::" + progress);
                        progressBar.setProgress(progress);
                        progressBar.invalidate();
                        progressBar.requestLayout();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // Clearing the flag here covers both normal ends and exceptions, so swipes and the
            // back key work again after any run.
            isProcessing = false;
            if (burstLinker != null) {
                burstLinker.release();
            }
            runOnUiThread(() -> {
                checkUsage();

                progressDialog.setVisibility(View.GONE);
                // Both caches are skipped because every run writes to the same path. A cached copy
                // would show the previous GIF.
                Glide.with(this).load(GIF_TMP_IMAGE_PATH).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before prepare, because all its findViewById calls depend on it.
        // prepareMenu then attaches to the imgOutput that prepare found, and prepareSubs comes
        // last; its delayed restore updates SUB_MONTH_ACTIVE, which checkUsage and saveBitmap read
        // later.
        setContentView(R.layout.activity_deep);
        prepare();

        prepareMenu();

        prepareAD();

        prepareSubs();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back key is refused during a run. When idle, it leaves directly, without the
        // confirmation that the on-screen back button asks for.
        if (isProcessing) {
            snakeBarShow("AI is processing. Please wait till it finish!");
            return;
        }
        super.onBackPressed();
    }

    /**
     * Posts the toast to the UI thread, so it can be called from the worker thread, as
     * generateDeepGifFake does.
     */
    private void snakeBarShow(final String info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeepGifActivity.this, info, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 256 is the gallery picker started in checkInputSource. The photo is decoded from
        // the content resolver and shrunk to a quarter of each side; for example, 2000 x 1600
        // becomes 500 x 400 by integer division.
        if (requestCode == 256) {
            if (resultCode == RESULT_OK && data != null) {
                Uri photoUri = data.getData();
                InputStream imageStream = null;
                try {
                    imageStream = getContentResolver().openInputStream(photoUri);
                    targetBitmap = BitmapFactory.decodeStream(imageStream);
                    // as we are making gif here no need processing big image here

                    // Content that can't be decoded gives null, which checkInputBitmap refuses
                    // as it does a photo without a face.
                    if (targetBitmap != null) {
                        targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap, targetBitmap.getWidth() / 4, targetBitmap.getHeight() / 4);
                    }

                    checkInputBitmap();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // The stream is closed after decoding; if opening failed with
                // FileNotFoundException, it is still null and nothing is closed.
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 258) {
            if (resultCode == RESULT_OK) {
                targetBitmap = BitmapFactory.decodeFile(CAMERA_TMP_IMAGE_PATH);
                targetBitmap = BitmapCustomUtils.getResizedBitmap(targetBitmap);
                targetBitmap = BitmapCustomUtils.checkImageRotation(CAMERA_TMP_IMAGE_PATH, targetBitmap);
                checkInputBitmap();
            }
        }
        // super runs for every request code, including ones this activity does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null bitmap or one without a detected face shows a toast and asks for a new photo. A good
     * photo is saved to DEFAULT_IMAGE_PATH, so checkInputSource reuses it on later launches, and
     * then displayed.
     */
    private void checkInputBitmap() {

        if (targetBitmap == null || !checkFace(targetBitmap)) {
            snakeBarShow("Face is not be detected !");
            checkInputSource();
        } else {
            // save bitmap to default path
            BitmapCustomUtils.saveBitmap(DEFAULT_IMAGE_PATH, targetBitmap);
            imgOutput.setImageBitmap(targetBitmap);
        }
    }

    /**
     * Swaps faces between the photo and the current frame within one merged image. The code treats
     * the merge as photo on the left and frame to its right: the frame's rectangle and feature
     * points are shifted right by the photo's width. For example, with a 400-pixel-wide photo, a
     * frame face at left 50 becomes 450. Feature points fill allPoints from slot 0 for the photo
     * and from slot 11 for the frame. After swapFaces, the frame-sized region starting at x =
     * photo width is cut out. Only the first detected face of each image is used, and any
     * exception returns null.
     */
    private Bitmap generateFakeBitmap() {
        try {

            FaceDetectionReport[] outputs1 = detectFace(targetBitmap);
            FaceDetectionReport[] outputs2 = detectFace(sourceBitmap);
            Rect[] rects2 = null;
            if (outputs2 != null) {
                rects2 = new Rect[]{outputs2[0].rect};
            }

            PointF[] points2 = DeepFakeUtil.convertPoints(outputs2[0].keyPoints);


            Rect[] rects = null;
            if (outputs1 != null) {
                rects = new Rect[]{outputs1[0].rect};
            }

            PointF[] points1 = DeepFakeUtil.convertPoints(outputs1[0].keyPoints);
            // swap face between inputs
            Point[] allPoints = new Point[22];
            PointF[] featurePoints1 = DeepFakeUtil.getFeaturePoints(points1);
            for (int j = 0; j < featurePoints1.length; ++j) {
                allPoints[j] = new Point(featurePoints1[j].x, featurePoints1[j].y);
            }
            PointF[] featurePoints2 = DeepFakeUtil.getFeaturePoints(points2);
            for (int k = 0; k < featurePoints2.length; ++k) {
                allPoints[k + 11] = new Point(targetBitmap.getWidth() + featurePoints2[k].x, featurePoints2[k].y);
            }
            MatOfPoint2f allPointsMat = new MatOfPoint2f(allPoints);


            Log.e(TAG, "points size 1:" + points1.length);
            Log.e(TAG, "points size 2:" + points2.length);

            Rect newRect = new Rect(targetBitmap.getWidth() + rects2[0].left, rects2[0].top, targetBitmap.getWidth() + rects2[0].right, rects2[0].bottom);
            org.opencv.core.Rect[] rs = new org.opencv.core.Rect[2];
            rs[0] = new org.opencv.core.Rect(rects[0].left, rects[0].top, rects[0].width(), rects[0].height());
            rs[1] = new org.opencv.core.Rect(newRect.left, newRect.top, newRect.width(), newRect.height());

            bitmap = BitmapCustomUtils.mergeBitmap(targetBitmap, sourceBitmap);
            Mat src = new Mat();
            Utils.bitmapToMat(bitmap, src);

            MatOfRect rectMat = new MatOfRect(rs);

            IFaceSwapper.swapFaces(src.getNativeObjAddr(), rectMat.getNativeObjAddr(), allPointsMat.getNativeObjAddr());

            Utils.matToBitmap(src, bitmap);
            bitmap = Bitmap.createBitmap(bitmap, targetBitmap.getWidth(), 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(DeepGifActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                }
            });
            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    private void showTargetBitmap() {
        imgOutput.setImageBitmap(targetBitmap);
    }

    /**
     * Detects faces in the photo and the frame. If the frame has no face, the frame itself is
     * returned, so the GIF keeps it unchanged. Otherwise the landmarks of the first face in each
     * go into 106-slot point arrays, and IFaceSwapper.deepFake takes the photo as src and the
     * frame as dst and writes into res. res is then drawn into a bitmap made from the frame. Each
     * result is also shown in imgOutput as a live preview and kept in the bitmap field. Any
     * exception returns null, which ends the run in generateDeepGifFake.
     */
    private Bitmap generateDeepFake() {
        try {

            FaceDetectionReport[] outputs1 = detectFace(targetBitmap);
            FaceDetectionReport[] outputs2 = detectFace(sourceBitmap);

            bitmap = sourceBitmap;
            if (outputs2 != null && outputs2.length > 0) {

                PointF[] points2 = DeepFakeUtil.convertPoints(outputs2[0].keyPoints);

                PointF[] points1 = DeepFakeUtil.convertPoints(outputs1[0].keyPoints);
                // swap face between inputs
                Point[] cvPoints1 = new Point[106];
                Point[] cvPoints2 = new Point[106];
                for (int j = 0; j < points1.length; ++j) {
                    cvPoints1[j] = new Point(points1[j].x, points1[j].y);
                }
                for (int k = 0; k < points2.length; ++k) {
                    cvPoints2[k] = new Point(points2[k].x, points2[k].y);
                }


                MatOfPoint2f srcPoints = new MatOfPoint2f(cvPoints1);
                MatOfPoint2f dstPoints = new MatOfPoint2f(cvPoints2);


                Log.e(TAG, "points size 1:" + points1.length);
                Log.e(TAG, "points size 2:" + points2.length);

                Mat srcMat = new Mat();
                Utils.bitmapToMat(targetBitmap, srcMat);

                Mat dstMat = new Mat();
                Utils.bitmapToMat(sourceBitmap, dstMat);

                Mat res = new Mat();

                IFaceSwapper.deepFake(srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(), res.getNativeObjAddr(), srcPoints.getNativeObjAddr(), dstPoints.getNativeObjAddr());

                bitmap = Bitmap.createBitmap(sourceBitmap);
                Utils.matToBitmap(res, bitmap);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(DeepGifActivity.this).load(bitmap).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imgOutput);
                    }
                });
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }


    /**
     * True when the detector returns at least one report; a null result counts as no face.
     */
    public boolean checkFace(Bitmap bitmap) {
        FaceDetectionReport[] outputs = detectFace(bitmap);
        if (outputs == null || outputs.length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Delegates to the FaceNN instance that prepare creates and initializes.
     */
    public FaceDetectionReport[] detectFace(Bitmap bitmap) {
        return faceNN.getDetectionReport(bitmap);
    }


    /**
     * Needs a generated image first. It makes sure MAIN_DIR exists, and without a subscription
     * passes the last generated frame to doStampOn. It then opens PublishActivity with the GIF
     * that BurstLinker wrote at GIF_TMP_IMAGE_PATH under the key "PATH_KEY".
     */
    private void saveBitmap() {
        try {
            if (bitmap == null) {
                snakeBarShow("Please generate deep fake photo first !");
                return;
            }
            File dir = new File(MAIN_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (!SUB_MONTH_ACTIVE) {
                BitmapDrawUtils.doStampOn(bitmap);
            }
            Intent prev = new Intent(this, PublishActivity.class);
            prev.putExtra("PATH_KEY", GIF_TMP_IMAGE_PATH);
            startActivity(prev);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
