package com.kakao.ad.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Runs the tracker's work on background threads and hands results back to the main thread. */
internal class ThreadDispatcher private constructor() {
    private val threadCount = AtomicInteger()
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "kakao-ad-tracker-${threadCount.incrementAndGet()}").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())

    fun post(task: () -> Unit) {
        executor.execute(task)
    }

    fun postToMain(task: () -> Unit) {
        mainHandler.post(task)
    }

    companion object {
        val dispatcher: ThreadDispatcher by lazy { ThreadDispatcher() }
    }
}
