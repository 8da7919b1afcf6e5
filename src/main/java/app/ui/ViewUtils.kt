package app.ui

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout

fun ViewGroup.fillParent() {
    this.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
}

fun ViewGroup.hide() {
    this.visibility = View.GONE
}

fun WebView.setupWebView(onError: (WebView) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        settings.safeBrowsingEnabled = false
    }
    this.settings.javaScriptEnabled = true
    this.settings.domStorageEnabled = true
    webViewClient = object : WebViewClient() {
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            if (request.isForMainFrame) onError(view)
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            if (request.isForMainFrame) onError(view)
        }
    }
}

fun ViewGroup.showContent(content: Any? = null) {
    val child = getChildAt(0)

    child?.let {
        if (it is ImageView) {
            it.setImageBitmap(content as Bitmap?)
        } else if (it is WebView) {
            it.loadUrl(content as String? ?: "")
        }
    }

    visibility = View.VISIBLE
}
