/*
 * Runs an ApiRequest and parses its body as JSON, turning each failure into an ErrorCode error,
 * and copies a JSONObject's top-level entries into a map. The public functions only delegate to
 * the private parseJsonOrThrow and convertToMap, while copyWith builds a new RequestParams from an
 * existing one.
 */
package app.device

import app.async.ApiRequest
import app.async.ErrorCode
import com.alsavik.framework.core.EGException
import org.json.JSONException
import org.json.JSONObject

fun requestJson(request: ApiRequest): JSONObject {
  return parseJsonOrThrow(request)
}

@Throws(JSONException::class)
fun toMap(obj: JSONObject): Map<String, Any?> {
  return convertToMap(obj)
}

// Every argument left null falls back to the value already held by params.
internal fun copyWith(params: RequestParams, alias: String? = null, name: String? = null,
                      pwd: String? = null, type: String? = null, provider: String? = null,
                      fallback: String? = null, pin: String? = null): RequestParams {
  return RequestParams(
    alias ?: params.alias, name ?: params.name, pwd
      ?: params.pwd, type ?: params.type, provider
      ?: params.provider, fallback ?: params.fallback, pin
      ?: params.pin)
}

private fun parseJsonOrThrow(request: ApiRequest): JSONObject {
  try {
    val response = request.execute()
    try {
      if (200 == response.statusCode) {
        return JSONObject(String(response.body))
      } else {
        // A non-200 body must carry code and message fields, which become the thrown error; a
        // missing field or unparsable body lands in the JSONException branch.
        val obj = JSONObject(String(response.body))
        val code = obj.getString("code")
        val message = obj.getString("message")
        throw ErrorCode.factory.create(code, message)
      }
    } catch (cause: JSONException) {
      throw ErrorCode.API_UNKNOWN_RESPONSE.create("API Request Fail. - http response status : " + response.statusCode + ", message: " +
      response.message)
    }
  } catch (cause: EGException) {
    // EGException errors pass through unchanged, so errors raised above are not wrapped twice.
    throw cause
  } catch (cause: Exception) {
    throw ErrorCode.API_REQUEST_FAIL.create("API Request Failed!! : " + cause.message, cause)
  }
}

@Throws(JSONException::class)
private fun convertToMap(json: JSONObject): Map<String, Any?> {
  val map = HashMap<String, Any?>()
  val keys = json.keys()

  while (keys.hasNext()) {
    val key = keys.next()
    // Values stay as org.json returns them, so nested objects and arrays are not converted.
    val value = json.get(key)
    map[key] = value
  }

  return map
}
