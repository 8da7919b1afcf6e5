package app.session;

import static org.junit.Assert.*;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.StandInServer;
import testsupport.AppTestRunner;

@RunWith(AppTestRunner.class)
public class GuestSignInTest extends GameHost {

    @Test
    public void guestSignInThenPlayGamesSignOutAndRevoke() throws Exception {
        SignInHubActivity.signIn("guest.player@example.com", "Player");
        SessionManager session = SessionManager.instance();

        game.loginGuest();
        String[] first = nextLogin();
        assertEquals("guest", first[0]);
        assertEquals(first[1], StandInServer.TOKENS.get(first[2]));
        assertTrue(session.isLoggedIn());
        assertEquals(first[2], session.getToken().getValue());
        assertEquals(first[1], session.getProfile().getEgId());
        assertNull(session.getProfile().getLoginId());

        // after a guest login the game signs in to Play Games (9001), through Firebase Auth
        deliver(9001);
        await("GooglePlaySyncResult\", \"ok\"");
        assertTrue(game.isGooglePlaySigned());
        game.InitMPSDK();                        // a start with the stored session reloads its profile
        assertEquals(first[2], nextLogin()[2]);

        // signed in: loginGuest ends the session first, the guest identity keeps its account
        game.loginGuest();
        String[] again = nextLogin();
        assertEquals(first[1], again[1]);
        assertNotEquals(first[2], again[2]);
        assertFalse(StandInServer.TOKENS.containsKey(first[2]));

        game.logout();
        await("GooglePlaySyncResult\", \"signout\"");
        await(() -> !session.isLoggedIn(), "signed out");
        assertFalse(game.isGooglePlaySigned());
        assertFalse(StandInServer.TOKENS.containsKey(again[2]));

        game.loginGuest();
        String[] third = nextLogin();
        assertEquals(first[1], third[1]);
        game.revokeAccount();
        nextLogin();   // revokeAccount reports the profile right away, as the first commit does
        await(() -> !session.isLoggedIn(), "revoked");
        assertFalse(StandInServer.ACCOUNTS.containsKey(first[1]));
        // the guest identity went with the account: the next guest login makes a new one
        game.loginGuest();
        assertNotEquals(first[1], nextLogin()[1]);
        // a stored session the server no longer knows: signed out, the game asked for a new login
        StandInServer.TOKENS.clear();
        game.InitMPSDK();
        await("LoginEGMPNew", 2);
        await(() -> !session.isLoggedIn(), "stale session closed");
    }
}
