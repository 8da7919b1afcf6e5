package app.purchase.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.session.SessionManager;

import com.alsavik.framework.core.PlatformInitProvider;
import com.alsavik.framework.store.PurchaseActivity;
import com.dorvira.cabal.androidtv.CabalActivity;
import com.dorvira.spicedownloader.PatchService;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.PlatformEndpoints;
import server.StandInServer;
import server.StoreEndpoints;

/** The host's part for the store tests: the game activity as the engine starts it, and the engine calls it makes. */
public abstract class StoreHost {
    static final String RESULT = "com.alsavik.framework.store.response.result";
    final List<String> engine = Collections.synchronizedList(new ArrayList<>());
    private PrintStream out;
    CabalActivity game;

    /** Starts the game on the store the start script names, up to the engine's InitMPSDK and its payment state. */
    void startGame(String store, int paymentState) throws Exception {
        out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[engine]")) engine.add(line);
                super.println(line);
            }
        });
        PlatformEndpoints.store = store;
        PlatformEndpoints.process = ""; // no start-up screens before the store
        PlatformEndpoints.BLOCKED.clear();
        PlatformEndpoints.TRACES.clear();
        StoreEndpoints.ORDERS.clear();
        StoreEndpoints.GRANTED.clear();
        StoreEndpoints.REFUNDS.clear();
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        Application app = RuntimeEnvironment.getApplication(); // what a device gives: permissions, the patch service
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                Robolectric.setupService(PatchService.class).onBind(new Intent(app, PatchService.class)));
        game = Robolectric.buildActivity(CabalActivity.class).setup().get();
        game.OpenMPSDK();
        game.InitMPSDK();
        awaitEngine("SetPaymentState(" + paymentState + ")");
        awaitEngine("LoginEGMP");
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /** Guest sign-in as the game makes it; the account's EG id. */
    String signIn() {
        engine.clear();
        game.loginGuest();
        awaitEngine("CallVoidFuncSSS(\"LoginEGMP\"");
        engine.clear();
        while (shadowOf(game).getNextStartedActivityForResult() != null) ; // Play Games sign-in after the guest's
        return StandInServer.TOKENS.get(SessionManager.instance().getToken().getValue());
    }

    /** The game buys an item: PurchaseActivity as started for result, run to its end; its result goes back to the game. */
    Intent buy(String item) {
        game.paymentBuyItem(item);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        ActivityController<PurchaseActivity> screen = Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup();
        waitFor(() -> screen.get().isFinishing(), "PurchaseActivity to finish");
        Intent result = shadowOf(screen.get()).getResultIntent();
        game.onActivityResult(started.requestCode, shadowOf(screen.get()).getResultCode(), result);
        return result;
    }

    boolean engineSaid(String call) {
        synchronized (engine) {
            for (String line : engine) if (line.contains(call)) return true;
        }
        return false;
    }

    void awaitEngine(String call) {
        waitFor(() -> engineSaid(call), "engine call " + call + "; got " + engine);
    }

    /** Waits for a trace the app sent to the platform server whose stack trace starts with the tag. */
    static String awaitTrace(String tag) {
        String[] found = new String[1];
        waitFor(() -> {
            synchronized (PlatformEndpoints.TRACES) {
                PlatformEndpoints.TRACES.stream().map(t -> t.get("data_stack_trace"))
                        .filter(t -> t != null && t.startsWith(tag)).findFirst().ifPresent(t -> found[0] = t);
            }
            return found[0] != null;
        }, "trace " + tag);
        return found[0];
    }

    static void waitFor(BooleanSupplier condition, String what) {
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
