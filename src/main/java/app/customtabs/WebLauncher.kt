package app.customtabs

import android.app.Activity
import androidx.browser.customtabs.CustomTabsIntent
import com.alsavik.framework.ui.activities.WebViewActivity

/**
 * Opens a web page in a Custom Tab, or in [WebViewActivity] where no browser serves Custom Tabs.
 */
object WebLauncher {

    fun launch(activity: Activity, url: String, title: String?, orientation: String?) {
        val intent = CustomTabsIntent.Builder(ServiceLocator.getSession())
            .setShowTitle(true)
            .build()
        ServiceLocator.launchUrl(activity, intent, url, CustomTabsFallback { host, pageUrl ->
            WebViewActivity.start(host, pageUrl, title, orientation)
        })
    }
}
