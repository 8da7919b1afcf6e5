package app.async

import android.util.Base64
import app.deferred.Action
import app.deferred.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import testsupport.AppTestRunner
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Landing banners the user hid ("hide today") stay hidden for the rest of the day only. */
@RunWith(AppTestRunner::class)
class BannerManagerTest {

    @Test
    fun hiddenTodayComesBackTheNextDay() {
        val app = RuntimeEnvironment.getApplication()
        val landing = Banner.landingPhase
        val event = Banner(null, null, "event", "https://mp-pub.publisher.example/terms/event", "text/html",
                Action.WebBrowser("https://mp-pub.publisher.example/terms/event", "Go"))
        val notice = event.copy(name = "notice", action = Action.NoAction)
        val manager = BannerManager(app)
        manager.storeBanners(landing, event, notice)
        val deadline = System.nanoTime() + 10_000_000_000L
        while (manager.getBanners(landing).size < 2 && System.nanoTime() < deadline) Thread.sleep(20)
        assertEquals(listOf(event, notice), manager.getBanners(landing))

        manager.saveDisabled(arrayOf(event))
        assertEquals(listOf(notice), manager.getBanners(landing))
        // the next start the same day
        val sameDay = BannerManager(app)
        assertEquals(listOf(notice), sameDay.getBanners(landing))
        sameDay.saveDisabled(arrayOf(notice))
        assertFalse(BannerManager(app).hasUndisplayedBanners(landing))

        // the next day the stored choice is yesterday's
        val prefs = app.getSharedPreferences("com.alsavik.framework.banners", 0)
        @Suppress("UNCHECKED_CAST")
        val stored = ObjectInputStream(Base64.decode(prefs.getString("banner.disabled", null), 0).inputStream())
                .readObject() as HashMap<String, HashSet<String>>
        val yesterday = hashMapOf("2000.01.01" to stored.values.single())
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(yesterday) } }
        prefs.edit().putString("banner.disabled", Base64.encodeToString(bytes.toByteArray(), 0)).commit()
        val nextDay = BannerManager(app)
        assertTrue(nextDay.hasUndisplayedBanners(landing))
        assertEquals(listOf(event, notice), nextDay.getBanners(landing))
    }
}
