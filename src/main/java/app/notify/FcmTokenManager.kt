package app.notify

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.async.ApiRequest
import app.async.ErrorCode
import app.async.Monitorable
import app.async.TaskChain
import app.trace.TraceReporter
import com.google.android.gms.common.util.Hex
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import app.session.Profile
import app.session.Session
import app.session.SessionToken
import app.log.LogTags.TAG
import org.json.JSONObject
import java.net.HttpURLConnection
import java.security.MessageDigest

class FcmTokenManager(context: Context) : Monitorable {

    private val prefs: SharedPreferences

    init {
        // Firebase must be initialised before registerFcm uses FirebaseInstanceId.
        FirebaseApp.initializeApp(context)
        prefs = context.getSharedPreferences("com.alsavik.framework.fcm.preference", Context.MODE_PRIVATE)
    }

    override fun onSession(session: Any) {
        registerFcm(session as Session)
    }

    fun registerFcm(session: Session) {
        // The session must implement both SessionToken and Profile, or these casts throw
        // ClassCastException.
        val token = session as SessionToken
        val profile = session as Profile
        FirebaseInstanceId.getInstance()
            .instanceId
            .addOnCompleteListener { task: Task<InstanceIdResult> ->
                if (task.isSuccessful) {
                    val result = task.result
                    if (result != null) {
                        val fcmToken = result.token
                        if (null != fcmToken) {
                            val calculatedHash = computeHash(profile.id().toByteArray(), fcmToken.toByteArray())
                            if (null != calculatedHash) {
                                // The same token was already sent for this profile
                                if (isTokenCurrent(profile, calculatedHash)) {
                                    return@addOnCompleteListener
                                }

                                buildTokenRequest(token, fcmToken).catchError {
                                    Log.d(TAG, "FCM ID Token Transfer failed.")
                                    TraceReporter.getInstance().reportError("$TAG.FCM", it)
                                }.then {
                                    // The hash is stored only after a successful transfer, so a
                                    // failed transfer is retried on the next session.
                                    putTokenTrace(profile, calculatedHash)
                                    Log.d(TAG, "FCM ID Token Transfer completed.")
                                }
                            } else {
                                buildTokenRequest(token, fcmToken).catchError {
                                    Log.d(TAG, "FCM ID Token Transfer failed.")
                                    TraceReporter.getInstance().reportError("$TAG.FCM", it)
                                }.then {
                                    Log.d(TAG, "FCM ID Token Transfer completed.")
                                }
                            }
                        }
                    }
                }
            }
            .addOnFailureListener { exception ->
                Log.d(TAG, "FCM ID Token Transfer failed.")
                TraceReporter.getInstance().reportError("$TAG.FCM", exception)
            }
    }

    private fun isTokenCurrent(profile: Profile, token: String): Boolean {
        val tokenTraceKey = FCM_ID_TOKEN_TRACE_PREFIX + profile.id()
        // When no hash is stored this is null, which never equals a computed hash.
        val detectedToken = prefs.getString(tokenTraceKey, null)
        return token == detectedToken
    }

    // Takes (samplingRate - 1) bytes starting at an offset derived from the array length, zero-padded past its end
    // (java.util.Arrays, as Kotlin's copyOfRange did before 1.3; it now throws for short ids such as EG ids)
    private fun sampleBytes(data: ByteArray, samplingRate: Int): ByteArray {
        // An empty array has lastIndex -1, so the start is -1 and copyOfRange throws, which makes
        // computeHash return null. Example: 10 bytes at rate 7 gives start 9 % 7 = 2 and takes
        // indices 2 to 7.
        val samplingStart = data.lastIndex.rem(samplingRate)
        return java.util.Arrays.copyOfRange(data, samplingStart, samplingStart + samplingRate - 1)
    }

    /**
     * Hashes x, a sample of x, y and a sample of y with MD5, giving 32 uppercase hex characters.
     * Any failure returns null instead of throwing.
     */
    private fun computeHash(x: ByteArray, y: ByteArray): String? {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(x)
            md5.update(sampleBytes(x, 7))
            md5.update(y)
            md5.update(sampleBytes(y, 7))
            Hex.bytesToStringUppercase(md5.digest())
        } catch (exception: Throwable) {
            Log.d(TAG, "Could not calculate hash!!")
            null
        }
    }

    private fun putTokenTrace(profile: Profile, token: String): String {
        val tokenTraceKey = FCM_ID_TOKEN_TRACE_PREFIX + profile.id()
        prefs.edit().putString(tokenTraceKey, token).apply()
        return tokenTraceKey
    }

    private fun buildTokenRequest(token: SessionToken, tokenStr: String): TaskChain {
        return TaskChain {
            HttpClient.response(ApiRequest.TokenRequest(token.value(), tokenStr)) {
                val body = JSONObject(String(this.body))
                // The body is parsed before the status check, so it must be JSON for every status
                // code.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw ErrorCode.API_REQUEST_FAIL.toException(body.getString("message"))
                }
            }
        }
    }

    fun subscribeTopic(topic: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            // The topic name itself is the preference key. It is set only after a successful
            // subscribe.
            prefs.edit().putBoolean(topic, true).apply()
            Log.i(TAG, "you has been subscribed  [$topic]")
        }
    }

    fun unsubscribeTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            prefs.edit().remove(topic).apply()
            Log.i(TAG, "you has been unsubscribed  [$topic]")
        }
    }

    fun onNewToken(token: String) {
        Log.d(TAG, "A New FCM token is detected")
    }

    companion object {
        private const val FCM_ID_TOKEN_TRACE_PREFIX = "com.alsavik.framework.fcm.id-token-trace."
    }
}
