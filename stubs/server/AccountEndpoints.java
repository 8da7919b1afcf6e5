// Stands in for the platform's account service (mp-pub.publisher.example/account/*: guest and provider login,
// session login (sync) with conflict, profile, user look-up, sign out, revoke) and for Google's sign-in service
// where the real client reaches it: the ID-token issuer behind the CredentialProvider stand-in
// (oauth2.googleapis.com/token) and the certificates GoogleIdTokenVerifier fetches
// (www.googleapis.com/oauth2/v1/certs). ID tokens are RS256 JWTs signed with the server's own key
// (target/server/server.jks). Accounts, identities and tokens are kept in memory (StandInServer.TOKENS/ACCOUNTS).
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static server.StandInServer.map;

public final class AccountEndpoints {
    public static final String HOST = PlatformEndpoints.HOST;
    public static final String GOOGLE_KEYS_HOST = "www.googleapis.com";
    public static final String GOOGLE_TOKEN_HOST = "oauth2.googleapis.com";

    /** Provider or guest identity ("google:<sub>", "facebook:<id>", guest hash) → EG id. */
    public static final Map<String, String> IDENTITIES = new ConcurrentHashMap<>();
    /** Google account e-mail → its stable subject id. */
    private static final Map<String, String> GOOGLE_SUBJECTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000001);
    private static final AtomicLong NEXT_SUBJECT = new AtomicLong(104729000000000001L);

    private static PrivateKey signingKey;
    private static String keyId;
    private static String certificatePem;

    private AccountEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(HOST, "/account/guest", AccountEndpoints::guest);
        server.register(HOST, "/account/login", AccountEndpoints::login);
        server.register(HOST, "/account/sync", AccountEndpoints::sync);
        server.register(HOST, "/account/profile", AccountEndpoints::profile);
        server.register(HOST, "/account/user", AccountEndpoints::user);
        server.register(HOST, "/account/signout", AccountEndpoints::signOut);
        server.register(HOST, "/account/revoke", AccountEndpoints::revoke);
        server.register(GOOGLE_KEYS_HOST, "/oauth2/v1/certs", AccountEndpoints::certs);
        server.register(GOOGLE_TOKEN_HOST, "/token", AccountEndpoints::idToken);
    }

    // Guest: the account of the guest identity, created on first use.
    private static void guest(StandInServer.Exchange ex) throws IOException {
        String identity = ex.require("identity");
        if (identity == null) return;
        String egId = accountOf(identity, null, null);
        ex.json(session(egId, newToken(egId)));
    }

    // Provider login ("switch"): the account bound to the provider identity, created on first use; the
    // previous session's token (eg_token, optional) ends.
    private static void login(StandInServer.Exchange ex) throws IOException {
        String identity = ex.require("identity");
        String provider = identity == null ? null : ex.require("provider");
        if (provider == null) return;
        String egId = accountOf(identity, provider, ex.param("email"));
        String previous = ex.param("eg_token");
        if (previous != null) StandInServer.TOKENS.remove(previous);
        ex.json(session(egId, newToken(egId)));
    }

    // Session login ("sync"): binds the identity to the session's account (a guest account takes it as its login). If another account holds it, the
    // answer is a conflict naming that account, unless force is set: then the session moves to that account.
    private static void sync(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        String identity = token == null ? null : ex.require("identity");
        if (identity == null) return;
        String egId = signedIn(ex, token);
        if (egId == null) return;
        String owner = IDENTITIES.get(identity);
        if (owner == null || owner.equals(egId)) {
            IDENTITIES.put(identity, egId);
            Map<String, String> account = StandInServer.ACCOUNTS.get(egId);
            if (!account.containsKey("provider") && ex.param("provider") != null) {
                // a guest account becomes a provider account
                account.put("provider", ex.param("provider"));
                account.put("principal", identity);
                if (ex.param("email") != null) {
                    account.put("email", ex.param("email"));
                    account.put("login_id", ex.param("email"));
                }
            }
            Map<String, Object> answer = session(egId, token);
            answer.put("result", "complete");
            answer.put("from", egId);
            answer.put("to", egId);
            ex.json(answer);
        } else if (!"true".equals(ex.param("force"))) {
            ex.json(map("result", "conflict", "eg_id", owner, "principal", identity,
                    "message", "The account is already linked to another game account."));
        } else {
            StandInServer.TOKENS.remove(token);
            Map<String, Object> answer = session(owner, newToken(owner));
            answer.put("result", "complete");
            answer.put("from", egId);
            answer.put("to", owner);
            ex.json(answer);
        }
    }

    private static void profile(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        String egId = token == null ? null : signedIn(ex, token);
        if (egId == null) return;
        Map<String, Object> answer = session(egId, token);
        answer.remove("token");
        ex.json(answer);
    }

    // Display user of an account (its login id, else "guest"), for the "already linked" dialog.
    private static void user(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        String egId = token == null ? null : ex.require("eg_id");
        if (egId == null || signedIn(ex, token) == null) return;
        Map<String, String> account = StandInServer.ACCOUNTS.get(egId);
        if (account == null) {
            ex.error(404, "ACCOUNT_NOT_EXIST", "No such account: " + egId);
            return;
        }
        String user = account.get("login_id");
        ex.json(map("eg_id", egId, "user", user == null ? "guest" : user));
    }

    private static void signOut(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        if (token == null || signedIn(ex, token) == null) return;
        StandInServer.TOKENS.remove(token);
        ex.json(map("code", "ok"));
    }

    // Revoke: the account, its identities and all its tokens go.
    private static void revoke(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        String egId = token == null ? null : signedIn(ex, token);
        if (egId == null) return;
        StandInServer.ACCOUNTS.remove(egId);
        IDENTITIES.values().removeIf(egId::equals);
        StandInServer.TOKENS.values().removeIf(egId::equals);
        ex.json(map("code", "ok", "eg_id", egId));
    }

    // Certificates of the ID-token signing key, in the format of Google's v1 certs endpoint.
    private static void certs(StandInServer.Exchange ex) throws IOException {
        loadKey();
        ex.raw.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        ex.json(map(keyId, certificatePem));
    }

    // Issues a Google ID token for the account e-mail, audience (server client id) and nonce.
    private static void idToken(StandInServer.Exchange ex) throws IOException {
        String email = ex.require("email");
        String audience = email == null ? null : ex.require("audience");
        if (audience == null) return;
        loadKey();
        String subject = GOOGLE_SUBJECTS.computeIfAbsent(email.toLowerCase(), e -> String.valueOf(NEXT_SUBJECT.getAndIncrement()));
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = map("iss", "https://accounts.google.com", "azp", audience, "aud", audience,
                "sub", subject, "email", email, "email_verified", true, "iat", now, "exp", now + 3600);
        String nonce = ex.param("nonce");
        if (nonce != null) claims.put("nonce", nonce);
        String name = ex.param("name");
        if (name != null) claims.put("name", name);
        String signingInput = base64Url(StandInServer.toJson(map("alg", "RS256", "kid", keyId, "typ", "JWT")))
                + "." + base64Url(StandInServer.toJson(claims));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey);
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            String jwt = signingInput + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
            ex.json(map("id_token", jwt, "sub", subject));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String accountOf(String identity, String provider, String email) {
        return IDENTITIES.computeIfAbsent(identity, id -> {
            String egId = String.valueOf(NEXT_ID.getAndIncrement());
            Map<String, String> account = new ConcurrentHashMap<>();
            account.put("principal", id);
            if (provider != null) account.put("provider", provider);
            if (email != null) {
                account.put("email", email);
                account.put("login_id", email);
            }
            StandInServer.ACCOUNTS.put(egId, account);
            return egId;
        });
    }

    private static String newToken(String egId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        StandInServer.TOKENS.put(token, egId);
        return token;
    }

    // EG id of a live token, or null after answering 401.
    private static String signedIn(StandInServer.Exchange ex, String token) throws IOException {
        String egId = StandInServer.TOKENS.get(token);
        if (egId == null || !StandInServer.ACCOUNTS.containsKey(egId)) {
            ex.error(401, "ACCOUNT_FORBIDDEN_ACCESS", "The session is not valid.");
            return null;
        }
        return egId;
    }

    private static Map<String, Object> session(String egId, String token) {
        Map<String, String> account = StandInServer.ACCOUNTS.get(egId);
        Map<String, Object> answer = new HashMap<>();
        answer.put("eg_id", egId);
        answer.put("token", token);
        answer.put("principal", account.get("principal"));
        answer.put("provider", account.get("provider"));
        answer.put("login_id", account.get("login_id"));
        answer.put("email", account.get("email"));
        return answer;
    }

    private static synchronized void loadKey() throws IOException {
        if (signingKey != null) return;
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/server/server.jks"))) {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            keys.load(in, password);
            String alias = keys.aliases().nextElement();
            Certificate certificate = keys.getCertificate(alias);
            byte[] der = certificate.getEncoded();
            signingKey = (PrivateKey) keys.getKey(alias, password);
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) hex.append(String.format("%02x", b));
            keyId = hex.toString();
            certificatePem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                    + "\n-----END CERTIFICATE-----\n";
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
