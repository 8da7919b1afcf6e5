/*
 * Supplies resource text resolved for a chosen locale, a device UUID kept in private shared
 * preferences, and a way to run work on the main thread. The id is read from preferences first and
 * is generated only when none is stored, so later calls return the same value.
 */
package app.customtabs

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.Locale
import java.util.UUID

object DeviceIdProvider {
    /**
     * Bound to the main looper, so any Runnable posted here runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun localizedText(resId: Int, locale: Locale, context: Context): CharSequence {
        // Copies the current configuration so that changing its locale leaves the context's own
        // resources untouched, and the derived context resolves resId for the requested locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config).resources.getText(resId)
    }

    @JvmStatic
    fun getLocalizedString(resId: Int, locale: Locale, context: Context) = localizedText(resId, locale, context)

    @JvmStatic
    fun getDeviceId(context: Context) = deviceId(context)

    @JvmStatic
    fun deviceId(context: Context): UUID {
        val sharedPreferences = context.getSharedPreferences("eg_client_prefs.xml", Context.MODE_PRIVATE)
        // A stored id returns at once; UUID.fromString throws IllegalArgumentException if the
        // stored text is not a UUID.
        sharedPreferences.getString("device_id", null)?.let { string ->
            return UUID.fromString(string)
        }

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // This ANDROID_ID value is not unique, so a random id is used for it instead.
        val nonUniqueId = "9774d56d682e549c"
        // A null or known shared value gets a random UUID; any other value gets a name-based UUID
        // of its UTF-8 bytes, so the same ANDROID_ID always yields the same UUID even after the
        // preferences are cleared.
        val id = if (androidId == null || androidId == nonUniqueId) {
            UUID.randomUUID()
        } else {
            UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8))
        }
        // commit writes synchronously, so the next call reads this id rather than making a new
        // random one.
        sharedPreferences.edit()
            .putString("device_id", id.toString()).commit()
        return id
    }

    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        // Off the main thread the task is queued and runs later; on it, the task runs at once,
        // before this method returns.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            mainHandler.post(task)
        } else {
            task.run()
        }
    }

    @JvmStatic
    fun runOnMainThreadTask(task: () -> Unit) = runOnMainThread(task = Runnable {
        task()
    })
}
