/*
 * Drives MainActivity's ad and analytics entry points under Robolectric and checks what they
 * report to the engine, read back through AppHost.engineCalls, along with where the banner popup
 * is placed. Each test launches a fresh activity, calls an entry point, then idles the main looper
 * so the ad callbacks posted there run before the assertions. Launch itself logs one engine call,
 * so the ad calls start at index 1.
 */
package jp.dorrovel.planetofgreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = (MainActivity) AppHost.launch().get();
    }

    /**
     * Runs every task queued on the main looper; AdView.loadAd and InterstitialAd.load post their
     * callbacks there, so without this the loads would not be reported yet.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the same dp-to-pixel conversion as AdSize, so the expected sizes match exactly; under
     * xhdpi (density 2), dp(320) is 640 and dp(50) is 100.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    @Config(qualifiers = "w400dp-xhdpi")
    public void bannerLoadsCentredShowsBelowSafeAreaAndHides() {
        activity.adRequest(0);
        idle();
        View decorView = activity.getWindow().getDecorView();
        // Centres the 320 dp banner in the decor width; if that width is 800 pixels, x = (800 -
        // 640) / 2 = 80.
        int x = (decorView.getWidth() - dp(320)) / 2;
        assertEquals("nativeAdLoaded(0, " + x + ", 0, " + dp(320) + ", " + dp(50) + ")", AppHost.engineCalls().get(1));

        // A 24-pixel status bar at the top, which the shown banner is expected to sit below.
        decorView.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build());
        activity.adVisible(0, true);
        idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
        assertEquals(24, params.y);
        // Computed as if 8 dp wider than the banner: with an 800-pixel width that gives (800 -
        // 656) / 2 = 72, against 80 at load.
        assertEquals((decorView.getWidth() - dp(328)) / 2, params.x);

        activity.adVisible(0, false);
        idle();
        assertFalse(popup.isShowing());
    }

    @Test
    public void bannerShownBeforeLoadOnlyLoads() {
        // Showing before any request is expected to start a load and report it, but to create no
        // popup.
        activity.adVisible(0, true);
        idle();
        assertTrue(AppHost.engineCalls().get(1).startsWith("nativeAdLoaded(0, "));
        assertNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void interstitialLoadsOpensAndCloses() {
        // An interstitial shown before any request reports nothing, so only the launch call is
        // logged.
        activity.adVisible(1, true);
        idle();
        assertEquals(1, AppHost.engineCalls().size());

        activity.adRequest(1);
        idle();
        activity.adVisible(1, true);
        idle();
        // InterstitialAd.show reports shown and then dismissed in the same call, so opened and
        // closed follow the load directly; an interstitial reports a zero frame.
        assertEquals(List.of("nativeAdLoaded(1, 0, 0, 0, 0)", "nativeAdOpened(1)", "nativeAdClosed(1)"),
                AppHost.engineCalls().subList(1, 4));
    }

    @Test
    public void interstitialThatFailsToShowReportsErrorAndLoadsAgain() {
        activity.adRequest(1);
        idle();
        // A finishing activity makes InterstitialAd.show fail with code 1, so the expected error
        // is slot 1, code 1, and a new request after it still loads.
        activity.finish();
        activity.adVisible(1, true);
        activity.adRequest(1);
        idle();
        assertEquals(List.of("nativeAdLoaded(1, 0, 0, 0, 0)", "nativeAdError(1, 1)", "nativeAdLoaded(1, 0, 0, 0, 0)"),
                AppHost.engineCalls().subList(1, 4));
    }

    @Test
    public void analyticsLogsTypedParametersAndSkipsNullArrays() {
        // Values arrive as strings; "120" is expected to be logged as an Integer, "1.5" as a Float
        // and "forest" as a String.
        activity.analyticsSendEvent("stage_clear", new String[]{"stage", "forest"}, new String[]{"score", "120"}, new String[]{"time", "1.5"});
        // Null parameter arrays add nothing, so the log line is exactly "logEvent: title".
        activity.analyticsSendEvent("title", null, null, null);

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FA");
        String event = events.get(0).msg;
        assertTrue(event, event.startsWith("logEvent: stage_clear"));
        assertTrue(event, event.contains("stage=forest (String)"));
        assertTrue(event, event.contains("score=120 (Integer)"));
        assertTrue(event, event.contains("time=1.5 (Float)"));
        assertEquals("logEvent: title", events.get(1).msg);
    }
}
