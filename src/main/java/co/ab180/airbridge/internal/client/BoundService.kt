package co.ab180.airbridge.internal.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Binds another app's service and waits, off the main thread, for its binder. */
internal class BoundService(context: Context, private val intent: Intent) : Closeable {
    private val context = context.applicationContext
    private val binders = LinkedBlockingQueue<IBinder>(1)
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            service?.let { binders.offer(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /** The service's binder, or null when the service is not installed, refuses the binding or does not answer in time. */
    fun connect(timeoutMillis: Long = TIMEOUT_MILLIS): IBinder? {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Service binding must not wait on the main thread" }
        if (context.packageManager.resolveService(intent, 0) == null) {
            return null
        }
        bound = try {
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            false
        }
        return if (bound) binders.poll(timeoutMillis, TimeUnit.MILLISECONDS) else null
    }

    override fun close() {
        if (bound) {
            bound = false
            context.unbindService(connection)
        }
    }

    companion object {
        private const val TIMEOUT_MILLIS = 3000L
    }
}
