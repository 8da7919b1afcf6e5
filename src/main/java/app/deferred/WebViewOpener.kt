/*
 * Opens a URL from an activity using options looked up by name. It launches WebLauncher or
 * WebViewActivity depending on the "use-chrome-tabs" option.
 */
package app.deferred

import android.app.Activity
import app.customtabs.WebLauncher
import com.alsavik.framework.ui.activities.WebViewActivity

internal class WebViewOpener(private val activity: Activity, private val url: String) : (BackgroundTask.Listener, BackgroundTask.Options) -> Unit {

    override fun invoke(listener: BackgroundTask.Listener, opt: BackgroundTask.Options) {
        // A missing or null option counts as true. The title and orientation may be null and are
        // passed on as they are.
        val useChromeTabs = opt["use-chrome-tabs"] as Boolean? ?: true
        val orientation = opt["orientation"] as String?
        val title = opt["title"] as String?
        if (useChromeTabs) {
            WebLauncher.launch(activity, url, title, orientation)
        } else {
            WebViewActivity.start(activity, url, title, orientation)
        }
    }
}
