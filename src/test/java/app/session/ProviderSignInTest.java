package app.session;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alsavik.framework.ui.activities.EgSignInActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.deferred.StringIds;
import app.deferred.ViewIds;
import server.StandInServer;
import testsupport.AppTestRunner;

/** "switch" sign-in: Google (Credential Manager, the real ID-token verifier), Facebook, and the sign-in screen. */
@RunWith(AppTestRunner.class)
public class ProviderSignInTest extends GameHost {
    private static final int SWITCH_RESULT = 9123 + 0xAA;   // LoginManager's request code for the sign-in screen
    private static final int FACEBOOK = 0xface;

    @Test
    public void switchSignInWithGoogleTheSignInScreenAndFacebook() throws Exception {
        // no Google account: Play Games (9002) is cancelled, the provider sign-in still runs and fails: reported
        game.loginGoogle();
        deliver(9002);
        await("login: androidx.credentials.exceptions.NoCredentialException");
        assertFalse(game.isGooglePlaySigned());

        // the sign-in screen's error result is parsed into the provider's error code
        game.onActivityResult(SWITCH_RESULT, Activity.RESULT_OK, signInScreen());
        await("SIGN_GOOGLE_SDK");

        SignInHubActivity.signIn("hero@example.com", "Hero");
        Intent result = signInScreen();
        assertEquals("GOOGLE", result.getStringExtra("com.alsavik.framework.sync.provider"));
        String identity = result.getStringExtra("com.alsavik.framework.sync.identity");
        assertTrue(identity, identity.startsWith("google:"));
        game.onActivityResult(SWITCH_RESULT, Activity.RESULT_OK, result);
        String[] screen = nextLogin();
        assertEquals("hero@example.com", screen[0]);
        Map<String, String> account = StandInServer.ACCOUNTS.get(screen[1]);
        assertEquals(identity, account.get("principal"));
        assertEquals("GOOGLE", account.get("provider"));

        // the game's button: Play Games first, then the same Google identity signs in to the same account
        game.loginGoogle();
        deliver(9002);
        await("GooglePlaySyncResult\", \"ok\"");
        String[] login = nextLogin();
        assertEquals(screen[1], login[1]);
        assertFalse(StandInServer.TOKENS.containsKey(screen[2]));
        assertEquals(login[2], SessionManager.instance().getToken().getValue());

        // Facebook (Play Games is signed in now, so straight to Facebook's sign-in)
        game.loginFacebook();
        deliver(FACEBOOK);                       // no Facebook user: cancelled, nothing for the engine
        FacebookActivity.signIn("fb-77", "Fan", null);
        game.loginFacebook();                    // a cancelled login can start again
        deliver(FACEBOOK);
        await("SIGN_FACEBOOK_SDK_EMAIL_NOT_FOUND");
        assertEquals(game.getString(StringIds.facebookEmailNotFound), ShadowToast.getTextOfLatestToast());

        FacebookActivity.signIn("fb-77", "Fan", "fan@example.com");
        game.loginFacebook();
        deliver(FACEBOOK);
        String[] fan = nextLogin();   // the first engine login since Google's: cancel and error gave none
        assertEquals("fan@example.com", fan[0]);
        assertEquals("facebook:fb-77", StandInServer.ACCOUNTS.get(fan[1]).get("principal"));
        assertNotEquals(screen[1], fan[1]);
    }

    /** The sign-in screen: its Google button, and the result it finishes with. */
    private Intent signInScreen() throws Exception {
        EgSignInActivity screen = Robolectric.buildActivity(EgSignInActivity.class).setup().get();
        screen.findViewById(ViewIds.googleButton).performClick();
        await(screen::isFinishing, "sign-in screen result");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }
}
