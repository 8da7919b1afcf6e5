package app.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

// The view helpers of ViewUtilsKt as plain functions taking the view (as BannerDialogFragment calls them).

fun show(view: ViewGroup) {
    view.visibility = View.VISIBLE
}

fun hide(view: ViewGroup) = view.hide()

fun hideView(view: View) {
    view.visibility = View.GONE
}

fun showContent(view: ViewGroup, content: Any?) = view.showContent(content)

fun setupWebView(webView: WebView, onError: (WebView) -> Unit) = webView.setupWebView(onError)
