/*
 * Stores resource strings in a private SharedPreferences file under a shared prefix. saveResources
 * writes each bundle item as prefix plus its key. ResourceGroup reads prefix.group.key and returns
 * an empty string when the key is absent.
 */
package app.async

import android.content.Context
import android.content.SharedPreferences
import app.deferred.ResourceBundle

internal class SettingsStore(context: Context) {
    private val preferences: SharedPreferences

    init {
        preferences = context.getSharedPreferences("com.alsavik.framework.resources", Context.MODE_PRIVATE)
    }

    operator fun get(key: String) = getGroup(key)

    fun update(resources: ResourceBundle) = saveResources(resources)

    fun getGroup(key: String): ResourceGroup {
        return ResourceGroup(preferences, key)
    }

    fun saveResources(resources: ResourceBundle) {
        val editor = preferences.edit()
        resources.items.entries.forEach { (key, value) ->
            editor.putString("com.alsavik.framework.resources." + key, value)
        }
        // commit writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit()
    }

    class ResourceGroup(private val preferences: SharedPreferences, private val groupKey: String) {

        operator fun get(key: String) = getValue(key)

        fun getValue(key: String): String {
            // For group "ui" and key "title", this reads the prefix plus "ui.title", which matches
            // a saved bundle item keyed "ui.title".
            return preferences.getString("com.alsavik.framework.resources.$groupKey.$key", "") ?: ""
        }
    }

    companion object

}
