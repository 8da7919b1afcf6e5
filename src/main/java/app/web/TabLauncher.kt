package app.web

import android.app.Activity
import androidx.browser.customtabs.CustomTabsIntent
import app.customtabs.CustomTabsFallback
import app.customtabs.ServiceLocator
import com.alsavik.framework.ui.activities.WebViewActivity

/**
 * Opens a page in a Custom Tab (with the notice toolbar if given); without a Custom Tabs browser,
 * the fallback opens it, by default [WebViewActivity].
 */
object TabLauncher {

    fun interface Fallback : CustomTabsFallback

    fun open(activity: Activity, url: String, builder: NoticeBuilder? = null, fallback: Fallback? = null) {
        val intent = CustomTabsIntent.Builder(ServiceLocator.getSession())
        if (builder != null) {
            intent.setSecondaryToolbarViews(builder.remoteViews(), builder.clickableIds(), builder.pendingIntent())
        }
        ServiceLocator.launchUrl(activity, intent.build(), url,
                fallback ?: Fallback { host, pageUrl -> WebViewActivity.open(host, pageUrl) })
    }
}
