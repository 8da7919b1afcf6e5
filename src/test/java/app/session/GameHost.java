package app.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alsavik.framework.core.PlatformInitProvider;
import com.dorvira.cabal.androidtv.CabalActivity;
import com.dorvira.spicedownloader.PatchService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.PlatformEndpoints;

/**
 * Host of the account tests: starts the app as a device does (content provider, PatchService binding) and the game
 * activity as the native game does (OpenMPSDK, InitMPSDK), and reads the engine stand-in's printed calls.
 */
abstract class GameHost {
    private static final Pattern LOGIN = Pattern.compile("LoginEGMP\", \"([^\"]*)\", \"([^\"]*)\", \"([^\"]*)\"");
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private PrintStream out;
    private int logins;
    CabalActivity game;

    @Before
    public void startGame() throws Exception {
        out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                engine.write(b);
            }
        }, true));
        PlatformEndpoints.process = "";   // no banner or terms steps before the sign-in
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        // a device without the framework credential service: androidx.credentials uses the manifest's provider
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                Robolectric.setupService(PatchService.class).onBind(new Intent(app, PatchService.class)));
        game = Robolectric.buildActivity(CabalActivity.class).setup().get();
        game.OpenMPSDK();
        game.InitMPSDK();
        await("LoginEGMPNew");
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    String engine() {
        return engine.toString();
    }

    void await(String text) throws Exception {
        await(text, 1);
    }

    /** Waits until the engine has seen text the given number of times. */
    void await(String text, int times) throws Exception {
        await(() -> engine().split(Pattern.quote(text), -1).length > times, times + " x " + text);
    }

    void await(Callable<Boolean> done, String what) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("waited for " + what + "; engine saw:\n" + engine());
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The engine's next LoginEGMP(alias, egId, token). */
    String[] nextLogin() throws Exception {
        await(() -> count() > logins, "LoginEGMP #" + (logins + 1));
        Matcher m = LOGIN.matcher(engine());
        for (int i = 0; i <= logins; i++) m.find();
        logins++;
        return new String[]{m.group(1), m.group(2), m.group(3)};
    }

    private int count() {
        Matcher m = LOGIN.matcher(engine());
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** Runs the activity the game started for a result (a sign-in service stand-in) and hands its result back. */
    void deliver(int requestCode) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(game).getNextStartedActivityForResult();
            assertNotNull("no activity started for " + requestCode, started);
        } while (started.requestCode != requestCode);
        Activity service = Robolectric.buildActivity(
                Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class),
                started.intent).create().get();
        game.onActivityResult(requestCode, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
    }
}
