/*
 * Hosts the GreenPlanet native library in a NativeActivity and gives it Java services: banner and
 * interstitial ads, an in-app store, Firebase event logging, text and image rasterisation into int
 * pixel arrays, document migration, a quit dialog and URL opening. Ad and loading-view requests
 * are posted to the UI thread, and ad and store results return through the native* callbacks.
 * onCreate must run first. It sets the static instance used by getInstance, builds the store
 * manager and analytics, and installs the insets listener whose safe-area values later position
 * the banner. Consumption runs on a worker thread that hands off with onStoreConsume through
 * mSync.
 */
package jp.dorrovel.planetofgreen;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.aaac.os.iab.Payment;
import jp.aaac.os.iab.Product;
import jp.aaac.os.iab.StoreManager;

public class MainActivity extends NativeActivity {

    private static final String AD_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String AD_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/1111111111";

    /**
     * Delay before a failed banner load is retried, in milliseconds, which is one minute.
     */
    private static final int ADBannerRetryMilliseconds = 60000;

    private static final int ADBannerTopMargin = 0;

    /**
     * Ad type codes: the same ints arrive in adRequest and adVisible and go back out in every
     * native ad callback.
     */
    private static final int ADTypeHeader = 0;

    private static final int ADTypeInterstitial = 1;


    private static final boolean INCLUDE_CORNER_RADIUS_IN_SAFE_AREA = false;

    static {
        // Loads the native library that implements the native* methods, before any of them can be
        // called.
        System.loadLibrary("GreenPlanet");
    }

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MainActivity mInstance;
    private static final String TAG = "MainActivity";
    private static final boolean LoadingViewEnable = false;

    /**
     * These are defaults until onCreate loads the localised strings, and
     * setQuitConfirmDialogMessage can replace them later.
     */
    private String mQuitDialogMessage = "Are you sure you want to exit?";
    private String mQuitDialogYesButtonTitle = "Yes";
    private String mQuitDialogCancelButtonTitle = "No";

    /**
     * Shared by stringToBitmap and getGlyphOutline. Each call sets text size and bold again, so
     * settings from one call do not carry into the next.
     */
    private Paint mPaint = null;

    private FirebaseAnalytics mFirebaseAnalytics = null;

    private AdView mAdView = null;
    private InterstitialAd mInterstitialAd;

    private PopupWindow mAdsPopupWindow = null;
    private LinearLayout mAdsLayout = null;
    private LinearLayout mAdsMainLayout = null;

    /**
     * Popup width including padding, used to centre the banner popup horizontally.
     */
    private int mAdsBannerWidth = 0;

    private StoreManager mStoreManager;

    //-- loading
    PopupWindow mLoadingWindow = null;
    /**
     * Requested state of the loading popup. The caller's thread sets it, and the runnables
     * re-check it on the UI thread, so only the latest request takes effect.
     */
    boolean mLoadingWindowVisible = false;

    /**
     * Monitor for the consume handshake: the worker thread waits on it and onStoreConsume notifies
     * it.
     */
    private final Object mSync = new Object();
    /**
     * Latest safe-area insets in pixels. The insets listener writes them and banner placement
     * reads them; they stay zero until the first insets pass.
     */
    private Rect mSafeAreaInsets = new Rect(0, 0, 0, 0);

    /**
     * Callbacks into the native library; store and ad error codes are passed through unchanged
     * from their sources.
     */
    public native void nativeFetchProductsResponse(Product[] products, int error_code);
    public native void nativeRestorePurchasesResponse(String[] product_ids, int error_code);
    public native void nativePurchaseResponse(String product_id, int error_code);
    public native void nativeStoreServiceConnected();
    public native void nativeStoreServiceDisconnected();
    public native void nativeAdLoaded(int adType, int x, int y, int width, int height);
    public native void nativeAdError(int adType, int errorCode);
    public native void nativeAdOpened(int adType);
    public native void nativeAdClosed(int adType);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, since helpers and SDK callbacks reach the activity through
        // getInstance.
        mInstance = this;

        mQuitDialogMessage = getString(R.string.finish_message);
        mQuitDialogYesButtonTitle = getString(R.string.finish_ok);
        mQuitDialogCancelButtonTitle = getString(R.string.finish_cancel);

        // The completion callback is empty; ad requests are not held back until initialisation
        // finishes.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        setupStore();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setSafeAreaChangedHandler();
        setViewFullscreen();
    }

    private void setSafeAreaChangedHandler() {
        View decorView = getWindow().getDecorView();
        // Records the insets the banner must avoid. API 30+ asks for system bars and cutout
        // together. Older APIs take the system window insets and, on API 28+, widen each side to
        // the cutout's safe inset. Example: a 63 px status bar under a 90 px cutout gives top =
        // 90.
        decorView.setOnApplyWindowInsetsListener((v, windowInsets) -> {
            int left, top, right, bottom;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int types = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
                Insets insets = windowInsets.getInsets(types);
                left = insets.left;
                top = insets.top;
                right = insets.right;
                bottom = insets.bottom;
            } else {
                left = windowInsets.getSystemWindowInsetLeft();
                top = windowInsets.getSystemWindowInsetTop();
                right = windowInsets.getSystemWindowInsetRight();
                bottom = windowInsets.getSystemWindowInsetBottom();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if(displayCutout != null) {
                        left = Math.max(left, displayCutout.getSafeInsetLeft());
                        top = Math.max(top, displayCutout.getSafeInsetTop());
                        right = Math.max(right, displayCutout.getSafeInsetRight());
                        bottom = Math.max(bottom, displayCutout.getSafeInsetBottom());
                    }
                }
            }
            mSafeAreaInsets.set(left, top, right, bottom);
            // Returns the insets unconsumed, so the decor view's normal inset handling still runs.
            return windowInsets;
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are reapplied whenever focus returns, for example after the quit dialog
        // or an interstitial closes, because the system can bring the bars back in between.
        if (hasFocus) {
            setViewFullscreen();
        }
    }

    @Override
    protected void onPause() {
        // Ad and store work pauses before the activity's own pause; onResume resumes them in
        // reverse order, after super.
        if (mAdView != null) {
            mAdView.pause();
        }
        if (mStoreManager != null) {
            mStoreManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStoreManager != null) {
            mStoreManager.onResume();
        }
        if (mAdView != null) {
            mAdView.resume();
        }
        setViewFullscreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Popups still showing at destroy would be reported as leaked windows, so both are
        // dismissed.
        if (mAdsPopupWindow != null) {
            if(mAdsPopupWindow.isShowing()) {
                mAdsPopupWindow.dismiss();
            }
        }
        if(mLoadingWindow != null) {
            if(mLoadingWindow.isShowing()) {
                mLoadingWindow.dismiss();
            }
        }
    }

    public void adRequest(final int adType) {

        // Posted to the UI thread because ad views and popups may only be touched there. Other ad
        // types are ignored.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (adType) {
                case ADTypeHeader:
                    ADBannerLoadRequest();
                    break;
                case ADTypeInterstitial:
                    ADInterstitialLoadRequest();
                    break;
                }
            }
        });
    }

    /**
     * Shows or hides an ad on the UI thread. For the banner, a show request made before any AdView
     * exists starts a load instead, and the banner appears only on a later adVisible(ADTypeHeader,
     * true) call.
     */
    public void adVisible(final int adType, final boolean visible) {

        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (adType) {
                case ADTypeHeader:
                    if(visible && mAdView == null) {
                        ADBannerLoadRequest();
                    } else {
                        ADBannerSetVisible(visible);
                    }
                    break;
                case ADTypeInterstitial:
                    ADInterstitialSetVisible(visible);
                    break;
                }
            }
        });
    }

    /**
     * Creates and loads the banner AdView once; later calls return while mAdView exists. Loading
     * only reports the position to native code and does not show the popup.
     */
    private void ADBannerLoadRequest() {

        if (mAdView != null) {
            return;
        }

        //-- ad
        mAdView = new AdView(getInstance());
        mAdView.setAdUnitId(AD_BANNER_UNIT_ID);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                int width = AdSize.BANNER.getWidthInPixels(getInstance());
                int height = AdSize.BANNER.getHeightInPixels(getInstance());
                // Reports the banner without the 8 dp popup padding, centred horizontally, at the
                // safe-area top used when showing.
                int x = (getWindow().getDecorView().getWidth() - width) / 2;
                // Example: with a 1080 px decor width at density 3, the 320 dp banner is 960 px
                // wide, so x = (1080 - 960) / 2 = 60.
                int y = mSafeAreaInsets.top;
                nativeAdLoaded(ADTypeHeader, x, y, width, height);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                nativeAdError(ADTypeHeader, adError.getCode());
                // Retries only while no popup has been created, that is, before the banner was
                // first shown. The same AdView is reloaded after 60 s through a Handler on this
                // callback's thread.
                if (mAdsPopupWindow == null) {
                    // ロードに失敗した場合は
                    // 一定時間後にリトライする
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DebugToast("Retry load request banner ad");
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mAdView.loadAd(adRequest);
                        }
                    }, ADBannerRetryMilliseconds);
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Creates the popup on the first show request, then either shows it at the safe-area top or
     * dismisses it. A hide that arrives before the popup exists, or while it is not showing,
     * returns without touching it.
     */
    private void ADBannerSetVisible(boolean visible) {

        if (mAdView == null) {
            return;
        }

        if ((visible == false) && (mAdsPopupWindow == null)) {
            return;
        }

        if (mAdsPopupWindow == null) {
            //-- ads window
            mAdsPopupWindow = new PopupWindow(getInstance());

            // 幅
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int popupWindowWidth = AdSize.BANNER.getWidthInPixels(getInstance()) + padding;
            // 高さ
            int popupWindowHeight = AdSize.BANNER.getHeightInPixels(getInstance()) + padding;

            mAdsPopupWindow.setWidth(popupWindowWidth);
            mAdsPopupWindow.setHeight(popupWindowHeight);

            // Lets the popup extend past the screen edges instead of being clamped inside them.
            mAdsPopupWindow.setClippingEnabled(false);

            //-- 広告表示用レイアウト
            mAdsLayout = new LinearLayout(getInstance());

            //-- activity用のレイアウト
            mAdsMainLayout = new LinearLayout(getInstance());

            mAdsLayout.setPadding(0, 0, 0, 0);

            ViewGroup.MarginLayoutParams adsLayoutParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adsLayoutParams.setMargins(0, 0, 0, 0);

            mAdsLayout.setOrientation(LinearLayout.VERTICAL);
            mAdsLayout.addView(mAdView, adsLayoutParams);

            mAdsPopupWindow.setContentView(mAdsLayout);
            // Replaces the activity's content with an empty layout, which gives showAtLocation an
            // attached view to anchor to.
            setContentView(mAdsMainLayout, adsLayoutParams);

            mAdsBannerWidth = popupWindowWidth;

        } else {
            if (visible == false) {
                if (mAdsPopupWindow.isShowing() == false) {
                    return;
                }
            }
        }

        if (visible) {
            // 上寄せ（セーフエリアの上端に中央揃えで表示）
            // Centres the padded popup horizontally. Example: 1080 px decor width at density 3
            // gives a popup of 960 + 24 = 984 px, so x = (1080 - 984) / 2 = 48.
            int x = (int)((getWindow().getDecorView().getWidth() - mAdsBannerWidth) * 0.5f);
            int y = mSafeAreaInsets.top;
            // showAtLocation does nothing if the popup is already showing, so a repeated show does
            // not move it.
            mAdsPopupWindow.showAtLocation(mAdsMainLayout, Gravity.NO_GRAVITY, x, y);
        } else {
            mAdsPopupWindow.dismiss();
        }

        mAdsPopupWindow.update();
    }

    /**
     * Loads one interstitial when none is held. The callback keeps the ad for
     * ADInterstitialSetVisible and reports load, show, dismiss and errors to native code with
     * ADTypeInterstitial.
     */
    private void ADInterstitialLoadRequest() {
        if (mInterstitialAd == null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(getInstance(), AD_INTERSTITIAL_UNIT_ID, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Code to be executed when fullscreen content is dismissed.
                                    nativeAdClosed(ADTypeInterstitial);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Code to be executed when fullscreen content failed to show.
                                    DebugToast("The ad failed to show. message = " + adError.getMessage());
                                    // Cleared so the next adRequest loads a fresh ad.
                                    mInterstitialAd = null;
                                    nativeAdError(ADTypeInterstitial, adError.getCode());
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Code to be executed when fullscreen content is displayed.
                                    // A shown ad can't be shown again, so drop the reference.
                                    mInterstitialAd = null;
                                    nativeAdOpened(ADTypeInterstitial);
                                }
                            });
                            // Interstitials cover the whole screen, so no position or size is
                            // reported.
                            nativeAdLoaded(ADTypeInterstitial, 0, 0, 0, 0);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error.
                            mInterstitialAd = null;
                            nativeAdError(ADTypeInterstitial, loadAdError.getCode());
                        }
                    });
        }
    }

    /**
     * Shows the held interstitial whenever one has loaded; with none loaded the call does nothing.
     */
    private void ADInterstitialSetVisible(boolean visible) {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(getInstance());
        }
    }

    /**
     * Each array holds flat key/value pairs, with names at even indices and values at odd ones.
     * Example: int_events {"level", "3"} adds putInt("level", 3). An odd-length array throws
     * ArrayIndexOutOfBoundsException, an unparsable int or float throws NumberFormatException, and
     * a null array is skipped.
     */
    public void analyticsSendEvent(String event_name, String[] string_events, String[] int_events, String[] float_events) {

        Bundle param = new Bundle();

        if (string_events != null) {
            for (int i = 0; i < string_events.length; i += 2) {
                param.putString(string_events[i], string_events[i + 1]);
            }
        }
        if (int_events != null) {
            for (int i = 0; i < int_events.length; i += 2) {
                int value = Integer.parseInt(int_events[i + 1]);
                param.putInt(int_events[i], value);
            }
        }
        if (float_events != null) {
            for (int i = 0; i < float_events.length; i += 2) {
                float value = Float.parseFloat(float_events[i + 1]);
                param.putFloat(float_events[i], value);
            }
        }

        // Null only before onCreate assigns it; the event is then dropped.
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(event_name, param);
        }
    }

    public void scheduleLocalNotification(int category, int id, long date, long hour, String message) {
        LocalNotification.scheduleLocalNotification(category, id, date, hour, message);
    }

    public void cancelLocalNotifications(int[] ids) {
        LocalNotification.cancelAllLocalNotifications(ids);
    }

    /**
     * Decodes the encoded image in the first dataLength bytes and returns its pixels as packed
     * ARGB ints, row by row with a stride of width. size needs two slots and receives width and
     * height. If decodeStream returns null, getWidth throws NullPointerException, and the finally
     * block runs with bitmap null.
     */
    public int[] decodeImageFromMemory(byte[] data, int dataLength, int[] size) {

        Bitmap bitmap = null;
        ByteArrayInputStream bais = null;
        try {

            bais = new ByteArrayInputStream(data, 0, dataLength);
            bitmap = BitmapFactory.decodeStream(bais);

            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            size[0] = width;
            size[1] = height;

            return pixels;

        } finally {

            try {
                if (bitmap != null) {
                    // The pixels are already copied into the int array, so the bitmap's memory is
                    // released at once.
                    bitmap.recycle();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Measures a string and, when gly is big enough, renders it white on transparent into gly.
     * Returns the pixel count width * height, so a call with gly null can size the buffer for a
     * second call; caret receives width and height. An empty string returns 0 and leaves caret
     * untouched.
     */
    public int stringToBitmap(String str, float font_height, boolean isBold, int[] gly, int size, int[] caret) {

        int str_len = str.length();
        if (str_len <= 0) {
            return 0;
        }

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
        }
        mPaint.setTextSize(font_height);
        mPaint.setFakeBoldText(isBold);
        Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
        Rect bounds = new Rect();
        mPaint.getTextBounds(str, 0, str_len, bounds);

        final float advance = mPaint.measureText(str);

        // Width is the rounded-up advance. Height spans the font's top-to-bottom extent whatever
        // glyphs the string holds.
        int width = (int) Math.ceil(advance);
        int height = fontMetrics.bottom + Math.abs(fontMetrics.top);

        /* 2バイト境界 */ {
            // Example: an advance of 36.4 rounds up to 37, and this step makes it 38; an advance
            // of 37.2 gives 38 directly.
            if (width % 2 != 0) {
                width++;
            }
        }

        caret[0] = width;
        caret[1] = height;

        int result = width * height;
        if (gly != null) {
            // gly is filled only when it has room for every pixel; otherwise only the sizes are
            // reported.
            if (result > 0 && result <= size) {

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(0);
                // Shifting by -bounds.left keeps ink that starts left of the origin from being cut
                // off. Placing the baseline at the ascent lets the tallest glyphs start at row 0.
                canvas.drawText(str, -bounds.left, Math.abs(fontMetrics.ascent), mPaint);

                bitmap.getPixels(gly, 0, width, 0, 0, width, height);

                bitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Like stringToBitmap, but crops to the string's ink bounds and reports layout metrics.
     * metrics[0..3] are the bounds' left, top, width and height, with top negative above the
     * baseline. metrics[4] is the rounded-up advance of the first char, and metrics[5] is the line
     * height, ascent + descent + leading. metrics needs six slots. Returns the bounds' width *
     * height.
     */
    public int getGlyphOutline(String str, float font_height, int[] gly, int size, int[] metrics) {

        int str_len = str.length();
        if (str_len <= 0) {
            return 0;
        }

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setAntiAlias(true);
        }
        mPaint.setTextSize(font_height);
        // Clears any bold that stringToBitmap left on the shared Paint.
        mPaint.setFakeBoldText(false);

        Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();

        Rect bounds = new Rect();
        mPaint.getTextBounds(str, 0, str_len, bounds);

        float[] widths = new float[str_len];
        mPaint.getTextWidths(str, 0, str_len, widths);

        metrics[0] = bounds.left;
        metrics[1] = bounds.top;
        metrics[2] = bounds.width();
        metrics[3] = bounds.height();
        metrics[4] = (int) Math.ceil(widths[0]);
        metrics[5] = (Math.abs(fontMetrics.ascent) + Math.abs(fontMetrics.descent) + fontMetrics.leading);
        // Example: bounds left 1, top -28, right 21, bottom 6 give 20 x 34 = 680 pixels.
        final int result = (bounds.width() * bounds.height());
        if (gly != null) {
            if (result > 0 && result <= size) {

                Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(0);
                // Offsetting by -left and -top puts the bounds' top-left corner at pixel (0, 0).
                canvas.drawText(str, -bounds.left, -bounds.top, mPaint);

                bitmap.getPixels(gly, 0, bounds.width(), 0, 0, bounds.width(), bounds.height());

                bitmap.recycle();
            }
        }

        return result;
    }

    public void showQuitConfirmDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The themed wrapper gives the dialog the device-default look, whatever the
                // activity's theme.
                new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), android.R.style.Theme_DeviceDefault))
                        .setMessage(mQuitDialogMessage)
                        .setPositiveButton(mQuitDialogYesButtonTitle, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Sends the task to the background instead of finishing
                                        // the activity.
                                        getInstance().moveTaskToBack(true);
                                    }
                                })
                        .setNegativeButton(mQuitDialogCancelButtonTitle, new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
            }
        });
    }

    public static MainActivity getInstance() {
        return mInstance;
    }

    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    private String createApplicationFileDirectory(String path) {

        File file = new File(getFilesDir(), path);

        if (file.exists() || file.mkdirs()) {
            return file.getAbsolutePath();
        }

        return "";
    }

    /**
     * Moves the documents named in files from the app's files directory into destDirPath; if that
     * directory is missing, it returns false and does nothing. A source is copied unless the
     * destination already has it. Sources that were copied or already present are renamed to .bak,
     * but only if no error occurred. The first error deletes the partial output and stops the
     * loop. Returns true only when every copy and rename succeeded.
     */
    public boolean checkOldVersionDocuments(String[] files, String destDirPath) {

        boolean err = false;

        ArrayList<File> filesToRename = new ArrayList<File>();

        File destDir = new File(destDirPath);
        DebugTrace(TAG, ">>> source: [" + destDir.getAbsolutePath() + "] (" + destDir.exists() + ")");

        if (destDir.exists() == false) {
            // コピー先のフォルダがないので何もしない
            return false;
        }

        for (String fileName : files) {

            // コピー元チェック
            File oldFile = new File(getFilesDir(), fileName);
            String sourcePath = oldFile.getAbsolutePath();
            DebugTrace(TAG, ">>> source: [" + sourcePath + "] (" + (oldFile.exists()) + ")");
            if (oldFile.exists() == false) {
                // コピー元ファイルがないので次へ
                continue;
            }
            // コピー先ファイルチェック
            File outFile = new File(destDirPath, fileName);
            DebugTrace(TAG, ">>> destination: [" + outFile.getAbsolutePath() + "] (" + outFile.exists()+ ")");
            // An existing destination file is kept as it is, but the old file is still renamed to
            // .bak.
            if (outFile.exists()) {
                // コピー先にすでにファイルがあるため、リストに追加する
                filesToRename.add(oldFile);
                continue;
            }

            FileInputStream fis = null;
            FileOutputStream fos = null;

            // コピーを作成するのみ
            try {
                fis = new FileInputStream(oldFile);
                fos = new FileOutputStream(outFile);

                FileChannel inChannel = fis.getChannel();
                FileChannel outChannel = fos.getChannel();

                // 作成する
                try {
                    // transferTo may move fewer bytes than asked, so the loop keeps going from the
                    // returned count until the whole source is copied.
                    for (long pos = 0; pos < inChannel.size();) {
                        pos += inChannel.transferTo(pos, inChannel.size(), outChannel);
                    }

                } catch (IOException e) {

                    // 作成に失敗

                    e.printStackTrace();
                    err = true;
                }

                // コピーが完了していれば、リネーム対象に追加
                if (err == false) {
                    filesToRename.add(oldFile);
                }

            } catch (FileNotFoundException e) {

                err = true;

            } catch (IOException e) {

                e.printStackTrace();

                err = true;

            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    err = true;
                }
            }

            // エラーが発生したら、それ以降の処理を行わない
            if (err) {
                // A partial copy would pass as complete on the next attempt.
                outFile.delete();
                break;
            }
        }

        if (err == false) {
            // ここまで問題なければ、oldバージョンを.bakへリネームする
            for (File file : filesToRename) {
                String fileName = file.getName();
                String extension = ".bak";
                // 拡張子変更
                String newFileName = fileName.replaceFirst("\\..*", extension);
                String newFilePath = file.getParent() + File.separator + newFileName;
                File newFile = new File(newFilePath);
                boolean renamed = file.renameTo(newFile);
                // A failed rename makes the result false, but the remaining files are still
                // renamed.
                if (renamed == false) {
                    err = true;
                }
            }
        }

        return (err==false);
    }

    // region Display Settings

    private void setViewFullscreen() {
        // Hides the status and navigation bars in sticky immersive mode and lays content out
        // behind them; the insets listener supplies the area to avoid.
        View decorView = getWindow().getDecorView();
        int visibility =
                0
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(visibility);
    }

    // endregion

    // region Store

    private void setupStore() {
        mStoreManager = new StoreManager(this);
        // Each result callback closes the loading view and forwards the result to native code.
        mStoreManager.setListener(new StoreManager.Listener() {
            @Override
            public void onServiceConnected(final boolean canMakePayments) {
                DebugTrace("Store", "onServiceConnected: can make payments = " + canMakePayments);
                nativeStoreServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                DebugTrace("Store", "onServiceDisconnected");
                nativeStoreServiceDisconnected();
            }

            @Override
            public void onStoreFetchProductsRequest(int error_code) {
                DebugTrace(TAG, "onStoreProductRequest: code = " + error_code);
                closeLoadingView();

                int num = mStoreManager.getAvailableProducts().size();
                // Stays null when no products are available, so native code receives null rather
                // than an empty array.
                Product[] products = null;
                if (num > 0) {
                    products = mStoreManager.getAvailableProducts().toArray(new Product[num]);
                }
                nativeFetchProductsResponse(products, error_code);
            }

            @Override
            public void onStorePurchase(final String productIdentifier, final int code) {
                DebugTrace(TAG, "onStorePurchase: code = " + code);
                closeLoadingView();
                nativePurchaseResponse(productIdentifier, code);
            }

            @Override
            public void onStoreRestore(int error_code) {
                DebugTrace(TAG, "onStoreRestore: code = " + error_code);
                closeLoadingView();

                List<String> keys = new ArrayList<String>(mStoreManager.getProductsRestored().keySet());
                int num = keys.size();
                // Stays null when nothing was restored, in the same way as the fetch response.
                String[] product_ids = null;
                if (num > 0) {
                    product_ids = keys.toArray(new String[num]);
                }
                nativeRestorePurchasesResponse(product_ids, error_code);
            }

            @Override
            public void onStoreConsume(final String productIdentifier, final int code) {
                DebugTrace(TAG, "onStoreConsume: " + productIdentifier);
                closeLoadingView();

                // Wakes the consume worker waiting in consumePurchases so it moves on to the next
                // payment.
                synchronized (mSync) {
                    mSync.notifyAll();
                }
            }
        });
    }

    /**
     * The store requests do nothing until onCreate has built mStoreManager; their results arrive
     * through the listener callbacks.
     */
    public void fetchProductsRequest(String[] product_ids) {
        if (mStoreManager != null) {
            showLoadingView();
            mStoreManager.fetchProducts(product_ids);
        }
    }

    public void purchaseRequest(String product_id) {
        if (mStoreManager != null) {
            showLoadingView();
            // Only products returned by an earlier fetch can be bought; an unknown id starts no
            // purchase.
            for (Product product : mStoreManager.getAvailableProducts()) {
                if (product.getProductIdentifier().equals(product_id)) {
                    mStoreManager.purchase(getInstance(), product);
                    break;
                }
            }
        }
    }

    public void restorePurchasesRequest() {
        if (mStoreManager != null) {
            showLoadingView();
            mStoreManager.restore();
        }
    }

    public boolean canMakePayments() {
        boolean result = false;
        if (mStoreManager != null) {
            result = mStoreManager.canMakePayments();
        }
        return result;
    }

    /**
     * Collects the stored Payment for each requested id, then consumes them one at a time on a
     * background thread. A restored payment replaces a purchased one with the same id because it
     * is put later, and duplicate ids collapse into one entry. Nothing happens when no id matches.
     */
    public void consumePurchases(String[] product_ids) {

        if (mStoreManager == null) {
            return;
        }

        HashMap<String, Payment> payment_map = new HashMap<String, Payment>();
        for (final String product_id : product_ids) {
            for (Payment payment : mStoreManager.getProductsPurchased()) {
                if (payment.getProductIdentifier().equals(product_id)) {
                    payment_map.put(product_id, payment);
                }
            }
            for (Map.Entry<String, Payment> payment : mStoreManager.getProductsRestored().entrySet()) {
                if (payment.getKey().equals(product_id)) {
                    payment_map.put(product_id, payment.getValue());
                }
            }
        }
        int num = payment_map.size();
        if (num > 0) {
            showLoadingView();

            final Payment[] consume_payments = payment_map.values().toArray(new Payment[num]);
            // Consumes one payment at a time, waiting for onStoreConsume before the next
            final Runnable worker = new Runnable() {
                @Override
                public void run() {
                    DebugTrace(TAG, "*** enter consume worker thread");
                    for (Payment payment : consume_payments) {
                        // consume is called while holding mSync, so a notifyAll from another
                        // thread can only arrive after wait has released the monitor, and it is
                        // not missed.
                        synchronized (mSync) {
                            mStoreManager.consume(payment);

                            try {
                                mSync.wait();
                            } catch (InterruptedException e) {
                                // An interrupt only ends the current wait; the loop goes on with
                                // the next payment.
                                e.printStackTrace();
                            }
                        }
                    }
                    DebugTrace(TAG, "*** leave consume worker thread");
                }
            };

            new Thread(worker).start();
        }
    }

    // endregion

    public void openURL(String url) {
        // startActivity throws ActivityNotFoundException when no app handles the URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Logs at verbose level only in debug builds.
     */
    private void DebugTrace(String tag, String message) {
        if(BuildConfig.DEBUG) {
            Log.v(tag, message);
        }
    }

    private void DebugToast(String message) {
        if(BuildConfig.DEBUG) {
            Toast.makeText(getInstance(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing unless LoadingViewEnable is true. The flag is set before posting, so
     * LoadingShowRunnable sees the request when it runs; a second call while a show is already
     * requested posts nothing.
     */
    private void showLoadingView() {
        if(!LoadingViewEnable) {
            return;
        }
        if(mLoadingWindowVisible == false) {
            mLoadingWindowVisible = true;
            runOnUiThread(new LoadingShowRunnable(this));
        }
    }

    private void closeLoadingView() {
        if(!LoadingViewEnable) {
            return;
        }
        // Posts the dismiss, then clears the flag; LoadingDismissRunnable acts only if the flag is
        // still false when it runs.
        if(mLoadingWindowVisible) {
            runOnUiThread(new LoadingDismissRunnable(this));
            mLoadingWindowVisible = false;
        }
    }

    /**
     * The argument order is message, then the cancel title, then the yes title.
     */
    public void setQuitConfirmDialogMessage(String message, String cancel, String yes) {
        mQuitDialogMessage = message;
        mQuitDialogCancelButtonTitle = cancel;
        mQuitDialogYesButtonTitle = yes;
    }

}
