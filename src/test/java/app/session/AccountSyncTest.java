package app.session;

import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import app.deferred.ViewIds;
import app.purchase.model.LoginCallbacks;
import app.purchase.model.LoginManager;
import app.purchase.model.Provider;
import app.ui.AccountSyncDialog;
import server.StandInServer;
import testsupport.AppTestRunner;

/** "sync": a provider identity joins the signed-in account, or meets the account that already holds it. */
@RunWith(AppTestRunner.class)
public class AccountSyncTest extends GameHost {
    private static final String OK = "AccountSyncResult\", \"ok\"";

    @Test
    public void syncThenConflictToTheGameAndForcedSyncThroughTheDialog() throws Exception {
        SignInHubActivity.signIn("other@example.com", "Other");
        game.syncGoogle();                       // no session to sync into
        await("AccountSyncResult\", \"error\"");
        game.loginGoogle();
        deliver(9002);
        String[] other = nextLogin();            // account B holds the Google identity of other@
        game.loginGuest();
        String[] guest = nextLogin();            // guest account A
        assertEquals("guest", guest[0]);
        assertNotEquals(other[1], guest[1]);

        SignInHubActivity.signIn("hero@example.com", "Hero");
        game.syncGoogle();
        await(OK);
        String[] hero = nextLogin();
        assertEquals("hero@example.com", hero[0]);
        assertEquals(guest[1], hero[1]);         // the guest account took the identity

        FacebookActivity.signIn("fb-9", "Fan", "fan@example.com");
        game.syncFacebook();
        deliver(0xface);
        await(OK, 2);
        assertEquals(guest[1], nextLogin()[1]);

        // other@ is B's: the game's mismatch handler hears it, and the session stays A's
        SignInHubActivity.signIn("other@example.com", "Other");
        game.syncGoogle();
        await("AccountSyncResult\", \"mismatch\"");
        assertEquals(guest[1], SessionManager.instance().getProfile().getEgId());

        // the SDK's own handler: the dialog names B's user; linking forces the sync, the session moves to B
        List<Object> outcome = new ArrayList<>();
        LoginManager sync = LoginManager.create(game, new LoginManager.Builder().setCallbacks(new LoginCallbacks() {
            public void onSuccess(AuthResult.Data data) { outcome.add(data); }
            public void onError(Throwable t) { outcome.add(t); }
            public void onCancel() { outcome.add("cancel"); }
        }));
        sync.signIn(Provider.GOOGLE, game);
        await(() -> dialog() != null && dialog().getView() != null, "account sync dialog");
        View content = dialog().getView();
        assertTrue(((TextView) content.findViewById(ViewIds.syncAccount)).getText().toString().contains("other@example.com"));
        content.findViewById(ViewIds.syncConfirm).performClick();
        await(() -> !outcome.isEmpty(), "sync outcome");
        assertEquals("SYNC", ((AuthResult.Data) outcome.get(0)).getType());
        assertEquals(other[1], SessionManager.instance().getProfile().getEgId());
        assertFalse(StandInServer.TOKENS.containsKey(hero[2]));
    }

    private DialogFragment dialog() {
        return (DialogFragment) game.getFragmentManager().findFragmentByTag(AccountSyncDialog.class.getName());
    }
}
