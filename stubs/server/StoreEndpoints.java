// Stands in for the platform API's store endpoints of mp-pub.publisher.example (not rebuilt): the developer
// payload of a purchase (ApiRequest.StoreCall), the grant of a consumed purchase (ApiRequest.StorePay /
// StorePayRequest → order id), the account's restore list (ApiRequest.RestoreRequest) and the refund search
// CabalActivity reads (/live/refund/search). Payloads, orders and refunds are kept in memory per account.
// The grant checks what the server can check: the account's token, a payload it issued to this account for
// this product and store, and one grant a purchase; the store receipt itself is checked by the client.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static server.StandInServer.map;

public final class StoreEndpoints {
    /** Store codes the client sends. */
    public static final Set<String> STORES = Set.of("gps", "google", "one");
    /** Issued developer payloads: payload → {egId, productId, store}. */
    public static final Map<String, Map<String, String>> PAYLOADS = new ConcurrentHashMap<>();
    /** Granted orders of each account: EG id → [{order_id, product_id}]. */
    public static final Map<String, List<Map<String, Object>>> ORDERS = new ConcurrentHashMap<>();
    /** Order id of each granted purchase (store + purchase token or order id), so a purchase is granted once. */
    public static final Map<String, String> GRANTED = new ConcurrentHashMap<>();
    /** Refunded product ids of each account (filled by a host or test, or by refund()). */
    public static final Map<String, List<String>> REFUNDS = new ConcurrentHashMap<>();

    private static final AtomicLong NEXT_ORDER = new AtomicLong(1);

    private StoreEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(PlatformEndpoints.HOST, "/store/payload", StoreEndpoints::payload);
        server.register(PlatformEndpoints.HOST, "/store/pay", StoreEndpoints::pay);
        server.register(PlatformEndpoints.HOST, "/store/restore", StoreEndpoints::restore);
        server.register(PlatformEndpoints.HOST, "/live/refund/search", StoreEndpoints::refundSearch);
    }

    /** Marks a granted order of the account refunded: its product shows in the refund search. */
    public static boolean refund(String egId, String orderId) {
        for (Map<String, Object> order : ORDERS.getOrDefault(egId, List.of())) {
            if (orderId.equals(order.get("order_id"))) {
                REFUNDS.computeIfAbsent(egId, k -> Collections.synchronizedList(new ArrayList<>()))
                        .add((String) order.get("product_id"));
                return true;
            }
        }
        return false;
    }

    /** The account of the request's eg_token, or null after answering the error. */
    private static String account(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        if (token == null) return null;
        String egId = StandInServer.TOKENS.get(token);
        if (egId == null) ex.error(401, "TOKEN_EMPTY", "Unknown or expired token.");
        return egId;
    }

    private static String store(StandInServer.Exchange ex) throws IOException {
        String store = ex.require("store");
        if (store == null) return null;
        if (!STORES.contains(store)) {
            ex.error(400, "STORE_ERROR", "Unknown store: " + store);
            return null;
        }
        return store;
    }

    private static void payload(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        String store = store(ex);
        if (store == null) return;
        String productId = ex.require("product_id");
        if (productId == null) return;
        String payload = UUID.randomUUID().toString().replace("-", "");
        PAYLOADS.put(payload, Map.of("egId", egId, "productId", productId, "store", store));
        ex.json(map("developer_payload", payload));
    }

    private static void pay(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        String store = store(ex);
        if (store == null) return;
        String productId = ex.require("product_id");
        if (productId == null) return;
        String text = ex.require("purchase");
        if (text == null) return;
        // The client URL-encodes the purchase JSON itself before the form encoding.
        if (!text.trim().startsWith("{")) text = URLDecoder.decode(text, StandardCharsets.UTF_8);

        JSONObject purchase;
        try {
            purchase = new JSONObject(text);
        } catch (JSONException e) {
            ex.error(400, "API_BAD_REQUEST", "Purchase is not JSON.");
            return;
        }
        if (!productId.equals(purchase.optString("productId"))) {
            ex.error(400, "STORE_ERROR", "Purchase is for another product.");
            return;
        }
        Map<String, String> issued = PAYLOADS.get(purchase.optString("developerPayload"));
        if (issued == null || !egId.equals(issued.get("egId")) || !productId.equals(issued.get("productId"))
                || !sameStore(store, issued.get("store"))) {
            ex.error(403, "STORE_ERROR", "Developer payload was not issued for this purchase.");
            return;
        }
        String receipt = purchase.optString("purchaseToken", purchase.optString("purchaseId", purchase.optString("orderId")));
        if (receipt.isEmpty()) {
            ex.error(400, "STORE_ERROR", "Purchase has no token.");
            return;
        }

        String key = store + ":" + receipt;
        String orderId = GRANTED.get(key);
        if (orderId == null) {
            synchronized (GRANTED) {
                orderId = GRANTED.get(key);
                if (orderId == null) {
                    orderId = "EG" + String.format("%010d", NEXT_ORDER.getAndIncrement());
                    ORDERS.computeIfAbsent(egId, k -> Collections.synchronizedList(new ArrayList<>()))
                            .add(map("order_id", orderId, "product_id", productId));
                    GRANTED.put(key, orderId);
                }
            }
        }
        ex.json(map("order_id", orderId));
    }

    private static boolean sameStore(String a, String b) {
        return a.equals(b) || (!"one".equals(a) && !"one".equals(b));
    }

    private static void restore(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        List<Map<String, Object>> orders = ORDERS.getOrDefault(egId, List.of());
        synchronized (orders) {
            ex.json(new ArrayList<>(orders));
        }
    }

    private static void refundSearch(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        List<String> refunds = REFUNDS.getOrDefault(egId, List.of());
        synchronized (refunds) {
            ex.json(new ArrayList<>(refunds));
        }
    }
}
