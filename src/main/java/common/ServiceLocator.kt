package common

import android.app.PendingIntent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsSession

/**
 * Reaches the open Custom Tab to update its toolbar.
 */
object ServiceLocator {

    /** Publisher of the current Custom Tabs session, or null when no browser session is open. */
    fun notificationPublisher(): NotificationPublisher? =
            app.customtabs.ServiceLocator.getSession()?.let { NotificationPublisher(it) }

    class NotificationPublisher(private val session: CustomTabsSession) {
        fun publish(views: RemoteViews, pendingIntent: PendingIntent, clickableIds: IntArray): Boolean =
                session.setSecondaryToolbarViews(views, clickableIds, pendingIntent)
    }
}
