package app.customtabs

import android.app.Activity

/**
 * Opens the page another way when no browser serves Custom Tabs.
 */
fun interface CustomTabsFallback {
    fun open(activity: Activity, url: String)
}
