// Stands in for the platform API's push endpoints of mp-pub.publisher.example (not rebuilt): the FCM token
// registration (ApiRequest.TokenRequest) and the e-mail-from-code request (ApiRequest.ApiRequestBody), which
// sends the account's e-mail a message for the code and answers the address. Tokens and sent messages are
// kept in memory.
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static server.StandInServer.map;

public final class PushEndpoints {
    /** Message codes the e-mail request knows. */
    public static final Set<String> CODES = Set.of("clear-2th-password");
    /** Registered FCM token of each account: EG id → token. */
    public static final Map<String, String> PUSH_TOKENS = new ConcurrentHashMap<>();
    /** Messages sent by e-mail, as {egId, email, code}. */
    public static final List<Map<String, Object>> EMAILS = Collections.synchronizedList(new ArrayList<>());

    private PushEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(PlatformEndpoints.HOST, "/push/token", PushEndpoints::token);
        server.register(PlatformEndpoints.HOST, "/account/email", PushEndpoints::email);
    }

    /** The account of the request's eg_token, or null after answering the error. */
    private static String account(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        if (token == null) return null;
        String egId = StandInServer.TOKENS.get(token);
        if (egId == null) ex.error(401, "ACCOUNT_NOT_EXIST", "Unknown or expired token.");
        return egId;
    }

    private static void token(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        String fcmToken = ex.require("fcm_token");
        if (fcmToken == null) return;
        PUSH_TOKENS.put(egId, fcmToken);
        ex.json(map("code", "OK", "message", "Token registered."));
    }

    private static void email(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        String code = ex.require("code");
        if (code == null) return;
        if (!CODES.contains(code)) {
            ex.error(400, "API_BAD_REQUEST", "Unknown message code: " + code);
            return;
        }
        Map<String, String> account = StandInServer.ACCOUNTS.get(egId);
        String email = account == null ? null : account.get("email");
        if (email == null || email.isEmpty()) {
            ex.error(404, "EMAIL_NOT_FOUND", "No e-mail address for this account.");
            return;
        }
        EMAILS.add(map("egId", egId, "email", email, "code", code));
        ex.json(map("code", "OK", "email", email));
    }
}
