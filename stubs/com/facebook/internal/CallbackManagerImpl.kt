// Stands in for the Facebook SDK's com.facebook.internal.CallbackManagerImpl: routes activity results to
// the callback registered for their request code.
package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {

    fun interface Callback {
        fun onActivityResult(resultCode: Int, data: Intent?): Boolean
    }

    enum class RequestCodeOffset(private val offset: Int) {
        Login(0);

        fun toRequestCode(): Int = DEFAULT_REQUEST_CODE_OFFSET + offset
    }

    private val callbacks = HashMap<Int, Callback>()

    fun registerCallback(requestCode: Int, callback: Callback) {
        callbacks[requestCode] = callback
    }

    fun unregisterCallback(requestCode: Int) {
        callbacks.remove(requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        callbacks[requestCode]?.onActivityResult(resultCode, data) ?: false

    companion object {
        const val DEFAULT_REQUEST_CODE_OFFSET = 0xface
    }
}
