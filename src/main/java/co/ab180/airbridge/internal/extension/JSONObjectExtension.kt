package co.ab180.airbridge.internal.extension

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name)

internal fun JSONObject.optLongOrNull(name: String): Long? =
    if (isNull(name)) null else optLong(name)

internal fun JSONObject.optFloatOrNull(name: String): Float? =
    if (isNull(name)) null else optDouble(name).takeUnless { it.isNaN() }?.toFloat()

internal fun JSONObject.optBooleanOrNull(name: String): Boolean? =
    if (isNull(name)) null else optBoolean(name)

internal fun JSONObject.optNullableBoolean(name: String): Boolean? = optBooleanOrNull(name)
