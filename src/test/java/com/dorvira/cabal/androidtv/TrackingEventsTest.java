package com.dorvira.cabal.androidtv;

import static com.dorvira.cabal.androidtv.CabalActivityGameTest.launch;
import static com.dorvira.cabal.androidtv.CabalActivityGameTest.signIn;
import static com.dorvira.cabal.androidtv.CabalActivityGameTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.ab180.airbridge.Airbridge;
import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kakao.ad.common.json.CompleteRegistration;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.tracker.KakaoAdTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import server.LogEndpoints;
import testsupport.AppTestRunner;

/** Funnel events of the start and sign-in, and the game's tracking calls, as the SDK stand-ins recorded them. */
@RunWith(AppTestRunner.class)
public class TrackingEventsTest {
    private static String google(String event) {
        return "trackGoogleEvent {\"TypeName\":\"" + event + "\",\"ParaName\":\"n\",\"TypeValue\":\"String\",\"Value\":\"1\"}";
    }

    private static String sorted(Map<String, ?> map) {
        return map == null ? "-" : new TreeMap<>(map).toString();
    }

    @Test
    public void trackingCallsReachTheSdks() throws Exception {
        launch("OpenMPSDK", "InitMPSDK", "delay 500", "loginGuest", "delay 1000",
                "trackAdjustEvent abc123 k1,v1,k2,v2,k3",
                "OneTimeTrackAdjustEvent 94rdod", "OneTimeTrackAdjustEvent 94rdod",
                "trackAppsFlyerEvent {\"TypeName\":\"af_level\",\"ParaName\":\"lv\",\"TypeValue\":\"Int\",\"Value\":\"12\"}",
                "trackAppsFlyerEvent {\"TypeName\":\"af_tutorial\",\"ParaName\":\"\",\"TypeValue\":\"String\",\"Value\":\"\"}",
                google("f_buy_cash"), google("f_buy_cash"),
                google("f_login"), google("f_login"),
                google("f_level_5"), google("f_level_5"),
                "trackAirbridgeEvent {\"EventName\":\"f_login_success\",\"NumSemantics\":\"2\",\"a\":\"x\",\"b\":\"y\",\"c\":\"z\"}",
                "trackAirbridgeEvent {\"EventName\":\"boss_kill\",\"NumSemantics\":\"1\",\"a\":\"x\",\"c\":\"z\"}",
                "RegisterKakaoEvt",
                // a returning user: logged to the log server once, after which the first-time funnel stops
                "OneTimeTrackAdjustEvent pn8c7q", "OneTimeTrackAdjustEvent kldief", google("f_level_9"));
        signIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !LogEndpoints.LOGS.isEmpty());
        Robolectric.buildActivity(SplashActivity.class).create(); // not a first launch any more
        String egId = CabalActivityGameTest.egId();

        assertEquals(("z2zevj{mp_region=kr} 54m4g7{mp_region=kr} 72sjkw{eg_id=E, mp_region=kr} "
                        + "abc123{eg_id=E, k1=v1, k2=v2, mp_region=kr} 94rdod{eg_id=E, mp_region=kr} pn8c7q{eg_id=E, mp_region=kr}")
                        .replace("E", egId),
                Adjust.trackedEvents.stream().map(e -> e.eventToken + sorted(e.callbackParameters))
                        .collect(Collectors.joining(" ")));
        assertEquals("[f_launch null, af_level {lv=12} cuid=E, af_tutorial null cuid=E]".replace("E", egId),
                AppsFlyerLib.getInstance().loggedEvents.toString());
        assertEquals(12, AppsFlyerLib.getInstance().loggedEvents.get(1).values.get("lv"));
        assertEquals("f_buy_cash r_buy_cash f_login f_level_5", FirebaseAnalytics.getInstance(null).loggedEvents.stream()
                .map(e -> e.name + (e.params.getString("n").equals("1") ? "" : "?")).collect(Collectors.joining(" ")));
        assertEquals(("app_open - - true|login_trial {action=trial, os=Android, platform=Guest} - true"
                        + "|airbridge.user.signin {action=guest} {egId=E, platform=Android} true"
                        + "|airbridge.user.signin {action=x, label=y} {c=z} true|boss_kill {action=x} {c=z} true").replace("E", egId),
                Airbridge.INSTANCE.getTrackedEvents().stream().map(e -> e.getCategory() + " " + sorted(e.getSemanticAttributes())
                        + " " + sorted(e.getCustomAttributes()) + " " + e.getTracking()).collect(Collectors.joining("|")));
        List<Event> kakao = KakaoAdTracker.getInstance().getSentEvents();
        assertTrue(kakao.size() == 1 && kakao.get(0) instanceof CompleteRegistration && "Tag".equals(kakao.get(0).tag));
        assertEquals(1, LogEndpoints.LOGS.size());
        assertEquals("CM_LIVE_USER " + egId + " Live", LogEndpoints.LOGS.get(0).get("logtype") + " "
                + LogEndpoints.LOGS.get(0).get("context1") + " " + LogEndpoints.LOGS.get(0).get("context2"));
    }
}
