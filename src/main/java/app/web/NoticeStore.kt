package app.web

import android.content.Context

/**
 * Placements whose notice the user chose not to see again.
 */
class NoticeStore(context: Context) {
    private val preferences = context.getSharedPreferences("com.alsavik.framework.notice", Context.MODE_PRIVATE)

    private val skipped: Set<String>
        get() = preferences.getStringSet(KEY_SKIPPED, null) ?: emptySet()

    /** Runs [block] with whether the notice of [placement] is skipped. */
    fun open(placement: String, block: (skipped: Boolean) -> Unit) {
        block(contains(placement))
    }

    fun contains(id: String): Boolean = skipped.contains(id)

    fun add(id: String) {
        preferences.edit().putStringSet(KEY_SKIPPED, skipped + id).apply()
    }

    fun remove(id: String) {
        preferences.edit().putStringSet(KEY_SKIPPED, skipped - id).apply()
    }

    companion object {
        private const val KEY_SKIPPED = "com.alsavik.framework.notice.skipped"
    }
}
