package app.deferred

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import app.deferred.GameHost.engine
import app.deferred.GameHost.idleUntil
import app.ui.BannerDialogFragment
import app.ui.ContractDialog
import com.dorvira.cabal.androidtv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import server.PlatformEndpoints
import testsupport.AppTestRunner
import java.util.Locale

@RunWith(AppTestRunner::class)
class StartupFlowTest {
    private val results = mutableListOf<Any?>()

    private fun runFlow(activity: Activity) = SdkFacade.getInstance(activity).openStartupFlow(activity).apply {
        setListener(object : ResultListener() {
            override fun onSuccess(value: Any?) { results += value }
            override fun onError(t: Throwable) { results += t }
            override fun onExit() { results += "exit" }
        })
    }.execute()

    private fun dialog(activity: Activity, type: Class<*>): DialogFragment? {
        idleUntil { true }
        return activity.fragmentManager.findFragmentByTag(type.name) as DialogFragment?
    }

    private fun terms(activity: Activity) = dialog(activity, ContractDialog::class.java)!!.dialog as AlertDialog

    /** InitMPSDK: landing banner (image, action button, hide today), then terms; accepting hands the game its login. */
    @Test
    fun startFlowShowsBannerThenTermsAndAcceptOpensLogin() {
        PlatformEndpoints.process = "banner,use_contract"
        val game = GameHost.game()
        val sdk = SdkFacade.getInstance(game)
        idleUntil { sdk.banners.hasUndisplayedBanners(Banner.landingPhase) } // stored after the start script
        val device = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR")) // a device in Turkish: the game's "switch" sign-in mode still holds
        game.InitMPSDK()
        Locale.setDefault(device)

        val banner = dialog(game, BannerDialogFragment::class.java)!!.view!!
        val action = banner.findViewById<Button>(R.id.eg_banner_action)
        assertEquals("Go", action.text.toString())
        assertEquals(View.VISIBLE, action.visibility)
        val image = banner.findViewById<ViewGroup>(R.id.eg_banner_header).getChildAt(0) as ImageView
        assertTrue((image.drawable as BitmapDrawable).bitmap != null)
        banner.findViewById<CheckBox>(R.id.eg_banner_hide_today).isChecked = true
        banner.findViewById<Button>(R.id.eg_banner_close).performClick()

        assertFalse(sdk.config.isTermsConfirmed)
        terms(game).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { engine.contains("CallVoidFunc(\"LoginEGMPNew\")") }
        assertTrue(sdk.config.isTermsConfirmed)

        // next start: banner hidden today, terms confirmed → done at once
        runFlow(game)
        assertEquals(listOf<Any?>("Start Process Done"), results)
        assertNull(dialog(game, BannerDialogFragment::class.java)?.takeIf { it.isAdded })
    }

    @Test
    fun bannerClosedWithBackIsRemovedAndTheFlowGoesOn() {
        PlatformEndpoints.process = "banner"
        val game = GameHost.game()
        idleUntil { SdkFacade.getInstance(game).banners.hasUndisplayedBanners(Banner.landingPhase) }
        runFlow(game)
        dialog(game, BannerDialogFragment::class.java)!!.dialog.cancel()
        assertNull(dialog(game, BannerDialogFragment::class.java))
        assertEquals(listOf<Any?>("Start Process Done"), results)
    }

    @Test
    fun rejectingTermsExitsAndLeavesThemUnconfirmed() {
        PlatformEndpoints.process = "use_contract"
        GameHost.startSdk()
        val activity = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = SdkFacade.getInstance(activity).config
        config.isTermsConfirmed = false

        runFlow(activity)
        terms(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf<Any?>("exit"), results)
        assertFalse(config.isTermsConfirmed)
    }
}
