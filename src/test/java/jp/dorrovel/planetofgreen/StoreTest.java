/*
 * Tests MainActivity's in-app purchase bridge over StoreManager: the store connection follows
 * pause and resume, and product fetch, purchase, restore and consume each report back to the
 * engine. callsAfterStart idles the main looper so posted responses are logged, then drops the
 * launch call.
 */
package jp.dorrovel.planetofgreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import host.AppHost;
import jp.aaac.os.iab.Payment;
import jp.aaac.os.iab.StoreManager;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private ActivityController<?> app;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        app = AppHost.launch();
        activity = (MainActivity) app.get();
    }

    private List<String> callsAfterStart() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = AppHost.engineCalls();
        // A view of the list from index 1, skipping launch's nativeStoreServiceConnected.
        return calls.subList(1, calls.size());
    }

    @Test
    public void storeFollowsPauseAndResume() {
        assertTrue(activity.canMakePayments());
        app.pause();
        assertFalse(activity.canMakePayments());
        app.resume();
        assertTrue(activity.canMakePayments());
        // Pause is expected to disconnect and resume to reconnect, in that order.
        assertEquals(List.of("nativeStoreServiceDisconnected()", "nativeStoreServiceConnected()"), callsAfterStart());
    }

    @Test
    public void fetchedProductsAreReported() {
        activity.fetchProductsRequest(new String[]{"seed_pack", "star_pack"});
        assertEquals(List.of("nativeFetchProductsResponse([seed_pack, star_pack], 0)"), callsAfterStart());
    }

    @Test
    public void purchaseOfFetchedProductAnswersUnpaidAndUnknownStartsNone() {
        activity.fetchProductsRequest(new String[]{"seed_pack"});
        shadowOf(Looper.getMainLooper()).idle();
        activity.purchaseRequest("seed_pack");
        // A product that was never fetched starts no purchase, so only the fetch and seed_pack
        // responses are logged.
        activity.purchaseRequest("not_fetched");
        List<String> calls = callsAfterStart();
        assertEquals(2, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("nativePurchaseResponse(seed_pack, "));
        // The code ends other than 0, unlike the fetch response.
        assertFalse(calls.get(1).endsWith(", 0)"));
    }

    @Test
    public void restoreFindsNothing() {
        activity.restorePurchasesRequest();
        assertEquals(List.of("nativeRestorePurchasesResponse(null, 0)"), callsAfterStart());
    }

    @Test
    public void consumeUsesPaymentsOneAtATimeAndEndsWorker() throws Exception {
        // Reads the private field by reflection so payments can be placed in it directly.
        StoreManager store = ReflectionHelpers.getField(activity, "mStoreManager");
        activity.consumePurchases(new String[]{"seed_pack"});
        // With nothing purchased, no worker thread is left running.
        assertFalse(consumeWorkerRunning());

        store.getProductsPurchased().add(new Payment("seed_pack"));
        store.getProductsRestored().put("star_pack", new Payment("star_pack"));
        // moon_pack has no payment and must not block the others.
        activity.consumePurchases(new String[]{"seed_pack", "star_pack", "moon_pack"});
        // Polls up to 500 times at 10 ms (about 5 s), idling the main looper each round, until the
        // worker ends and the restored map is empty.
        for (int wait = 0; wait < 500 && (consumeWorkerRunning() || !store.getProductsRestored().isEmpty()); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(store.getProductsPurchased().isEmpty());
        assertTrue(store.getProductsRestored().isEmpty());
        assertFalse(consumeWorkerRunning());
    }

    /**
     * Counts any thread with a frame in a nested or anonymous class of MainActivity, i.e. a name
     * with "$", as the worker.
     */
    private static boolean consumeWorkerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }
}
