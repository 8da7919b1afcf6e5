package app.async

import app.trace.TraceEvent
import java.net.URLEncoder

/**
 * Platform API requests. Each request names its method, path and parameters;
 * the parameter values are URL-encoded here.
 */
sealed class ApiRequest(private val method: HttpMethod, private val path: String,
                        private val params: Map<String, Any?>,
                        private val headers: Map<String, String> = emptyMap()) {

    fun execute(): HttpResponse = HttpRequest(method, BASE_URL + path, headers,
            params.filterValues { it != null }
                    .mapValues { URLEncoder.encode(it.value.toString(), "UTF-8") }).execute()

    fun send(): HttpResponse = execute()

    fun <T> response(parser: (HttpResponse) -> T): T = parser(execute())

    class StartApi(appId: String, version: String, lang: String) : ApiRequest(HttpMethod.GET, "/start",
            mapOf("app_id" to appId, "client_version" to "aos_$version", "lang" to lang))

    class StatusRequest(region: String, lang: String) : ApiRequest(HttpMethod.GET, "/status",
            mapOf("region" to region, "lang" to lang))

    class AccountRequest(egToken: String) : ApiRequest(HttpMethod.GET, "/account/block",
            mapOf("eg_token" to egToken))

    class CharacterRequest(region: String, egId: String, lang: String) : ApiRequest(HttpMethod.GET, "/character",
            mapOf("region" to region, "eg_id" to egId, "lang" to lang))

    class NoticeRequest(region: String, lang: String, placement: String) : ApiRequest(HttpMethod.GET, "/notice",
            mapOf("region" to region, "lang" to lang, "placement" to placement))

    class TokenRequest(egToken: String, fcmToken: String) : ApiRequest(HttpMethod.POST, "/push/token",
            mapOf("eg_token" to egToken, "fcm_token" to fcmToken))

    class EmailCodeRequest(egToken: String, code: String) : ApiRequest(HttpMethod.POST, "/account/email",
            mapOf("eg_token" to egToken, "code" to code))

    internal class TraceRequest(trace: TraceEvent) : ApiRequest(HttpMethod.POST, "/trace", trace.toEventMap())

    companion object {
        const val BASE_URL = "https://mp-pub.publisher.example"
        const val TRACE_URL = "$BASE_URL/trace"
    }

    // Store requests
    /** Developer payload for one purchase; answers `{developer_payload}`. */
    class StoreCall(egToken: String, store: String, productId: String) : ApiRequest(HttpMethod.POST, "/store/payload",
            mapOf("eg_token" to egToken, "store" to store, "product_id" to productId))

    /** Grants a consumed purchase (`purchase`: the URL-encoded purchase JSON); answers `{order_id}`. */
    class StorePay(region: String, egToken: String, productId: String, store: String, purchase: String) : ApiRequest(HttpMethod.POST, "/store/pay",
            mapOf("region" to region, "eg_token" to egToken, "product_id" to productId, "store" to store, "purchase" to purchase))

    /** The same grant for a purchase found by restore. */
    class StorePayRequest(region: String, egToken: String, productId: String, store: String, purchase: String) : ApiRequest(HttpMethod.POST, "/store/pay",
            mapOf("region" to region, "eg_token" to egToken, "product_id" to productId, "store" to store, "purchase" to purchase))

    /** Orders granted to the account; answers `[{order_id, product_id}]`. */
    class RestoreRequest(egToken: String) : ApiRequest(HttpMethod.GET, "/store/restore",
            mapOf("eg_token" to egToken))

    // Account requests
    class GuestLogin(deviceId: String, identity: String) : ApiRequest(HttpMethod.POST, "/account/guest",
            mapOf("device_id" to deviceId, "identity" to identity))

    class ProviderLogin(deviceId: String, identity: String, provider: String, email: String?, egToken: String?) :
            ApiRequest(HttpMethod.POST, "/account/login", mapOf("device_id" to deviceId, "identity" to identity,
                    "provider" to provider, "email" to email, "eg_token" to egToken))

    class SessionLogin(egToken: String, identity: String, provider: String?, email: String?, force: Boolean) :
            ApiRequest(HttpMethod.POST, "/account/sync", mapOf("eg_token" to egToken, "identity" to identity,
                    "provider" to provider, "email" to email, "force" to force))

    class ProfileRequest(egToken: String) : ApiRequest(HttpMethod.GET, "/account/profile",
            mapOf("eg_token" to egToken))

    class UserRequest(egToken: String, egId: String) : ApiRequest(HttpMethod.GET, "/account/user",
            mapOf("eg_token" to egToken, "eg_id" to egId))

    class SignOutRequest(egToken: String) : ApiRequest(HttpMethod.POST, "/account/signout",
            mapOf("eg_token" to egToken))

    class RevokeRequest(egToken: String) : ApiRequest(HttpMethod.POST, "/account/revoke",
            mapOf("eg_token" to egToken))
}
