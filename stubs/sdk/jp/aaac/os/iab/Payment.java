// Stand-in for the in-app billing library jp.aaac.os.iab (not served): a product paid for. The
// stand-in's store makes none.
package jp.aaac.os.iab;

public class Payment {

    private final String productIdentifier;

    public Payment(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
