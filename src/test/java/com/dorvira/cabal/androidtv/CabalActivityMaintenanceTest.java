package com.dorvira.cabal.androidtv;

import static com.dorvira.cabal.androidtv.CabalActivityGameTest.launch;
import static com.dorvira.cabal.androidtv.CabalActivityGameTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import server.PlatformEndpoints;
import testsupport.AppTestRunner;

/** OpenMPSDK while the server is under maintenance: the popup counts down to the end the server names, then offers a restart. */
@RunWith(AppTestRunner.class)
public class CabalActivityMaintenanceTest {
    @Test
    public void maintenancePopupCountsDown() throws Exception {
        PlatformEndpoints.state = "maintenance";
        ActivityController<CabalActivity> game = launch("OpenMPSDK");
        CabalActivity activity = game.get();
        waitFor(() -> game.windowFocusChanged(true).get().popupWindow != null);
        View popup = activity.popupWindow.getContentView();
        assertNotNull(popup.findViewById(R.id.maintenance_title));
        TextView time = popup.findViewById(R.id.maintenance_time);
        TextView button = popup.findViewById(R.id.maintenance_button);
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d+분 (\\d+초 )?남았습니다."));
        assertEquals(activity.getString(R.string.maintenance_notice), button.getText().toString());

        // the server ends the maintenance early: the popup's status re-check picks it up
        PlatformEndpoints.maintenanceEnd = Date.from(Instant.now().minusSeconds(60));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return time.getText().toString().equals("서버 오픈 대기중");
        });
        assertEquals(activity.getString(R.string.maintenance_restart), button.getText().toString());
    }
}
