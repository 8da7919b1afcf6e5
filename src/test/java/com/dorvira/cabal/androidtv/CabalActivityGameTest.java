package com.dorvira.cabal.androidtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.deferred.SdkFacade;
import com.alsavik.framework.core.PlatformInitProvider;
import com.alsavik.framework.message.firebase.EgFirebaseMessagingService;
import com.dorvira.spicedownloader.PatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import server.LogEndpoints;
import server.PlatformEndpoints;
import testsupport.AppTestRunner;

/** The native game's calls into CabalActivity, made from the SDL stand-in's command file. */
@RunWith(AppTestRunner.class)
public class CabalActivityGameTest {
    /** What the engine stand-in and the SDL stand-in print. */
    public static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /** Starts the app as a device does (provider, splash, FCM token), then CabalActivity running the commands. */
    public static ActivityController<CabalActivity> launch(String... commands) throws Exception {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                OUT.write(b);
                console.write(b);
            }
        }, true));
        PlatformEndpoints.process = ""; // no banner / terms steps before the sign-in (the start-flow tests cover them)
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PatchService.class),
                Robolectric.setupService(PatchService.class).onBind(new Intent(app, PatchService.class)));
        Robolectric.buildActivity(SplashActivity.class).create();
        Robolectric.buildService(EgFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-1")).create().startCommand(0, 1);
        Path file = Files.createTempFile("commands", ".txt");
        file.toFile().deleteOnExit();
        Files.write(file, String.join("\n", commands).getBytes("UTF-8"));
        System.setProperty("cabal.commands", file.toString());
        return Robolectric.buildActivity(CabalActivity.class).setup();
    }

    /** Waits for the SDK start (LoginEGMPNew), lets the game call loginGuest, waits for the sign-in (LoginEGMP). */
    public static void signIn() throws InterruptedException {
        waitFor("LoginEGMPNew");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("\"LoginEGMP\"");
    }

    /** The EG id the game was given with LoginEGMP. */
    public static String egId() {
        return OUT.toString().replaceAll("(?s).*\"LoginEGMP\", \"guest\", \"(\\d+)\".*", "$1");
    }

    public static void waitFor(String printed) throws InterruptedException {
        waitFor(() -> OUT.toString().contains(printed));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(OUT.toString(), done.getAsBoolean());
    }

    @Test
    public void gameCallsReachTheirResults() throws Exception {
        // a TV box without wifi hardware
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActivityController<CabalActivity> game = launch(
                "OpenMPSDK", "InitMPSDK", "delay 500", "loginGuest", "delay 1000",
                "SetClipBoard copied text", "makeToast hello", "getFilesDirPath", "appLanguageDataChange en",
                "setServerIndex 3", "sendLog {\"logType\":\"CM_TEST\",\"pos\":\"1,2\",\"context\":[\"a\",\"b c\",\"\",\"\","
                        + "\"\",\"\",\"\",\"h\"],\"version\":3,\"svrgroup\":1,\"channel\":2,\"charId\":77,\"worldId\":4,\"dungeonId\":5}");
        CabalActivity activity = game.get();
        waitFor("[SDL] onRegularOpenMPSDK");
        signIn();
        assertTrue(OUT.toString().contains("[engine] SetBlockMessage(\"\", \"\")"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("copied text", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(OUT.toString().contains("getFilesDirPath returned " + activity.getFilesDir().getAbsolutePath()));
        assertEquals("en", activity.getSharedPreferences("AdjustFunnelPrefs", 0).getString("Language", null));
        assertEquals("3", SdkFacade.getInstance(activity).getConfig().getGameServer());
        waitFor(() -> !LogEndpoints.LOGS.isEmpty());
        Map<String, String> log = new LinkedHashMap<>(LogEndpoints.LOGS.get(0));
        log.keySet().removeAll(List.of("ipaddress", "osinfo", "logtime"));
        assertEquals("{logtype=CM_TEST, version=3, nationcode=cm.android, svrgroup=1, channel=2, charid=77, wid=4, dgid=5, "
                + "pos=1,2, context1=a, context2=b c, context3=, context4=, context5=, context6=, context7=, context8=h}", log.toString());

        // an account blocked on the server: "blocked" at once, then the server's message and end date
        PlatformEndpoints.BLOCKED.put(egId(), "Abuse");
        activity.checkBlockUser();
        waitFor(() -> OUT.toString().matches("(?s).*SetBlockMessage\\(\"blocked\", \"\"\\)\n.*"
                + "SetBlockMessage\\(\"Abuse\", \"\\d{4}-\\d\\d-\\d\\d\"\\).*"));

        game.pause().stop().restart().resume();
        assertEquals("Pause Stop Start Resume", Pattern.compile("\"OnCabalActivity(\\w+)\"").matcher(OUT.toString())
                .results().map(r -> r.group(1)).collect(Collectors.joining(" ")));
    }
}
