/*
 * Persists framework settings in one private SharedPreferences file. saveConfig writes several
 * server-state fields at once, and the getters read single keys back with fallbacks when a key is
 * absent.
 */
package app.async

import android.content.Context
import android.content.SharedPreferences
import app.deferred.ServerState
import java.util.Locale

class AppPreferences internal constructor(context: Context) {
    private val preferences = context.getSharedPreferences(
        "com.alsavik.framework.preferences",
        Context.MODE_PRIVATE,
    )

    /**
     * The process list is stored as one comma-joined string, so ["a","b"] becomes "a,b"; apply()
     * writes asynchronously.
     */
    fun saveConfig(state: ServerState.Regular) {
        preferences.edit()
            .putString("eg.framework.server.address", state.server)
            .putString("eg.framework.nation", state.nation)
            .putString("eg.framework.begin.step", state.process.joinToString(","))
            .putString("eg.framework.in-app-store", state.store)
            .run(SharedPreferences.Editor::apply)
    }

    val gameServer get() =
        preferences.getString("eg.framework.game.server", "") ?: ""

    fun setGameServer(target: String) {
        preferences.edit().putString("eg.framework.game.server", target).apply()
    }

    /**
     * Reverses the comma join from saveConfig: "a,b" gives ["a","b"], an absent key gives an empty
     * array, and a stored empty string gives [""].
     */
    val beginSteps get() =
        preferences.getString("eg.framework.begin.step", null)?.split(",")?.toTypedArray()
            ?: emptyArray()

    fun getInAppStore() =
        preferences.getString("eg.framework.in-app-store", "") ?: ""

    /**
     * Falls back to the device default when no locale string is stored.
     */
    val locale: Locale get() =
        preferences.getString("eg.framework.locale", null)
            ?.let { Locale(it) } ?: Locale.getDefault()

    var isTermsConfirmed
        get() = preferences.getBoolean("eg.terms.confirmed", false)
        set(value) {
            preferences.edit()
                .putBoolean("eg.terms.confirmed", value)
                .apply()
        }

    companion object
}
