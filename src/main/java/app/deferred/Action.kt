/*
 * Models what a tap does: open a URL in-app or in a browser, or nothing.
 */
package app.deferred

sealed class Action {
  data class WebView(val url: String, val button: String) : Action()
  data class WebBrowser(val url: String, val button: String) : Action()
  object NoAction : Action()
}
