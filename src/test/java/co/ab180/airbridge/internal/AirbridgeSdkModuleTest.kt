package co.ab180.airbridge.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Settings
import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.common.AdvertisingIdInfo
import co.ab180.airbridge.common.ReferrerDetails
import co.ab180.airbridge.internal.di.DiGlobalScope
import co.ab180.airbridge.internal.di.DiModuleFactory
import co.ab180.airbridge.internal.network.body.*
import co.ab180.airbridge.internal.network.model.*
import co.ab180.airbridge.internal.parser.ParserRegistry
import co.ab180.airbridge.internal.parser.e.ReportChunkRule
import co.ab180.airbridge.internal.parser.serialization.*
import co.ab180.airbridge.internal.referrer.ReferrerAndAdIdProvider
import co.ab180.airbridge.internal.signature.SignatureGenerator
import co.ab180.airbridge.internal.startup.SdkStarter
import co.ab180.airbridge.internal.storage.database.EventDatabase
import com.alsavik.framework.core.PlatformInitProvider
import com.dorvira.cabal.androidtv.R
import com.dorvira.cabal.androidtv.SplashActivity
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import testsupport.AppTestRunner

/** The Airbridge parts the project ships, as SplashActivity's Airbridge.initializeSDK starts them. */
@RunWith(AppTestRunner::class)
class AirbridgeSdkModuleTest {
    /** Huawei AppGallery's referrer provider on a Huawei device: referrer, click and install times. */
    class AppGalleryProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("referrer", "click", "install")).apply { addRow(arrayOf("hw_ref", "1700", "1800")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun startApp(): SplashActivity {
        Robolectric.setupContentProvider(PlatformInitProvider::class.java)
        return Robolectric.buildActivity(SplashActivity::class.java).create().get()
    }

    @Test
    fun initializeSdkBindsModulesAndShutsDown() {
        val splash = startApp()
        val container = DiGlobalScope.container()
        val types = DiModuleFactory.create(ModuleBindings(splash)).bindings.map { it.type }
        assertEquals(18, types.size)
        types.forEach { assertTrue(it.isInstance(container.get(it))) }
        container.get(EventDatabase::class.java).readableDatabase
            .rawQuery("SELECT count(*) FROM event", null).use { assertTrue(it.moveToFirst()) }
        assertEquals("4.7.0", SdkStarter.sdkVersion)
        assertEquals(splash.getString(R.string.airbridge_sdk_signature_secret_id) + " "
                + splash.getString(R.string.airbridge_sdk_signature_secret),
            SignatureGenerator.secretId + " " + SignatureGenerator.secretKey)

        Airbridge.shutdown()
        assertThrows(IllegalStateException::class.java) { container.get(EventDatabase::class.java) }
        assertEquals(splash.application, container.get(Context::class.java))
    }

    @Test
    fun providerReadsAdIdsAndReferrers() = runBlocking {
        val splash = startApp()
        Robolectric.setupContentProvider(AppGalleryProvider::class.java, "com.huawei.appmarket.commondata")
        val provider = DiGlobalScope.container().get(ReferrerAndAdIdProvider::class.java)
        val resolver = splash.contentResolver
        Settings.Secure.putString(resolver, "advertising_id", "0f8fad5b-d9cb-469f-a165-70867728950e")
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 1)
        assertEquals(AdvertisingIdInfo("0f8fad5b-d9cb-469f-a165-70867728950e", true), provider.fetchAdvertisingIdInfo())
        Settings.Secure.putString(resolver, "advertising_id", "00000000-0000-0000-0000-000000000000") // tracking limited
        assertEquals(AdvertisingIdInfo("", false), provider.fetchAdvertisingIdInfo())
        AdvertisingIdClient.setAdvertisingIdInfo("7c9e6679-7425-40de-944b-e07fc1f90ae7", false)
        assertEquals(AdvertisingIdInfo("7c9e6679-7425-40de-944b-e07fc1f90ae7", false), provider.fetchFallbackAdvertisingIdInfo())

        assertEquals(ReferrerDetails("hw_ref", 1700, 1800), provider.fetchHuaweiReferrerDetails())
        assertNull(provider.fetchMetaReferrerDetails()) // no Facebook app id
    }

    private fun <T : Any> roundTrip(parser: BaseJsonParser<T>, value: T) =
        assertEquals(value, parser.fromJson(JSONObject(parser.toJson(value).toString())))

    @Test
    fun wireModelsSurviveJson() {
        roundTrip(InstallReferrerDataParser(), InstallReferrerData(GoogleReferrerDetails("utm_source=tv", 1, 2), null,
            GalaxyStoreReferrerDetails("galaxy", 3, 4)))
        roundTrip(MetaInstallReferrerDataParser(), MetaInstallReferrerData(null, 5, null, "no app"))
        roundTrip(LocationInfoParser(), LocationInfo(37.5, 127.0, 0.0, null))
        val chunk = ReportChunk(listOf(ReportPiece("WARN", LogInfo("W", "slow", null))))
        assertEquals(chunk, ReportChunkRule().fromJson(JSONObject(ParserRegistry.serialize(chunk).toString())))
    }
}
