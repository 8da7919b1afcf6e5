package com.kakao.ad.logging

import android.util.Log

internal object Logger {
    private const val TAG = "KakaoAdTracker"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
