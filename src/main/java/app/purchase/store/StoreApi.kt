/*
 * Sends a store API request synchronously and parses its UTF-8 body as a JSONArray or a
 * JSONObject. Callers cast the result to the shape they expect. A non-200 status, an unparsable
 * body and other exceptions each raise a separate ErrorCode.
 */
package app.purchase.store

import app.async.ApiRequest
import app.async.ErrorCode
import com.alsavik.framework.core.EGException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor leaves only the companion's static execute usable.
 */
abstract class StoreApi private constructor() {
    companion object {
        @JvmStatic
        fun execute(request: ApiRequest): Any {
            try {
                val response = request.send()
                try {
                    if (response.statusCode != 200) {
                        val ret = JSONObject(String(response.body, Charsets.UTF_8))
                        // A non-200 body must be a JSON object holding "code" and "message". If it
                        // is not, the JSONException is reported as API_UNKNOWN_RESPONSE.
                        throw ErrorCode.STORE_ERROR.create("Store API Error : [" + ret.getString("code") + "] " + ret.getString("message"))
                    }

                    val str: String = String(response.body, Charsets.UTF_8)
                    // Leading whitespace is skipped, so "  [{...}]" becomes a JSONArray. Any other
                    // text must parse as an object.
                    return if (str.trimStart().startsWith('[')) JSONArray(str) else JSONObject(str)
                } catch(e: JSONException) {
                    throw ErrorCode.API_UNKNOWN_RESPONSE.create("API Request Fail. - http response status : " + response.statusCode + ", message: " + response.message)
                }
            } catch(e: EGException) {
                // An EGException passes through unchanged instead of being wrapped again as
                // API_REQUEST_FAIL.
                throw e
            } catch(e: Exception) {
                // Any other exception, such as one thrown by send(), becomes API_REQUEST_FAIL and
                // keeps the original as its cause.
                throw ErrorCode.API_REQUEST_FAIL.create("API Request Failed!! : " + e.message, e)
            }
        }
    }
}

/** Runs a store API request (call it off the main thread) and returns its JSON object. */
fun backgroundOf(request: ApiRequest): JSONObject = StoreApi.execute(request) as JSONObject
