// Stand-in for ONE store's PurchaseClient (IAP SDK v21, not served here): the members the project calls.
// The store behind it is plain in-memory state: products come from a catalogue the host or a test fills
// (addProduct); the store needs a ONE store sign-in (GaaSignInClient) or it answers NEED_LOGIN; a launched
// purchase answers USER_CANCELED (unpaid) unless a test's own call (payNextPurchase) makes the next one paid,
// with the signature the test gives; paid purchases stay owned until consumed. Connection and purchase results
// arrive on the main looper; queries and consumes answer at once.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gaa.sdk.auth.GaaSignInClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PurchaseClient {
    static final int RESULT_OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int DEVELOPER_ERROR = 5;
    static final int ITEM_ALREADY_OWNED = 7;
    static final int ITEM_NOT_OWNED = 8;
    static final int NEED_LOGIN = 10;
    static final int ERROR_SERVICE_DISCONNECTED = 1007;

    // ---- the store (shared by every client, as the ONE store app is) ----
    private static final Map<String, ProductDetail> CATALOGUE = new ConcurrentHashMap<>();
    /** Owned, unconsumed purchases: purchase token → purchase. */
    private static final Map<String, PurchaseData> OWNED = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile String nextSignature;

    /** Host / test: puts an in-app product in the store's catalogue. */
    public static void addProduct(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        CATALOGUE.put(productId, new ProductDetail(productId, title, "inapp", priceAmountMicros, priceCurrencyCode));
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

    private PurchaseClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private String base64PublicKey;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setBase64PublicKey(String base64PublicKey) {
            this.base64PublicKey = base64PublicKey;
            return this;
        }

        public PurchaseClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new PurchaseClient(context, listener);
        }
    }

    public void startConnection(PurchaseClientStateListener stateListener) {
        boolean signedIn = GaaSignInClient.isSignedIn();
        connected = signedIn;
        main.post(() -> stateListener.onSetupFinished(new IapResult(signedIn ? RESULT_OK : NEED_LOGIN, signedIn ? "" : "Need login to ONE store")));
    }

    public void endConnection() {
        connected = false;
    }

    private IapResult state() {
        return connected ? new IapResult(RESULT_OK, "") : new IapResult(ERROR_SERVICE_DISCONNECTED, "Service disconnected");
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener responseListener) {
        List<ProductDetail> found = new ArrayList<>();
        if (connected) {
            for (String productId : params.getProductIdList()) {
                ProductDetail detail = CATALOGUE.get(productId);
                if (detail != null && detail.getType().equals(params.getProductType())) found.add(detail);
            }
        }
        responseListener.onProductDetailsResponse(state(), found);
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener responseListener) {
        List<PurchaseData> owned = new ArrayList<>();
        if (connected && "inapp".equals(productType)) {
            synchronized (OWNED) {
                owned.addAll(OWNED.values());
            }
        }
        responseListener.onPurchasesResponse(state(), owned);
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener responseListener) {
        PurchaseData data = params.getPurchaseData();
        int code = !connected ? ERROR_SERVICE_DISCONNECTED
                : OWNED.remove(data.getPurchaseToken()) != null ? RESULT_OK : ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new IapResult(code, ""), data);
    }

    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        if (!connected) return state();
        ProductDetail detail = CATALOGUE.get(params.getProductId());
        if (detail == null) return new IapResult(ITEM_UNAVAILABLE, "Item unavailable");

        int code;
        List<PurchaseData> purchases = null;
        String signature = nextSignature;
        if (isOwned(detail.getProductId())) {
            code = ITEM_ALREADY_OWNED;
        } else if (signature == null) {
            code = USER_CANCELED;
        } else {
            nextSignature = null;
            PurchaseData purchase = new PurchaseData(receipt(activity, detail, params.getDeveloperPayload()), signature);
            OWNED.put(purchase.getPurchaseToken(), purchase);
            purchases = Collections.singletonList(purchase);
            code = RESULT_OK;
        }
        IapResult result = new IapResult(code, "");
        List<PurchaseData> answer = purchases;
        main.post(() -> listener.onPurchasesUpdated(result, answer));
        return new IapResult(RESULT_OK, "");
    }

    private static boolean isOwned(String productId) {
        synchronized (OWNED) {
            for (PurchaseData purchase : OWNED.values()) {
                if (productId.equals(purchase.getProductId())) return true;
            }
        }
        return false;
    }

    private static String receipt(Activity activity, ProductDetail detail, String developerPayload) {
        try {
            String token = UUID.randomUUID().toString().replace("-", "");
            JSONObject json = new JSONObject()
                    .put("orderId", "ONESTORE" + System.currentTimeMillis())
                    .put("packageName", activity.getPackageName())
                    .put("productId", detail.getProductId())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseId", token.substring(0, 16))
                    .put("purchaseToken", token)
                    .put("purchaseState", 0)
                    .put("quantity", 1)
                    .put("acknowledgeState", 0);
            if (developerPayload != null) json.put("developerPayload", developerPayload);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
