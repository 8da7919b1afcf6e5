/*
 * Receives Firebase messaging callbacks: non-null incoming messages go to the shared PushNotifier
 * for display, and new tokens go to an FcmTokenManager from the framework client. Deleted-message
 * notices are only logged.
 */
package com.alsavik.framework.message.firebase

import android.util.Log
import logging.LogTags
import app.notify.FcmTokenManager
import app.notify.PushNotifier
import com.alsavik.framework.core.FrameworkApi
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EgFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Lazy, so applicationContext is read on first token refresh, after the service is attached.
     */
    private val tokenManager: FcmTokenManager by lazy {
        FrameworkApi.factory.getClient(applicationContext).getComponent(FcmTokenManager::class.java)
    }
    private val pusher = PushNotifier.getInstance()

    override fun onDeletedMessages() {
        Log.d("${LogTags.TAG} - Service", "call on delete messages !!!")
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        Log.d("${LogTags.TAG} - Service", "notification message has been arrived.")
        // A null message shows nothing.
        message?.let {
            pusher.showNotification(it)
        }
    }

    override fun onNewToken(token: String) {
        tokenManager.onNewToken(token)
    }
}
