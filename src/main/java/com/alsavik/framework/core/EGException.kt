package com.alsavik.framework.core

import app.async.ErrorCode
import java.util.Locale

open class EGException : Exception {
    private val extras: HashMap<String, String> = HashMap()
    val errorCode: ErrorCode
    val code: ErrorCode get() = errorCode
    constructor(code: ErrorCode, message: String, e: Throwable? = null):
            super("CODE [$code] - $message", e) {
        errorCode = code
    }
    constructor(code: ErrorCode, message: String, e: Throwable?, extras: Map<String, String>?):
            this(code, message, e) {
        extras?.forEach {
            this.extras[it.key.uppercase(Locale.getDefault())] = it.value
        }
    }
}
