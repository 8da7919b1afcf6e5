package com.dorvira.cabal.androidtv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import co.ab180.airbridge.Airbridge;
import com.adjust.sdk.Adjust;
import com.alsavik.framework.core.PlatformInitProvider;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.AppTestRunner;

/** Application start and splash → launcher, as the device starts them. */
@RunWith(AppTestRunner.class)
public class GameStartTest {
    private static final AppsFlyerLib AF = AppsFlyerLib.getInstance();

    private static List<String> afEvents() {
        return AF.loggedEvents.stream().map(e -> e.name).collect(Collectors.toList());
    }

    @Test
    public void applicationStartSetsStorageAndAttributionListeners() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CabalApplication);
        assertEquals(new File(app.getFilesDir(), "dev"), DeviceInfo.getDevDirectory());

        // conversion data: only a non-organic first launch from the website is turned into a customer-segment event
        AF.loggedEvents.clear();
        Map<String, Object> organic = new HashMap<>(Map.of("af_status", "Organic", "is_first_launch", "true",
                "bgs_website", "https://w.example/a"));
        AF.deliverConversionData(organic);
        Map<String, Object> repeat = new HashMap<>(Map.of("af_status", "Non-organic", "is_first_launch", "false",
                "bgs_website", "https://w.example/a"));
        AF.deliverConversionData(repeat);
        Map<String, Object> linked = new HashMap<>(Map.of("af_status", "Non-organic", "is_first_launch", "true",
                "bgs_website", "https://w.example/a", "deep_link_value", "x"));
        AF.deliverConversionData(linked);
        assertEquals(List.of(), afEvents());
        Map<String, Object> web = new HashMap<>(Map.of("af_status", "Non-organic", "is_first_launch", "true",
                "bgs_website", "https://w.example/a"));
        AF.deliverConversionData(web);
        assertEquals(List.of("af_customer_segment"), afEvents());

        // deep links: deferred → customer segment, direct → re-engage, not found / error → nothing
        AF.loggedEvents.clear();
        AF.deliverDeepLink(new DeepLinkResult(null, null));
        AF.deliverDeepLink(new DeepLinkResult(null, DeepLinkResult.Error.TIMEOUT));
        AF.deliverDeepLink(new DeepLinkResult(DeepLink.AFKeystoreWrapper(
                new JSONObject("{\"is_deferred\":true,\"deep_link_value\":\"event\"}")), null));
        AF.deliverDeepLink(new DeepLinkResult(DeepLink.AFKeystoreWrapper(
                new JSONObject("{\"is_deferred\":false,\"deep_link_value\":\"event\"}")), null));
        assertEquals(List.of("af_customer_segment", "af_re_engage"), afEvents());
    }

    @Test
    public void splashPlaysVideoThenNoticeThenOpensLauncherAndCountsFirstLaunchOnce() {
        Robolectric.setupContentProvider(PlatformInitProvider.class);
        AF.loggedEvents.clear();
        Adjust.trackedEvents.clear();
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = first.get();

        SharedPreferences prefs = splash.getSharedPreferences("AdjustFunnelPrefs", 0);
        assertEquals(1, prefs.getInt("version", 0));
        assertEquals(2, prefs.getInt("adjustLogVersion", 0));
        assertEquals(List.of("f_launch"), afEvents());
        assertEquals(1, Adjust.trackedEvents.size());

        VideoView video = splash.findViewById(R.id.splash_video);
        View notice = splash.findViewById(R.id.splash_notice_container);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, notice.getVisibility());
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/raw/est_ci"));
        assertTrue(((TextView) splash.findViewById(R.id.splash_notice_text)).getText().toString()
                .contains(splash.getString(R.string.splash_notice_highlight)));
        assertFalse(Airbridge.INSTANCE.isTracking());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, notice.getVisibility());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CabalLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertTrue(Airbridge.INSTANCE.isTracking());

        // a later start of the splash does not count a first launch again
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(List.of("f_launch"), afEvents());
        assertEquals(1, Adjust.trackedEvents.size());

        // a video the device can't play goes on to the launcher
        shadowOf((VideoView) later.findViewById(R.id.splash_video)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(CabalLauncherActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
