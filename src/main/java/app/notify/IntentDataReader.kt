package app.notify

import android.app.Activity
import android.os.Bundle

class IntentDataReader(private val activity: Activity) {

    /**
     * Yields null when the activity's intent has no extras or lacks a "from" key; a "from" that
     * isn't a string becomes "".
     */
    private fun extractDataBundle(): Pair<String, Bundle>? {
        val intent = activity.intent
        val intentExtras = intent.extras
        if (intentExtras != null) {
            if (!intentExtras.containsKey("from")) {
                return null
            }
            val from = intentExtras.getString("from") ?: ""

            val destination = Bundle()

            // Keeps only prefixed keys and strips the prefix, so "eg_data_title" is stored as
            // "title"; values are read with getString.
            intentExtras.keySet().filter { key ->
                key.startsWith(NOTIFICATION_DATA_PREFIX)
            }.forEach { key ->
                destination.putString(key.replace(NOTIFICATION_DATA_PREFIX, EMPTY_DATA), intentExtras.getString(key))
            }
            return from to destination
        } else {
            return null
        }
    }

    /**
     * Notifies the listener once per call, only when extraction produced a pair; otherwise it does
     * nothing.
     */
    fun dispatch(listener: NotificationListener) {
        val dataBundle = extractDataBundle()
        if (null != dataBundle) {
            val from = dataBundle.first
            val data = dataBundle.second
            listener.onNotification(from, data)
        }
    }

    companion object {
        private const val NOTIFICATION_DATA_PREFIX = "eg_data_"
        private const val EMPTY_DATA = ""

        /**
         * Lets Java callers use IntentDataReader.create without going through Companion.
         */
        @JvmStatic
        fun create(activity: Activity): IntentDataReader {
            return IntentDataReader(activity)
        }
    }
}
