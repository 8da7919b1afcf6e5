package app.notify

import app.async.ApiRequest
import app.async.HttpResponse

/**
 * 요청을 실행하고 응답을 block 에 넘긴다.
 */
internal object HttpClient {
    fun response(request: ApiRequest, block: HttpResponse.() -> Unit) {
        request.execute().block()
    }
}
