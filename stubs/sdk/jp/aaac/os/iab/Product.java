// Stand-in for the in-app billing library jp.aaac.os.iab (not served): a product on sale.
package jp.aaac.os.iab;

public class Product {

    private final String productIdentifier;

    public Product(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }
}
