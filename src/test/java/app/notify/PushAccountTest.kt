package app.notify

import android.content.Intent
import app.deferred.GameHost
import app.deferred.GameHost.engine
import app.deferred.GameHost.idleUntil
import app.deferred.GameHost.settle
import app.session.SessionManager
import com.alsavik.framework.message.firebase.EgFirebaseMessagingService
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import server.PushEndpoints
import server.StandInServer
import testsupport.AppTestRunner

/** What the platform does for the signed-in account: push token registration, e-mail from a code. */
@RunWith(AppTestRunner::class)
class PushAccountTest {
    private fun newToken(token: String) = Robolectric.buildService(EgFirebaseMessagingService::class.java,
        Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)).create().startCommand(0, 1)

    /** Signs in as guest (or reloads the profile of the open session, as the game does at start). */
    private fun openSession(): String {
        val sessions = SessionManager.instance()
        var egId: String? = null
        (if (sessions.isLoggedIn) sessions.getProfileLoader() else sessions.guestLogin()).then { egId = it as String }
        idleUntil { egId != null }
        return egId!!
    }

    @Test
    fun sessionRegistersPushTokenOnlyWhenChanged() {
        GameHost.startSdk()
        newToken("fcm-1")
        val egId = openSession()
        idleUntil { PushEndpoints.PUSH_TOKENS[egId] == "fcm-1" }
        settle()

        PushEndpoints.PUSH_TOKENS.remove(egId)
        openSession()
        settle()
        assertNull(PushEndpoints.PUSH_TOKENS[egId])

        newToken("fcm-2")
        openSession()
        idleUntil { PushEndpoints.PUSH_TOKENS[egId] == "fcm-2" }
    }

    @Test
    fun resetSubPasswordHandsTheGameTheAccountsEmailOrNothing() {
        val game = GameHost.game()
        val account = StandInServer.ACCOUNTS[openSession()]!!
        account["email"] = "player@example.com"
        game.resetSubPassword()
        idleUntil { engine.contains("SetEmail(\"player@example.com\")") }

        account.remove("email")
        game.resetSubPassword()
        idleUntil { engine.contains("SetEmail(\"\")") }
    }
}
