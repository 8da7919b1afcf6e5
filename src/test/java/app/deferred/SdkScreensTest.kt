package app.deferred

import android.app.DialogFragment
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import app.async.ErrorCode
import app.deferred.GameHost.idleUntil
import app.deferred.GameHost.settle
import app.purchase.store.StoreClient
import app.ui.setupWebView
import com.alsavik.framework.core.EGException
import com.alsavik.framework.ui.activities.WebViewActivity
import com.dorvira.cabal.androidtv.CabalActivity
import com.dorvira.cabal.androidtv.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.NoticeEndpoints
import testsupport.AppTestRunner

/** The game's SDK screens where no browser serves Custom Tabs: notices, web pages, CS centre. */
@RunWith(AppTestRunner::class)
class SdkScreensTest {
    private fun notices(game: CabalActivity) =
        game.fragmentManager.fragments.filter { it.tag == "eg.dialog.NOTICE" && it.isAdded }.map { it as DialogFragment }

    private fun page(game: CabalActivity) =
        Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()

    @Test
    fun noticeShowsInDialogAndDontShowAgainHoldsUnlessForced() {
        NoticeEndpoints.placements = "event"
        val game = GameHost.game()
        game.showNotice("event")
        idleUntil { notices(game).isNotEmpty() }
        val view = notices(game).single().view!!
        assertEquals("https://mp-pub.publisher.example/notice/event",
            shadowOf(view.findViewById<WebView>(R.id.eg_notice_web)).lastLoadedUrl)
        view.findViewById<CheckBox>(R.id.eg_notice_skip).isChecked = true
        view.findViewById<Button>(R.id.eg_notice_close).performClick()
        idleUntil { notices(game).isEmpty() }

        game.showNotice("event") // skipped now
        game.showNoticeForce("other") // no notice there
        settle()
        assertEquals(emptyList<DialogFragment>(), notices(game))

        game.showNoticeForce("event")
        idleUntil { notices(game).isNotEmpty() }
        assertEquals(View.GONE, notices(game).single().view!!.findViewById<View>(R.id.eg_notice_skip).visibility)
    }

    @Test
    fun webPagesOpenWithTitleAndOrientation() {
        val url = "https://mp-pub.publisher.example/terms/event"
        val game = GameHost.game()
        game.showMPSDKWebView(url)
        val titled = page(game)
        assertEquals("카발 모바일 공식카페", titled.findViewById<TextView>(R.id.eg_web_title).text.toString())
        assertEquals(url, shadowOf(titled.findViewById<WebView>(R.id.eg_web_view)).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, titled.requestedOrientation)

        game.showMPSDKWebViewVertical(url)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page(game).requestedOrientation)

        // a page opening a new window gets a web view of its own for it
        val web = titled.findViewById<WebView>(R.id.eg_web_view)
        val transport = web.WebViewTransport()
        val window = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, window))
        assertNotSame(web, transport.webView)

        // a part of the page failing to load (an image) is no error of the page
        var errors = 0
        val view = WebView(game).apply { setupWebView { errors++ } }
        val missing = WebResourceResponse("image/png", null, 404, "Not Found", null, null)
        shadowOf(view).webViewClient.onReceivedHttpError(view, request(false), missing)
        assertEquals(0, errors)
        shadowOf(view).webViewClient.onReceivedHttpError(view, request(true), missing)
        assertEquals(1, errors)
    }

    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://mp-pub.publisher.example/terms/event")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun csCentreNeedsSessionThenOpensDashboardWithTokenLanguageAndCharacter() {
        val game = GameHost.game()
        val sdk = SdkFacade.getInstance(game)
        var error: Throwable? = null
        sdk.openDashboard(game).setErrorAcceptor(object : BackgroundTask.Acceptor<Throwable> {
            override fun accept(result: Throwable) { error = result }
        }).execute()
        assertEquals(ErrorCode.TOKEN_EMPTY, (error as EGException).code)
        assertNull(shadowOf(game).nextStartedActivity)

        var signedIn = false
        sdk.authSession.guestLogin().then { signedIn = true }
        idleUntil { signedIn }
        game.showCSCenter("7")
        val url = Uri.parse(shadowOf(game).nextStartedActivity.getStringExtra("com.alsavik.framework.web.url"))
        assertEquals("https://mp-pub.publisher.example/cs/dashboard", url.buildUpon().clearQuery().build().toString())
        assertEquals(sdk.authSession.token!!.value, url.getQueryParameter("eg_token"))
        assertEquals(sdk.locale.language, url.getQueryParameter("lang"))
        val character = JSONObject(String(Base64.decode(url.getQueryParameter("_c"), Base64.DEFAULT)))
        assertEquals("7", character.getString("charIdx"))
        assertEquals(StoreClient.getInstance().getStoreName(), character.getString("storeInfo"))
    }
}
