package com.kakao.ad.common

import android.content.Context
import android.content.SharedPreferences

/** Key-value store of the tracker, kept in its own SharedPreferences file. */
internal class PreferenceStore private constructor(private val sharedPreferences: SharedPreferences) {

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T): T =
        if (sharedPreferences.contains(key)) sharedPreferences.all[key] as T else default

    fun <T> put(key: String, value: T) {
        val editor = sharedPreferences.edit()
        when (value) {
            null -> editor.remove(key)
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Float -> editor.putFloat(key, value)
            else -> throw IllegalArgumentException("Unsupported preference type: ${value!!::class.java.name}")
        }
        editor.apply()
    }

    companion object {
        private const val NAME = "com.kakao.ad.tracker"

        lateinit var preferences: PreferenceStore
            private set

        fun init(context: Context) {
            if (!::preferences.isInitialized) {
                preferences = PreferenceStore(context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE))
            }
        }
    }
}
