// Stands in for the game's log server rpt.game-logs.example (not rebuilt): the form post of
// CabalActivity.sendLog (POST /api/logs, x-www-form-urlencoded fields logtype, version, nationcode,
// ipaddress, osinfo, logtime, svrgroup, channel, charid, wid, dgid, pos, context1..8). Logs kept in memory.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LogEndpoints {
    public static final String HOST = "rpt.game-logs.example";
    /** Logs received, as their form fields. */
    public static final List<Map<String, String>> LOGS = Collections.synchronizedList(new ArrayList<>());

    private LogEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(HOST, "/api/logs", LogEndpoints::logs);
    }

    private static void logs(StandInServer.Exchange ex) throws IOException {
        if (!"POST".equals(ex.method())) {
            ex.send(405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The client names its content type in a misspelt header ("Context_Type"): read the body as a form.
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : new String(ex.body(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        if (fields.get("logtype") == null || fields.get("logtype").isEmpty()) {
            ex.send(400, "text/plain; charset=utf-8", "logtype missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        LOGS.add(fields);
        System.out.println("[log server] " + fields);
        ex.send(200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** URL-decodes one form value; `pos` comes unencoded, so a stray % is kept as it is. */
    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
