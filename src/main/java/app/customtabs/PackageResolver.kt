package app.customtabs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient

/**
 * Finds the browser that serves Custom Tabs (android.support.customtabs.action.CustomTabsService).
 */
object PackageResolver {

    /** Package of the default browser if it serves Custom Tabs, else of any browser that does; null if none. */
    fun resolve(context: Context): String? = CustomTabsClient.getPackageName(context, null)

    /** Tells the browser which app opens the page. */
    fun prepare(activity: Activity, intent: Intent) {
        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.packageName))
    }
}
