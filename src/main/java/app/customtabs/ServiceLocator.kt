/*
 * Holds the process-wide Custom Tabs connection, client and session, and opens URLs in a resolved
 * Custom Tabs provider. connect binds the service, and the Connection callback stores the client.
 * getSession then creates one session and caches it. disconnect unbinds and clears all three.
 * launchUrl hands the URL to the fallback only when no provider resolves.
 */
package app.customtabs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import app.log.LogTags
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession

object ServiceLocator {
    /**
     * Clearing the session along with the client on disconnect keeps getSession from returning a
     * session of a service that is gone.
     */
    class Connection : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
            ServiceLocator.setClient(client)
            Log.i(LogTags.TAG, "Chrome Custom Tabs service has been connected... : $name")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            ServiceLocator.setClient(null)
            ServiceLocator.setSession(null)
            Log.i(LogTags.TAG, "Chrome Custom Tabs service has been disconnected... : $name")
        }
    }

    /**
     * Kept so that disconnect can unbind the same object that was passed to bindCustomTabsService.
     */
    private var connection: Connection? = null
    private var client: CustomTabsClient? = null
    private var session: CustomTabsSession? = null

    @JvmStatic
    fun setClient(newClient: CustomTabsClient?) {
        client = newClient
    }

    @JvmStatic
    fun setSession(newSession: CustomTabsSession?) {
        session = newSession
    }

    fun connect(context: Context) {
        // Binds only while no client is stored; the client is set later by the callback, not by
        // this method.
        if (client == null) {
            val vendor = PackageResolver.resolve(context)
            vendor?.let { name ->
                val newConnection = Connection()
                connection = newConnection
                // When resolve returns null, nothing is bound and client stays null.
                CustomTabsClient.bindCustomTabsService(context, name, newConnection)
            }
        }
    }

    /**
     * Returns the unbound connection, or null if none was bound, in which case no state is
     * cleared.
     */
    fun disconnect(context: Context): CustomTabsServiceConnection? {
        val cn = connection
        if (cn != null) {
            context.unbindService(cn)
            connection = null
            client = null
            session = null
        }
        return cn
    }

    fun getSession(): CustomTabsSession? {
        var result = session
        // With no client this returns null; with one, newSession(null) runs once and its result is
        // cached until a disconnect clears it.
        if (result == null) {
            val currentClient = client
            when (currentClient) {
                null -> session = null

                else -> {
                    if (result == null) {
                        result = currentClient.newSession(null)
                        session = result
                    }
                }
            }
        }

        return result
    }

    fun launchUrl(
        activity: Activity,
        intent: CustomTabsIntent,
        url: String,
        fallback: CustomTabsFallback?
    ) {
        val vendor = PackageResolver.resolve(activity)
        // If resolve returns null, the fallback opens the URL, and nothing happens when fallback
        // is also null.
        vendor?.let { name ->
            intent.intent.setPackage(name)
            intent.intent.putExtra(
                "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_STAR_BUTTON",
                true
            )
            intent.intent.putExtra(
                "org.chromium.chrome.browser.customtabs.EXTRA_DISABLE_DOWNLOAD_BUTTON",
                true
            )
            // Runs after the package and both extras are set and just before the tab launches.
            PackageResolver.prepare(activity, intent.intent)
            intent.launchUrl(activity, Uri.parse(url))
        } ?: fallback?.open(activity, url)
    }
}
