/*
 * Executes an ApiRequest and returns the JSON body of an HTTP 200 response. Other statuses are
 * turned into exceptions built from the body's code and message, and other failures are turned
 * into ErrorCode exceptions.
 */
package app.trace

import app.async.ApiRequest
import app.async.ErrorCode
import com.alsavik.framework.core.EGException
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

object ResponseParser {

    fun parse(request: ApiRequest): JSONObject {
        return parseBody(request)
    }

    private fun parseBody(request: ApiRequest): JSONObject {
        try {
            val connection = request.execute()
            try {
                // Only 200 counts as success, so a 201 or 204 goes to the error branch, which
                // expects a JSON body carrying code and message.
                if (connection.statusCode == HttpURLConnection.HTTP_OK) {
                    val responseBody = String(connection.body)
                    return JSONObject(responseBody)
                } else {
                    val errorBody = String(connection.body)
                    val returnedError = JSONObject(errorBody)
                    val errorCode = returnedError.getString("code")
                    val errorMessage = returnedError.getString("message")
                    throw ErrorCode.fromResponse(errorCode, errorMessage)
                }
            } catch (e : JSONException) {
                throw ErrorCode.API_UNKNOWN_RESPONSE.toException(
                    "API Request Fail. - http response status : ${connection.statusCode}, message: ${connection.message}"
                )
            }
        } catch (e : EGException) {
            throw e
        } catch (e : Exception ) {
            throw ErrorCode.API_REQUEST_FAIL.toException("API Request Failed!! : ${e.message}", e)
        }
    }


}
