/*
 * Handles a toolbar click by flipping a placement id in NoticeStore and republishing the notice
 * views with a checkbox icon that matches the new state.
 */
package com.alsavik.framework.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import common.ServiceLocator
import app.web.NoticeBuilder
import app.web.NoticeStore
import app.deferred.ViewIds

class NoticeToolbarReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val clickedViewId: Int = intent.getIntExtra(
            /* name = */ "android.support.customtabs.extra.EXTRA_REMOTEVIEWS_CLICKED_ID",
            /* defaultValue = */ -1
        )
        // A missing extra becomes the empty string, which is then toggled in the store like any
        // other id.
        val placementId: String = intent.getStringExtra("com.alsavik.framework.notice.PLACEMENT") ?: ""

        val store = NoticeStore(context)
        val publisher = ServiceLocator.notificationPublisher()

        val builder = NoticeBuilder(context = context, placement = placementId)
        val views = builder.remoteViews()

        // Present ids are removed and drawn unchecked; absent ones are added and drawn checked.
        if (store.contains(placementId)) {
            store.remove(placementId)
            views.setImageViewResource(ViewIds.noticeToggle, android.R.drawable.checkbox_off_background)
        } else {
            store.add(id = placementId)
            views.setImageViewResource(ViewIds.noticeToggle, android.R.drawable.checkbox_on_background)
        }

        // With no publisher the store change still stands but no views are pushed.
        publisher?.publish(views, builder.pendingIntent(), builder.clickableIds())
    }

    companion object
}
