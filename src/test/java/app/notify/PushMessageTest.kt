package app.notify

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.deferred.GameHost
import com.alsavik.framework.message.firebase.EgFirebaseMessagingService
import com.dorvira.cabal.androidtv.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testsupport.AppTestRunner

@RunWith(AppTestRunner::class)
class PushMessageTest {
    /** FCM hands a message to the app's messaging service. */
    private fun receive(sentTime: Long, priority: String, vararg extras: Pair<String, String>) {
        val bundle = Bundle().apply {
            putString("from", "/topics/KR")
            putString("google.sent_time", sentTime.toString())
            putString("google.priority", priority)
            extras.forEach { (k, v) -> putString(k, v) }
        }
        Robolectric.buildService(EgFirebaseMessagingService::class.java,
            Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundle)).create().startCommand(0, 1)
    }

    @Test
    fun messageShowsOnChannelByStateAndPriorityAndOpensLauncherWithItsData() {
        GameHost.startSdk()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        assertEquals(setOf("eg.channel.background", "eg.channel.important", "eg.channel.regular"),
            manager.notificationChannels.map { (it as NotificationChannel).id }.toSet())

        receive(1001, "high", "gcm.n.e" to "1", "gcm.n.title" to "Event", "gcm.n.body" to "Now on")
        val background = manager.getNotification(1001)
        assertEquals("eg.channel.background", background.channelId) // no activity of the app is showing
        assertEquals("Event", background.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Now on", background.extras.getString(NotificationCompat.EXTRA_TEXT))

        Robolectric.buildActivity(Activity::class.java).setup()
        receive(1002, "high", "eg_notification_title" to "Gift", "eg_notification_body" to "Open it",
            "eg_data_event" to "gift-7")
        receive(1003, "normal", "gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "there")
        val important = manager.getNotification(1002)
        assertEquals("eg.channel.important", important.channelId)
        assertEquals("Gift", important.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Open it", important.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("eg.channel.regular", manager.getNotification(1003).channelId)

        // tapping it opens the launcher, which reads the message's eg_data_ entries
        val launch = shadowOf(important.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val got = mutableListOf<Any>()
        IntentDataReader.create(Robolectric.buildActivity(Activity::class.java, launch).get())
            .dispatch(object : NotificationListener {
                override fun onNotification(from: String, data: Bundle) {
                    got += from
                    data.keySet().sorted().forEach { got += "$it=${data.getString(it)}" }
                }
            })
        assertEquals(listOf<Any>("/topics/KR", "event=gift-7"), got)
    }
}
