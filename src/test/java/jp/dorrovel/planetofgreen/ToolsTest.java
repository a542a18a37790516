/*
 * Exercises MainActivity's helpers for the native engine: PNG decoding to ARGB ints, text and
 * glyph rendering into caller-sized int buffers, the quit dialog, moving old save files, directory
 * creation and opening URLs. The text method works in two calls: one with no buffer or one too
 * small returns the pixel count needed and fills the size array, and a second call with enough
 * room draws.
 */
package jp.dorrovel.planetofgreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        activity = (MainActivity) AppHost.launch().get();
    }

    /**
     * New int arrays are all zero, so any non-zero alpha means something was drawn.
     */
    private static boolean hasInk(int[] pixels) {
        for (int pixel : pixels) {
            if (Color.alpha(pixel) > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void decodesPngToArgbPixels() {
        Bitmap image = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        image.setPixel(0, 0, Color.RED);
        image.setPixel(1, 0, Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the decoded colours must equal the ones set.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        int[] size = new int[2];
        // Pixels come back row by row; the size array receives width then height.
        int[] pixels = activity.decodeImageFromMemory(png.toByteArray(), png.size(), size);
        assertArrayEquals(new int[]{2, 1}, size);
        assertArrayEquals(new int[]{Color.RED, Color.BLUE}, pixels);
    }

    @Test
    public void rendersTextIntoLargeEnoughBufferOnly() {
        int[] caret = new int[2];
        // A null buffer of length 0 only measures: caret receives width and height, and the return
        // value is their product.
        int count = activity.stringToBitmap("Green", 24, true, null, 0, caret);
        assertEquals(caret[0] * caret[1], count);
        // The width is expected to be even, and the height at least the 24-pixel size.
        assertEquals(0, caret[0] % 2);
        assertTrue(caret[1] >= 24);

        int[] small = new int[count - 1];
        // One pixel too small still returns the full count but draws nothing.
        assertEquals(count, activity.stringToBitmap("Green", 24, true, small, small.length, caret));
        assertFalse(hasInk(small));
        int[] buffer = new int[count];
        activity.stringToBitmap("Green", 24, true, buffer, count, caret);
        assertTrue(hasInk(buffer));

        // An empty string returns 0.
        assertEquals(0, activity.stringToBitmap("", 24, false, buffer, count, caret));
    }

    @Test
    public void rendersGlyphWithMetrics() {
        int[] metrics = new int[6];
        int[] glyph = new int[4096];
        int count = activity.getGlyphOutline("G", 32, glyph, glyph.length, metrics);
        // Metrics 2 and 3 multiply to the pixel count; 4 and 5 are at least as large, and 1 is
        // negative.
        assertEquals(metrics[2] * metrics[3], count);
        assertTrue(metrics[1] < 0 && metrics[2] > 0 && metrics[4] >= metrics[2] && metrics[5] >= metrics[3]);
        assertTrue(hasInk(glyph));

        // Whitespace only draws nothing and returns 0.
        assertEquals(0, activity.getGlyphOutline("  ", 32, glyph, glyph.length, metrics));
    }

    @Test
    public void quitDialogShowsGivenStringsAndYesMovesTaskToBack() {
        // The arguments are message, negative label, positive label, as the buttons show.
        activity.setQuitConfirmDialogMessage("Leave the planet?", "Stay", "Leave");
        activity.showQuitConfirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the planet?", shadowOf(dialog).getMessage());
        assertEquals("Stay", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // The negative button dismisses the dialog without moving the task back.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.showQuitConfirmDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The positive button moves the task to the back rather than finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void oldDocumentsAreCopiedAndRenamedToBak() throws Exception {
        File destination = new File(activity.getCacheDir(), "documents");
        // A destination that does not exist makes the call return false.
        assertFalse(activity.checkOldVersionDocuments(new String[]{"save.dat"}, destination.getPath()));

        assertTrue(destination.mkdirs());
        Files.write(new File(activity.getFilesDir(), "save.dat").toPath(), "planet".getBytes());
        Files.write(new File(activity.getFilesDir(), "option.dat").toPath(), "old".getBytes());
        // An existing destination file is kept: option.dat stays "new", though its source is still
        // renamed to .bak.
        Files.write(new File(destination, "option.dat").toPath(), "new".getBytes());

        // none.dat is missing and is skipped without making the call fail.
        assertTrue(activity.checkOldVersionDocuments(new String[]{"save.dat", "option.dat", "none.dat"}, destination.getPath()));
        assertEquals("planet", new String(Files.readAllBytes(new File(destination, "save.dat").toPath())));
        assertEquals("new", new String(Files.readAllBytes(new File(destination, "option.dat").toPath())));
        assertTrue(new File(activity.getFilesDir(), "save.bak").exists());
        assertTrue(new File(activity.getFilesDir(), "option.bak").exists());
        assertFalse(new File(activity.getFilesDir(), "save.dat").exists());
    }

    @Test
    public void createsApplicationFileDirectoryAsJniCallsIt() {
        // A private method called by reflection with a relative path; it must return the absolute
        // path under the files directory and create the parent directories too.
        String path = ReflectionHelpers.callInstanceMethod(activity, "createApplicationFileDirectory",
                ReflectionHelpers.ClassParameter.from(String.class, "stages/forest"));
        assertEquals(new File(activity.getFilesDir(), "stages/forest").getAbsolutePath(), path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void openUrlStartsViewIntent() {
        // Expected to start an ACTION_VIEW intent with the URL as its data.
        activity.openURL("https://example.com/news");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());
    }
}
