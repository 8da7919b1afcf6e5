package app.purchase.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.async.ApiRequest;
import app.async.ErrorCode;
import app.session.SessionManager;

import com.alsavik.framework.core.FrameworkApi;
import com.alsavik.framework.core.PlatformInitProvider;
import com.alsavik.framework.store.PurchaseActivity;
import com.android.billingclient.api.BillingClient;
import com.dorvira.cabal.androidtv.CabalActivity;
import com.dorvira.spicedownloader.PatchService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PlatformEndpoints;
import server.StandInServer;
import server.StoreEndpoints;
import testsupport.AppTestRunner;

/** Store jobs on Google Play ("google" from the start script), driven through the game's calls into CabalActivity. */
@RunWith(AppTestRunner.class)
public class StoreJobsTest {
    private static final String RESULT = "com.alsavik.framework.store.response.result";
    private final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    private PrintStream out;
    private CabalActivity game;

    @Before
    public void startGame() throws Exception {
        out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[engine]")) engine.add(line);
                super.println(line);
            }
        });
        PlatformEndpoints.process = ""; // no start-up screens before the store
        PlatformEndpoints.BLOCKED.clear();
        StoreEndpoints.ORDERS.clear();
        StoreEndpoints.REFUNDS.clear();
        BillingClient.clearStore();
        BillingClient.addProduct("p1", "Gem pack", 1_200_000_000L, "KRW");
        BillingClient.addProduct("p2", "Gold pack", 5_500_000_000L, "KRW");
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        Application app = RuntimeEnvironment.getApplication(); // what a device gives: permissions, the patch service
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                Robolectric.setupService(PatchService.class).onBind(new Intent(app, PatchService.class)));
        game = Robolectric.buildActivity(CabalActivity.class).setup().get();
        game.OpenMPSDK();
        game.InitMPSDK();
        awaitEngine("SetPaymentState(1)");
        awaitEngine("LoginEGMP");
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void storeSetUpAndPriceLookUp() {
        assertTrue(engine.contains("[engine] SetStoreInfo(\"google\")"));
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
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(PurchaseFlow.REQUEST_CODE, started.requestCode);
        assertEquals(null, shadowOf(game).getNextStartedActivityForResult());

        Intent result = runPurchaseScreen(started);
        assertEquals(1, result.getIntExtra(RESULT, -1)); // cancelled
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");
        assertTrue(StoreEndpoints.ORDERS.isEmpty());

        game.paymentBuyItem("p2");
        assertEquals(PurchaseFlow.REQUEST_CODE, shadowOf(game).getNextStartedActivityForResult().requestCode);
        game.onActivityResult(PurchaseFlow.REQUEST_CODE, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void receiptOurKeyDoesNotVerifyIsRefusedAndNeverGranted() {
        signIn();
        BillingClient.payNextPurchase(android.util.Base64.encodeToString(new byte[256], android.util.Base64.NO_WRAP));
        game.paymentBuyItem("p1");
        Intent result = runPurchaseScreen(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(2, result.getIntExtra(RESULT, -1));
        assertEquals(ErrorCode.STORE_SIGNATURE_MISMATCH, result.getSerializableExtra("com.alsavik.framework.store.response.code"));
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");

        // the paid, unconsumed purchase stays in the store; restore checks it again and grants nothing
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

    private String signIn() {
        engine.clear();
        game.loginGuest();
        awaitEngine("CallVoidFuncSSS(\"LoginEGMP\"");
        engine.clear();
        while (shadowOf(game).getNextStartedActivityForResult() != null) ; // Play Games sign-in after the guest's
        return StandInServer.TOKENS.get(SessionManager.instance().getToken().getValue());
    }

    /** PurchaseActivity as started for result, run to its end; its result goes back to the game. */
    private Intent runPurchaseScreen(ShadowActivity.IntentForResult started) {
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup();
        waitFor(() -> screen.get().isFinishing(), "PurchaseActivity to finish");
        Intent result = shadowOf(screen.get()).getResultIntent();
        game.onActivityResult(started.requestCode, shadowOf(screen.get()).getResultCode(), result);
        return result;
    }

    private boolean engineSaid(String call) {
        synchronized (engine) {
            for (String line : engine) if (line.contains(call)) return true;
        }
        return false;
    }

    private void awaitEngine(String call) {
        waitFor(() -> engineSaid(call), "engine call " + call + "; got " + engine);
    }

    private static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
