/*
 * Runs the start API request on a background executor, turns the response into a ServerState and
 * caches any result that is not Incomplete. Reads of status go through the cache with
 * double-checked locking on lock, so only a missing cache leads to checkStatus. getProperty falls
 * back on status, so a missing key can trigger one check before it fails. applyResult records the
 * region property for Regular, Maintenance and TerminatedVersion, and fires the "complete"
 * callback only for Regular.
 */
package app.async

import android.util.Log
import app.deferred.ServerState
import app.log.LogTags
import com.alsavik.framework.core.EGException
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

class ScriptLoader(config: ConfigDsl, lang: String) {

    private val properties: MutableMap<String, String>
    private val lock = Object()

    @Volatile private var cachedStatus: ServerState? = null
    private val callbacks = HashMap<String, (ServerState) -> Unit>()

    /**
     * Blocks the caller until the background task finishes. A failure inside the task comes back
     * as an ExecutionException, and its cause is turned into an Incomplete state by toFailure
     * rather than thrown.
     */
    private val startApiCall = {
        Log.i(LogTags.TAG, "[VersionCheck] Start API 요청 - appId=${config.client.appId}, client_version=aos_${config.client.version}, lang=${lang}")
        val task = FutureTask { fetchStartApi(config, lang) }
        BackgroundExecutor().execute(task)
        task.awaitOrElse { it.toFailure() }
    }

    init {
        properties = ConcurrentHashMap(mapOf(
                "platform.app.version" to config.client.version,
                "platform.app.clientId" to config.client.clientId,
                "platform.app.secret" to config.client.secret))
    }

    val status: ServerState
        get() {
            // cachedStatus is read once without the lock and again inside it. Callers that arrive
            // while another thread is checking wait, then reuse the stored result. While the cache
            // is null, for example after an Incomplete result, every read starts a new request.
            return cachedStatus ?: synchronized(lock) { cachedStatus ?: checkStatus() }
        }

    /**
     * 프로퍼티 값을 반환합니다. 값이 없으면 상태 점검을 거친 뒤 다시 조회합니다.
     * @param key the value key.
     */
    fun getProperty(key: String): String {
        // "platform.app.region" is only present after a check that returned a region. A first
        // lookup of it therefore runs status and reads the map again. A key still absent
        // afterwards, including any unknown key, throws CLIENT_NOT_INITIALIZED.
        return properties[key] ?: status.let { properties[key] ?: throw ErrorCode.CLIENT_NOT_INITIALIZED.newException("Not initialized or Unknown property [$key]") }
    }

    fun addEventListener(event: String, f: (ServerState) -> Unit) {
        // Keeps one callback per event name, so registering the same name again replaces the
        // earlier one.
        callbacks[event] = f
    }

    /** Hook run when the start script answers Regular ("complete"). */
    fun on(event: String, f: (ServerState.Regular) -> Unit) = addEventListener(event) { if (it is ServerState.Regular) f(it) }

    /**
     * Always sends a fresh request, unlike currentState, which can return the cached state.
     */
    fun load(): ServerState = checkStatus()

    fun currentState(): ServerState = status

    fun lookup(key: String): String = getProperty(key)

    fun checkStatus(): ServerState {
        // RACE: 2개의 스레드가 동시에 본문에 진입할 수 없음 (synchronized)
        synchronized(lock) {
            // Incomplete clears the cache so the next status read retries. Any other state stays
            // cached until a later checkStatus replaces it.
            return applyResult(startApiCall()).also { cachedStatus = if (it is ServerState.Incomplete) null else it }
        }
    }

    /**
     * Every branch yields the input unchanged: the three named states return early, and Incomplete
     * falls through to apply's own result.
     */
    private fun applyResult(result: ServerState): ServerState = result.apply {
        when (this) {
            is ServerState.Regular -> {
                Log.i(LogTags.TAG, "[VersionCheck] 결과: 정상(Regular) - region=${region}, store=${store}, server=${server}")
                properties["platform.app.region"]=region
                // Runs while checkStatus still holds lock.
                callbacks["complete"]?.invoke(result)
                return result
            }
            is ServerState.Maintenance -> {
                Log.i(LogTags.TAG, "[VersionCheck] 결과: 점검중(Maintenance) - region=${region}, expire=${expire}")
                properties["platform.app.region"]=region
                return result
            }
            is ServerState.TerminatedVersion -> {
                Log.i(LogTags.TAG, "[VersionCheck] 결과: 강제 업데이트 필요(force-update) - region=${region}")
                properties["platform.app.region"]=region
                return result
            }
            is ServerState.Incomplete -> {
                Log.i(LogTags.TAG, "[VersionCheck] 결과: 확인 실패(Incomplete) - cause=${cause.message}")
            }
        }
    }

    private fun fetchStartApi(config: ConfigDsl, lang: String): ServerState {
        return requestScript(ApiRequest.StartApi(config.client.appId, config.client.version, lang)).let { ServerState.parse(it) }
    }

    /**
     * Makes up to three attempts with a 500 ms pause after each IOException. For example, a
     * failure, a pause and then a success break out with the body. A third IOException is rethrown
     * and wrapped as API_REQUEST_FAIL, while an EGException passes through unchanged.
     */
    private fun requestScript(request: ApiRequest): String {
        try {
            var script: String? = null
            // 입출력 오류는 최대 3회까지 재시도
            for (i in 1..3) {
                try {
                    Log.d(LogTags.TAG, "Retrieve start script...")
                    script = request.execute().let { String(it.body) }
                    Log.d(LogTags.TAG, "Received context script.")
                    break
                } catch (e: IOException) {
                    if (i == 3) {
                        throw e
                    }
                    Thread.sleep(500)
                }

            }
            // Cannot be null here, because the loop either breaks right after assigning script or
            // throws on the third failure.
            return script!!
        } catch (e: EGException) {
            throw e
        } catch (e: Exception) {
            throw ErrorCode.API_REQUEST_FAIL.wrapException(e.message ?: "Could not request start api.", e)
        }
    }

    private fun FutureTask<ServerState>.awaitOrElse(function: (Throwable) -> ServerState): ServerState =
            try {
                get()
            } catch (e: ExecutionException) {
                function(e.cause ?: e)
            }

    /**
     * Keeps an EGException as it is and wraps any other throwable with START_API_NOT_CALL, using
     * an empty message when it has none.
     */
    private fun Throwable.toFailure() =
            ServerState.Incomplete(this as? EGException ?: EGException(ErrorCode.START_API_NOT_CALL, message ?: ""))
}
