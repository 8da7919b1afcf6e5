package app.purchase.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.async.ErrorCode;
import app.billing.onestore.ActivityCallback;

import com.alsavik.framework.core.EGException;
import com.dorvira.cabal.androidtv.CabalActivity;
import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.iap.PurchaseClient;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testsupport.AppTestRunner;

/** ONE store (store "one" from the start script): set-up without the ONE store sign-in, the sign-in, a purchase. */
@RunWith(AppTestRunner.class)
public class OneStoreJobsTest extends StoreHost {

    @Test
    public void storeNeedsTheOneStoreSignIn() throws Exception {
        GaaSignInClient.setSignedIn(false);
        PurchaseClient.clearStore();
        PurchaseClient.addProduct("p1", "Gem pack", 1_200_000_000L, "KRW");
        startGame("one", 0); // the store does not connect: payment off
        assertTrue(engineSaid("SetStoreInfo(\"one\")"));
        signIn();
        Intent refused = buy("p1");
        assertEquals(2, refused.getIntExtra(RESULT, -1));
        assertEquals("LOAD", refused.getStringExtra("com.alsavik.framework.store.response.purchase-phase"));
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");

        // the store sign-in the game starts (loginOneStore), with a listener for its outcome
        Field field = CabalActivity.class.getDeclaredField("payControl");
        field.setAccessible(true);
        PurchaseRequest request = PurchaseRequest.create((StoreControl) field.get(game));
        List<Outcome> outcomes = new ArrayList<>();
        ActivityCallback callback = outcomes::add;
        request.purchase(game, callback); // the user leaves the sign-in
        waitFor(() -> outcomes.size() == 1, "sign-in outcome");
        assertEquals(ErrorCode.ACCOUNT_NOT_EXIST, ((EGException) ((Outcome.Failure) outcomes.get(0)).getError()).getErrorCode());
        GaaSignInClient.setSignedIn(true);
        request.purchase(game, callback);
        waitFor(() -> outcomes.size() == 2, "sign-in outcome");
        assertEquals("OK", ((Outcome.Success) outcomes.get(1)).getValue());

        engine.clear();
        assertEquals(1, buy("p1").getIntExtra(RESULT, -1)); // signed in: the store's page opens; the user cancels
        awaitEngine("CallVoidFuncS(\"PaymentPurchaseResult\", \"\")");
    }
}
