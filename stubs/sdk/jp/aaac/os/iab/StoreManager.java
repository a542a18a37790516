// Stand-in for the in-app billing library jp.aaac.os.iab (not served): a store that connects on
// onResume and disconnects on onPause, offers each product asked for, answers every purchase
// unpaid and restores nothing. Each answer is posted to the main looper, as a billing service
// answers.
package jp.aaac.os.iab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreManager {

    private static final int RESULT_OK = 0;
    // Every purchase ends so: the stand-in takes no payment.
    private static final int RESULT_NOT_PAID = 1;

    public interface Listener {
        void onServiceConnected(boolean canMakePayments);

        void onServiceDisconnected();

        void onStoreFetchProductsRequest(int error_code);

        void onStorePurchase(String productIdentifier, int code);

        void onStoreRestore(int error_code);

        void onStoreConsume(String productIdentifier, int code);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Product> availableProducts = new ArrayList<Product>();
    private final List<Payment> productsPurchased = new ArrayList<Payment>();
    private final Map<String, Payment> productsRestored = new HashMap<String, Payment>();
    private volatile boolean connected = false;
    private Listener listener;

    public StoreManager(Activity activity) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onResume() {
        connected = true;
        mainHandler.post(() -> listener.onServiceConnected(canMakePayments()));
    }

    public void onPause() {
        connected = false;
        mainHandler.post(() -> listener.onServiceDisconnected());
    }

    public boolean canMakePayments() {
        return connected;
    }

    public void fetchProducts(String[] productIdentifiers) {
        mainHandler.post(() -> {
            availableProducts.clear();
            for (String productIdentifier : productIdentifiers) {
                availableProducts.add(new Product(productIdentifier));
            }
            listener.onStoreFetchProductsRequest(RESULT_OK);
        });
    }

    public List<Product> getAvailableProducts() {
        return availableProducts;
    }

    public void purchase(Activity activity, Product product) {
        mainHandler.post(() -> listener.onStorePurchase(product.getProductIdentifier(), RESULT_NOT_PAID));
    }

    public void restore() {
        mainHandler.post(() -> listener.onStoreRestore(RESULT_OK));
    }

    public List<Payment> getProductsPurchased() {
        return productsPurchased;
    }

    public Map<String, Payment> getProductsRestored() {
        return productsRestored;
    }

    public void consume(Payment payment) {
        mainHandler.post(() -> {
            productsPurchased.remove(payment);
            productsRestored.values().remove(payment);
            listener.onStoreConsume(payment.getProductIdentifier(), RESULT_OK);
        });
    }
}
