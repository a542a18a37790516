/*
 * Checks what launch sets up: the quit dialog's default strings taken from resources, the store
 * connection as the only engine call at launch, full-screen flags restored when focus returns, and
 * the banner popup dismissed when the activity is destroyed.
 */
package jp.dorrovel.planetofgreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsResourceQuitStringsAndConnectsStore() throws Exception {
        MainActivity activity = (MainActivity) AppHost.launch().get();

        // No setQuitConfirmDialogMessage call here, so the resource strings are expected.
        activity.showQuitConfirmDialog();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Exactly one engine call at launch, which is why the other tests read ad and store calls
        // from index 1.
        assertEquals(List.of("nativeStoreServiceConnected()"), AppHost.engineCalls());
    }

    @Test
    public void focusRestoresFullScreenAndDestroyDismissesBanner() throws Exception {
        ActivityController<?> app = AppHost.launch();
        MainActivity activity = (MainActivity) app.get();
        View decorView = activity.getWindow().getDecorView();

        // Clears all system UI flags so that only the focus change can set them again.
        decorView.setSystemUiVisibility(0);
        app.windowFocusChanged(true);
        int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masks to the three flags so other flags may also be set.
        assertEquals(fullScreen, decorView.getSystemUiVisibility() & fullScreen);

        activity.adRequest(0);
        shadowOf(Looper.getMainLooper()).idle();
        activity.adVisible(0, true);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow banner = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());

        // The activity goes through pause and stop before destroy; the banner must be dismissed by
        // then.
        app.pause().stop().destroy();
        assertFalse(banner.isShowing());
    }
}
