package com.alsavik.framework.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import app.deferred.LayoutIds
import app.deferred.ViewIds
import app.ui.FileChooserChromeClient
import app.ui.setTextRes
import app.ui.setupWebView
import com.dorvira.cabal.androidtv.R

/**
 * Full-screen web page with a title and a close button, for devices without a Custom Tabs browser.
 * Options: title, orientation ("portrait" / "landscape"); pages may upload an image (file chooser).
 */
class WebViewActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var chromeClient: FileChooserChromeClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = when (intent.getStringExtra(EXTRA_ORIENTATION)) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        setContentView(LayoutIds.webViewActivity)

        findViewById<TextView>(ViewIds.webViewTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: ""
        findViewById<Button>(ViewIds.webViewClose).apply {
            setTextRes(R.string.eg_web_close)
            setOnClickListener { finish() }
        }

        chromeClient = FileChooserChromeClient(this)
        webView = findViewById(ViewIds.webView)
        webView.setupWebView { }
        webView.webChromeClient = chromeClient
        webView.loadUrl(intent.getStringExtra(EXTRA_URL) ?: "")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        chromeClient.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_URL = "com.alsavik.framework.web.url"
        private const val EXTRA_TITLE = "com.alsavik.framework.web.title"
        private const val EXTRA_ORIENTATION = "com.alsavik.framework.web.orientation"

        fun intent(context: Context, url: String, title: String? = null, orientation: String? = null): Intent =
                Intent(context, WebViewActivity::class.java)
                        .putExtra(EXTRA_URL, url)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_ORIENTATION, orientation)

        @JvmStatic
        fun open(activity: Activity, url: String) = start(activity, url, null, null)

        @JvmStatic
        fun start(activity: Activity, url: String, title: String?, orientation: String?) {
            activity.startActivity(intent(activity, url, title, orientation))
        }
    }
}
