package co.ab180.airbridge.internal.parser.serialization

import org.json.JSONObject

/** Converts one model type to and from JSON. */
internal abstract class BaseJsonParser<T> {
    abstract fun toJson(obj: T): JSONObject

    abstract fun fromJson(json: JSONObject): T

    protected fun newJsonObject(): JSONObject = JSONObject()

    protected fun key(name: String): String = name
}
