package com.kakao.ad.reporting

import android.util.Log

/** Reports the tracker's unexpected errors to the log. */
internal class ErrorReporter private constructor() {

    fun report(throwable: Throwable) {
        Log.e(TAG, "Unexpected error in Kakao ad tracker", throwable)
    }

    companion object {
        private const val TAG = "KakaoAdTracker"

        val instance: ErrorReporter by lazy { ErrorReporter() }
    }
}
