package app.core

import android.content.ContextWrapper
import android.content.res.Resources
import android.provider.Settings
import app.async.AppPreferences
import app.async.BannerManager
import app.async.ErrorCode
import app.async.SettingsStore
import app.deferred.Banner
import app.device.DeviceIdProvider
import com.alsavik.framework.core.ClientStatus
import com.alsavik.framework.core.EGException
import com.alsavik.framework.core.FrameworkApi
import com.alsavik.framework.core.PlatformInitProvider
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import server.PlatformEndpoints
import testsupport.AppTestRunner
import java.util.UUID

/** SDK start as a device runs it: the manifest's provider, res/raw/egconfiguration, the start script. */
@RunWith(AppTestRunner::class)
class SdkStartTest {

    @Test
    fun providerStartsTheSdkWithTheServerScript() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c1a9e0b7d3c44")
        PlatformEndpoints.region = "TW"
        Robolectric.setupContentProvider(PlatformInitProvider::class.java)
        val client = FrameworkApi.getClient(app)

        // client facts: configuration values, the region of the script, a device id kept on the device
        assertSame(ClientStatus.ReadyStatus, client.loadStatus)
        assertEquals("TW", client.region)
        assertEquals("cabal-androidtv", client.clientId)
        assertEquals("stand-in-client-secret", client.secret)
        assertEquals("1.0.0", client["platform.app.version"])
        assertEquals(ErrorCode.CLIENT_NOT_INITIALIZED,
                assertThrows(EGException::class.java) { client["platform.app.unknown"] }.code)
        assertEquals("${UUID.nameUUIDFromBytes("5f2c1a9e0b7d3c44".toByteArray())}@android", client.deviceId)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        assertEquals(client.deviceId, "${DeviceIdProvider.getDeviceId(app)}@android")

        // the "complete" hook keeps the script: start steps, store, resources, landing banners (image downloaded)
        val prefs = client.getComponent(AppPreferences::class.java)
        assertArrayEquals(arrayOf("banner", "use_contract"), prefs.beginSteps)
        assertEquals("google", prefs.getInAppStore())
        assertEquals("https://mp-pub.publisher.example/terms/service",
                client.getComponent(SettingsStore::class.java)["approval"]["service"])
        val banners = client.getComponent(BannerManager::class.java)
        val deadline = System.nanoTime() + 10_000_000_000L
        while (banners.getBanners(Banner.landingPhase).isEmpty() && System.nanoTime() < deadline) Thread.sleep(50)
        val banner = banners.getBanners(Banner.landingPhase).single()
        assertEquals("https://mp-pub.publisher.example/banner/landing.png", banner.resource)
        assertNotNull(banners.loadBitmap(banner))

        // the crash reporter is the default handler once the SDK has started
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is app.trace.CrashReporter)
    }

    @Test
    fun missingConfigurationValueFailsTheStart() {
        val app = RuntimeEnvironment.getApplication()
        val id = app.resources.getIdentifier("egconfiguration", "raw", app.packageName)
        val config = JSONObject(app.resources.openRawResource(id).reader().readText())
        config.getJSONObject("Client").remove("Secret")
        // the same resources, the configuration resource without its secret
        val context = object : ContextWrapper(app) {
            val res = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                override fun openRawResource(id: Int) = config.toString().byteInputStream()
            }

            override fun getResources() = res
        }
        val e = assertThrows(EGException::class.java) {
            com.alsavik.framework.core.FrameworkInitializer.initialize(context)
        }
        assertEquals(ErrorCode.CLIENT_INITIALIZING_FAIL, e.code)
        assertTrue(e.message, e.message!!.contains("app secret is empty"))
    }
}
