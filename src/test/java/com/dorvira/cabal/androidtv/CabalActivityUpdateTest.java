package com.dorvira.cabal.androidtv;

import static com.dorvira.cabal.androidtv.CabalActivityGameTest.launch;
import static com.dorvira.cabal.androidtv.CabalActivityGameTest.waitFor;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import server.PlatformEndpoints;
import testsupport.AppTestRunner;

/** OpenMPSDK when the server asks for a newer client: the update popup instead of the game. */
@RunWith(AppTestRunner.class)
public class CabalActivityUpdateTest {
    @Test
    public void forceUpdateShowsUpdatePopup() throws Exception {
        PlatformEndpoints.state = "force-update";
        ActivityController<CabalActivity> game = launch("OpenMPSDK");
        waitFor(() -> game.windowFocusChanged(true).get().popupWindow != null);
        assertTrue(game.get().popupWindow.isShowing());
        assertNotNull(game.get().popupWindow.getContentView().findViewById(R.id.apk_update_button));
        assertFalse(CabalActivityGameTest.OUT.toString().contains("onRegularOpenMPSDK"));
    }
}
