// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8, not served here):
// the members the project calls. The store behind it is plain in-memory state: products come from a catalogue
// the host or a test fills (addProduct); a launched purchase answers USER_CANCELED (unpaid) unless a test's own
// call (payNextPurchase) makes the next one paid, with the signature the test gives; paid purchases stay owned
// until consumed. Connection and purchase results arrive on the main looper; queries and consumes answer at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    // ---- the store (shared by every client, as the Play Store app is) ----
    private static final Map<String, ProductDetails> CATALOGUE = new ConcurrentHashMap<>();
    /** Owned, unconsumed purchases: purchase token → purchase. */
    private static final Map<String, Purchase> OWNED = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    private static volatile String nextSignature;

    /** Host / test: puts a one-time product in the store's catalogue. */
    public static void addProduct(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        CATALOGUE.put(productId, new ProductDetails(productId, title, ProductType.INAPP,
                new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode)));
    }

    /** Test: the next launched purchase is paid, its receipt carrying this signature. */
    public static void payNextPurchase(String signature) {
        nextSignature = signature;
    }

    /** Host / test: empties the catalogue and the owned purchases. */
    public static void clearStore() {
        CATALOGUE.clear();
        OWNED.clear();
        nextSignature = null;
    }

    // ---- the client ----
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
    }

    private BillingResult state() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = CATALOGUE.get(product.getProductId());
                if (details != null && details.getProductType().equals(product.getProductType())) found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(state(), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        if (connected && ProductType.INAPP.equals(params.getProductType())) {
            synchronized (OWNED) {
                owned.addAll(OWNED.values());
            }
        }
        responseListener.onQueryPurchasesResponse(state(), owned);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        int code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                : OWNED.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code), token);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        List<BillingFlowParams.ProductDetailsParams> list = params.getProductDetailsParamsList();
        if (list.size() != 1) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        ProductDetails details = list.get(0).getProductDetails();
        if (CATALOGUE.get(details.getProductId()) == null) return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);

        int code;
        List<Purchase> purchases = null;
        String signature = nextSignature;
        if (isOwned(details.getProductId())) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (signature == null) {
            code = BillingResponseCode.USER_CANCELED;
        } else {
            nextSignature = null;
            Purchase purchase;
            try {
                purchase = new Purchase(receipt(activity, details, params.getObfuscatedAccountId()), signature);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            OWNED.put(purchase.getPurchaseToken(), purchase);
            purchases = Collections.singletonList(purchase);
            code = BillingResponseCode.OK;
        }
        BillingResult result = new BillingResult(code);
        List<Purchase> answer = purchases;
        main.post(() -> listener.onPurchasesUpdated(result, answer));
        return new BillingResult(BillingResponseCode.OK);
    }

    private static boolean isOwned(String productId) {
        synchronized (OWNED) {
            for (Purchase purchase : OWNED.values()) {
                if (productId.equals(purchase.getProductId())) return true;
            }
        }
        return false;
    }

    private static String receipt(Activity activity, ProductDetails details, String obfuscatedAccountId) {
        try {
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + (now % 10000) + "-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("packageName", activity.getPackageName())
                    .put("productId", details.getProductId())
                    .put("purchaseTime", now)
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString().replace("-", ""))
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
