/*
 * Delivers a value to every registered Monitorable on the main thread, calling directly when
 * already on it and otherwise posting through a main-Looper Handler. Observers sit in a hash set,
 * so adding the same one twice keeps a single entry.
 */
package app.async

import android.os.Handler
import android.os.Looper

/** Класс для отправки уведомлений в главный поток из дочерних потоков */
class MainThreadNotifier: MonitorContainer<Any?> {

    override fun addObserver(monitor: Monitorable) { monitors.add(monitor) }
    override fun removeObserver(monitor: Monitorable) {
        if (monitors.contains(monitor)) monitors.remove(monitor) }

    fun notifyObservers(value: Any?) = runOnMainThread {
        // Iterating a snapshot lets observers remove themselves during onChanged.
        monitors.toList().forEach {
            it.onChanged(value)
        }
    }

    private fun runOnMainThread(function: () -> Unit) {
        if (!(Thread.currentThread() == Looper.getMainLooper().thread))
            mainHandler.post { runTask(function) }
        else
            function()
    }

    private fun runTask(task: () -> Unit) {
        task()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val monitors = hashSetOf<Monitorable>()
}
