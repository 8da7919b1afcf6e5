/*
 * Turns Firebase push messages into Android notifications, choosing one of three channels from the
 * app's background state and the message priority. Constructing the notifier creates those
 * channels first, so a message can be posted right away. Each posted notification opens the app's
 * launcher activity with the message data as extras, and a short wake lock turns the screen on. It
 * also unsubscribes region-scoped marketing topics and wraps a signed-in email lookup into a
 * background task, while a companion holder keeps the instance that install registers.
 */
package app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.async.ApiRequest
import app.async.ErrorCode
import app.deferred.BackgroundTask
import app.deferred.DefaultValues
import app.session.SessionStore
import app.session.SessionToken
import app.customtabs.Navigator
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.support.InstanceHolder
import com.google.firebase.messaging.RemoteMessage

class PushNotifier(
    private val registry: FcmTokenManager,
    private val platform: FrameworkApi,
    private val context: Context
) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private val wakeLockHolder: WakeLockHolder = WakeLockHolder(context)
    private val sessionManager: SessionStore = platform.getService(SessionStore::class.java)


    /**
     * Drawn once, on first use, at the drawable's intrinsic size into an ARGB_8888 bitmap, because
     * setLargeIcon takes a Bitmap rather than a Drawable.
     */
    private val appIcon: Bitmap by lazy {
        val appIcon = context.packageManager.getApplicationIcon(context.applicationInfo)
        Bitmap.createBitmap(
            appIcon.intrinsicWidth, appIcon.intrinsicHeight, Bitmap.Config.ARGB_8888
        ).apply {
            val canvas = Canvas(this)
            appIcon.setBounds(0, 0, canvas.width, canvas.height)
            appIcon.draw(canvas)
        }
    }

    init {
        createNotificationChannels()
    }

    /**
     * Push notification channel 을 생성한다. 채널은 3개로 구성한다.
     */
    private fun createNotificationChannels() {
        // These IDs must match the ones in Channel below, or notify would post to a channel that
        // does not exist. Below Android O there are no channels, and the builder's priority is
        // used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "eg.channel.background", "BACK", NotificationManager.IMPORTANCE_DEFAULT
                )
            )

            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "eg.channel.important", "MAIN", NotificationManager.IMPORTANCE_HIGH
                )
            )

            notificationManager.createNotificationChannel(
                NotificationChannel(
                    "eg.channel.regular", "NORMAL", NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    /**
     * Needs a signed-in session; otherwise it fails with ACCOUNT_NOT_EXIST before any request is
     * made. The reply's code is upper-cased before the check, so "ok" passes as well as "OK".
     * createEmailRequest runs this as the work of a BackgroundTask.
     */
    private fun fetchEmailFromCode(code: String): String {
        val accessToken = sessionManager.let { api ->
            if (api.isSignedIn) api.getToken() as SessionToken
            else null
        } ?: throw ErrorCode.ACCOUNT_NOT_EXIST.toException("Need to sign in.")

        val response = ApiRequest.EmailCodeRequest(
            accessToken.value, code
        ).response(JsonResponseParser)

        if (response.getString("code").uppercase() != "OK") {
            throw ErrorCode.MESSAGE_TRANSFER_EMAIL_CODE.toException(
                "Fail to send message : [${response["code"]}] ${response["message"]}"
            )
        }
        return response.getString("email")
    }

    /**
     * Push notification 을 표출한다.
     */
    fun showNotification(message: RemoteMessage) {
        val setting = context.packageManager.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        )

        // Bundle.getInt returns 0 for a missing key, so 0 is treated as "not configured" and the
        // default icon is used instead.
        val iconR = setting.metaData?.getInt("com.google.firebase.messaging.default_notification_icon")?.takeIf {
            0 != it
        } ?: DefaultValues.DEFAULT_NOTIFICATION_ICON

        // Unlike the icon, the color has no fallback: a null here makes uiColor null, and setColor
        // is then skipped.
        val colorR = setting.metaData?.getInt("com.google.firebase.messaging.default_notification_color")?.takeIf {
            0 != it
        }

        val uiColor = colorR?.let { ContextCompat.getColor(context, colorR) }
        val isBackground = Navigator.getInstance().isInBackground()
        // Background state wins over priority, so a PRIORITY_HIGH message that arrives while the
        // app is in the background still goes to the BACK channel.
        val channelInfo = Channel.create(message, isBackground)
        val pendingIntent = PendingIntent.getActivity(
            context,
            message.sentTime.toInt(), // one per message, as the notification: an equal intent would reuse another's data
            createLaunchIntent(message),
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationContent = buildNotificationContent(message)

        val builder = NotificationCompat.Builder(context, channelInfo.id)
            .setSmallIcon(iconR)

            .setLargeIcon(appIcon)
            .setContentTitle(notificationContent["title"])
            .setContentText(notificationContent["body"])
            .setPriority(channelInfo.priority)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(notificationContent["body"])
            )
            .setAutoCancel(true)
            .setContentIntent(pendingIntent) // 알림 클릭시 이동
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        uiColor?.let {
            builder.setColor(it)
        }

        // 매 push 메시지를 별개의 notification 으로 표시하기 위해서 메시지 발송 시각을 푸시에 부여하는 ID 로 사용한다.
        notificationManager.notify(message.sentTime.toInt(), builder.build())
        // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The one-second
        // timeout releases the lock by itself, so no release call is needed.
        wakeLockHolder.acquire(1000L)
    }

    /**
     * Data entries are added after "from", so a data key named "from" replaces the sender value.
     * CLEAR_TOP reuses a running launcher activity instead of stacking a new one on top.
     */
    private fun createLaunchIntent(message: RemoteMessage): Intent {
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra("from", message.from)
                message.data?.forEach { entry ->
                    putExtra(entry.key, entry.value)
                }
            }
        return intent ?: throw ErrorCode.CLIENT_CONTEXT_ERROR.toException(
            "Could not create launcher intent!!"
        )
    }

    private fun buildNotificationContent(message: RemoteMessage): Map<String, String> {
        val notification = message.notification

        // The notification payload takes precedence over the data keys. With neither present, the
        // title is empty, and the same holds for the body.
        val title = notification?.title ?: message.data["eg_notification_title"] ?: ""

        val body =
            notification?.body ?: message.data["eg_notification_body"] ?: ""

        return mapOf(
            "title" to title, "body" to body
        )
    }

    /**
     * 일정 시간동안 디바이스가 sleep 되는것을 막는다.
     */
    private class WakeLockHolder(context: Context) {
        /**
         * The lock is created once per holder and tagged "eg:" plus the package name, so every
         * acquire reuses the same lock.
         */
        private val wakeLock: PowerManager.WakeLock = with(
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        ) {
            newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "eg:${context.packageName}"
            )
        }

        fun acquire(timeout: Long) {
            wakeLock.acquire(timeout)
        }
    }

    /**
     * Each channel pairs a channel ID with the NotificationCompat priority that applies where
     * channels are not available.
     */
    private data class Channel(val id: String, val priority: Int) {
        companion object ChannelFactory {
            fun create(message: RemoteMessage, isBackground: Boolean): Channel =
                when {
                    isBackground -> BACK
                    RemoteMessage.PRIORITY_HIGH == message.priority -> MAIN
                    else -> NORMAL
                }

            private val BACK =
                Channel(
                    id = "eg.channel.background",
                    priority = NotificationCompat.PRIORITY_DEFAULT
                )
            private val MAIN =
                Channel(
                    id = "eg.channel.important", priority = NotificationCompat.PRIORITY_HIGH
                )
            private val NORMAL =
                Channel(
                    id = "eg.channel.regular",
                    priority = NotificationCompat.PRIORITY_DEFAULT
                )
        }
    }

    /**
     * Only types 11111 and 11112 map to a topic; any other value returns without a call. The topic
     * is prefixed with the platform's region, so a region of "kr" gives "kr.marketing.event" for
     * 11111.
     */
    fun deleteMarketingChannel(type: Int) = with(platform) {
        when (type) {
            11111 -> registry.unsubscribeTopic("${region}.marketing.event")
            11112 -> registry.unsubscribeTopic("${region}.marketing.night")
            else -> return@with
        }
    }

    fun createEmailRequest(code: String): BackgroundTask {
        return BackgroundTask(work = {
            fetchEmailFromCode(code)
        })
    }

    companion object PushNotifierProvider {
        private val holder = InstanceHolder()
        /**
         * Each call builds a new notifier, which creates the channels again, and registers it in
         * the shared holder that getInstance reads.
         */
        fun install(platform: FrameworkApi, app: Context): InstanceHolder {
            holder.register(
                PushNotifier(platform.getService(FcmTokenManager::class.java), platform, app)
            )
            return holder
        }

        @JvmStatic
        fun getInstance(): PushNotifier {
            return holder.getInstance()
        }
    }
}
