/*
 * Parses an HTTP response body into a JSONObject, turning malformed JSON into an
 * API_CHARACTER_INFO error that carries the response message and status code.
 */
package app.eg

import app.async.ErrorCode
import app.async.HttpResponse
import org.json.JSONException
import org.json.JSONObject

internal class CharacterInfoParser private constructor() : (HttpResponse) -> JSONObject {
    override fun invoke(response: HttpResponse): JSONObject {
        return parseCharacterInfo(response)
    }

    fun parseCharacterInfo(response: HttpResponse): JSONObject {
        try {
            return JSONObject(ApiUtils.bodyOf(response))
        } catch (ex: JSONException) {
            // Only JSONException is caught, so any other exception passes through unchanged.
            throw ErrorCode.API_CHARACTER_INFO.toException("Fail to request api : " + response.message + " [" + response.statusCode + "]")
        }
    }

    companion object {
        @JvmField
        val instance = CharacterInfoParser()
    }
}
