package app.purchase.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import app.async.ApiRequest;
import app.session.SessionManager;

import com.alsavik.framework.core.FrameworkApi;
import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URLEncoder;

import server.PlatformEndpoints;
import server.StoreEndpoints;
import testsupport.AppTestRunner;

/** Store jobs on Google Play (store "google" from the start script), through the game's calls into CabalActivity. */
@RunWith(AppTestRunner.class)
public class StoreJobsTest extends StoreHost {

    @Before
    public void start() throws Exception {
        BillingClient.clearStore();
        BillingClient.addProduct("p1", "Gem pack", 1_200_000_000L, "KRW");
        BillingClient.addProduct("p2", "Gold pack", 5_500_000_000L, "KRW");
        startGame("google", 1);
    }

    @Test
    public void storeSetUpAndPriceLookUp() {
        assertTrue(engineSaid("SetStoreInfo(\"google\")"));
        game.paymentGetCost(3, "p1");
        awaitEngine("SetItemCost(3, \"1200\")");
        game.paymentGetCost(4, "unknown");
        awaitEngine("SetItemCost(4, \"error\")");
    }

    @Test
    public void unpaidPurchaseGivesTheGameAnEmptyResultAndFreesTheNextPurchase() {
        signIn();
        game.paymentBuyItem("p1");
        game.paymentBuyItem("p2"); // a second tap while the first purchase runs starts nothing
        shadowOf(game).getNextStartedActivityForResult();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        game.onActivityResult(PurchaseFlow.REQUEST_CODE, Activity.RESULT_CANCELED, null); // (the first one given up)
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");
        engine.clear();

        assertEquals(1, buy("p2").getIntExtra(RESULT, -1)); // the user leaves the store's page: cancelled
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");
        assertTrue(StoreEndpoints.PAYLOADS.values().stream().anyMatch(p -> "p2".equals(p.get("productId"))));
        assertTrue(StoreEndpoints.ORDERS.isEmpty());
    }

    @Test
    public void receiptOurKeyDoesNotVerifyIsRefusedAndNeverGranted() {
        signIn();
        BillingClient.payNextPurchase(Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        assertEquals(2, buy("p1").getIntExtra(RESULT, -1));
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");
        assertTrue(awaitTrace("paymentPurchase").contains("STORE_SIGNATURE_MISMATCH"));

        // the paid purchase stays unconsumed in the store; restore checks it again and grants nothing
        game.paymentRestore();
        awaitEngine("CallVoidFuncS(\"PaymentRestoreResult\", \"*\")");
        assertTrue(StoreEndpoints.ORDERS.isEmpty());
        assertFalse(engineSaid("PaymentPurchaseResultWithProductID"));
    }

    @Test
    public void grantedPurchaseReachesTheGameRestoreAndRefundList() throws Exception {
        String egId = signIn();
        game.paymentBuyItem("p1");
        shadowOf(game).getNextStartedActivityForResult(); // PurchaseActivity: checked, consumed, then granted:
        String o1 = grant("p1");
        Intent granted = new Intent().putExtra(RESULT, 0).putExtra("com.alsavik.framework.store.response.order-id", o1);

        game.onActivityResult(1234, Activity.RESULT_OK, granted); // only PurchaseActivity's result is a purchase
        idle();
        assertFalse(engineSaid("PaymentPurchaseResult"));
        game.onActivityResult(PurchaseFlow.REQUEST_CODE, Activity.RESULT_OK, granted);
        awaitEngine("CallVoidFuncSS(\"PaymentPurchaseResultWithProductID\", \"" + o1 + "\", \"p1\")");

        String o2 = grant("p2");
        game.paymentRestore();
        awaitEngine("CallVoidFuncS(\"PaymentRestoreResult\", \"" + o1 + "/" + o2 + "*p1/p2\")");

        // the refund search of a blocked account lists the refunded product with its store name and price
        PlatformEndpoints.BLOCKED.put(egId, "Refunded purchase");
        assertTrue(StoreEndpoints.refund(egId, o1));
        game.checkBlockUser();
        awaitEngine("CallVoidFuncSSS(\"AutoRefundList\", \"p1\", \"Gem pack\", \"1200\")");
    }

    /** The server grant as PurchaseActivity makes it once the receipt is checked and consumed; the order id. */
    private String grant(String item) throws Exception {
        String token = SessionManager.instance().getToken().getValue();
        String payload = StoreApiKt.backgroundOf(new ApiRequest.StoreCall(token, "gps", item)).getString("developer_payload");
        JSONObject receipt = new JSONObject().put("productId", item).put("purchaseToken", "token-" + item)
                .put("developerPayload", payload);
        String region = FrameworkApi.ClientFactory.getClient(game).getRegion();
        return StoreApiKt.backgroundOf(new ApiRequest.StorePay(region, token, item, "gps",
                URLEncoder.encode(receipt.toString(), "utf-8"))).getString("order_id");
    }
}
