package app.notify

import app.async.ErrorCode
import app.async.HttpResponse
import org.json.JSONException
import org.json.JSONObject

/**
 * 서버에 요청한 값에 대한 응답값을 제이슨으로 변환한다.
 */
internal object JsonResponseParser : ((HttpResponse) -> JSONObject) {
    /**
     * Decodes the body bytes as UTF-8, then parses the text as a single JSON object.
     */
    override fun invoke(response: HttpResponse): JSONObject {
        return try {
            JSONObject(String(response.body))
        } catch (e: JSONException) {
            // Any body that is not a JSON object becomes an API_BAD_REQUEST error that reports the
            // response's status code and message.
            throw ErrorCode.API_BAD_REQUEST.toException(
                "Fail to invoke api : [${response.statusCode}] ${response.message}"
            )
        }
    }
}
