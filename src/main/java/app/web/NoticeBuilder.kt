package app.web

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.deferred.LayoutIds
import app.deferred.ViewIds
import com.alsavik.framework.ui.NoticeToolbarReceiver

/**
 * The "don't show again" toolbar of a notice's Custom Tab; a click reaches [NoticeToolbarReceiver].
 */
class NoticeBuilder(private val context: Context, private val placement: String) {

    fun remoteViews(): RemoteViews {
        val views = RemoteViews(context.packageName, LayoutIds.noticeToolbar)
        views.setImageViewResource(ViewIds.noticeToggle,
                if (NoticeStore(context).contains(placement)) android.R.drawable.checkbox_on_background
                else android.R.drawable.checkbox_off_background)
        return views
    }

    fun pendingIntent(): PendingIntent {
        val intent = Intent(context, NoticeToolbarReceiver::class.java)
                .putExtra(EXTRA_PLACEMENT, placement)
        // Mutable: the browser adds the id of the clicked view.
        return PendingIntent.getBroadcast(context, placement.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /** Ids of the toolbar's clickable views. */
    fun clickableIds(): IntArray = intArrayOf(ViewIds.noticeToggle)

    companion object {
        const val EXTRA_PLACEMENT = "com.alsavik.framework.notice.PLACEMENT"
    }
}
