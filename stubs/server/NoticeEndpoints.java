// Stands in for the platform's notice API of mp-pub.publisher.example (not rebuilt): GET /notice?region&lang&placement
// answers {"status": true|false, "url": …} for the placement, and /notice/<placement> serves the notice page.
// Placements with a notice are the keys of NOTICES (set by a host or test) plus those named in the system
// property notice.placements (comma list; "*" = every placement, the default).
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static server.StandInServer.map;

public final class NoticeEndpoints {
    private static final String BASE = "https://" + PlatformEndpoints.HOST;

    /** Notices: placement → notice text. */
    public static final Map<String, String> NOTICES = new ConcurrentHashMap<>();
    /** Placements that have a notice besides NOTICES' keys; "*" stands for every placement. */
    public static volatile String placements = System.getProperty("notice.placements", "*");

    private NoticeEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(PlatformEndpoints.HOST, "/notice", NoticeEndpoints::notice);
        server.register(PlatformEndpoints.HOST, "/notice/", NoticeEndpoints::page);
    }

    static boolean hasNotice(String placement) {
        return NOTICES.containsKey(placement)
                || Arrays.asList(placements.split(",")).contains("*")
                || Arrays.asList(placements.split(",")).contains(placement);
    }

    private static void notice(StandInServer.Exchange ex) throws IOException {
        if (ex.require("region") == null) return;
        String placement = ex.require("placement");
        if (placement == null) return;
        boolean shown = hasNotice(placement);
        ex.json(map("status", shown, "url", shown ? BASE + "/notice/" + placement : ""));
    }

    private static void page(StandInServer.Exchange ex) throws IOException {
        String placement = ex.path().substring("/notice/".length());
        if (!hasNotice(placement)) {
            ex.error(404, "API_BAD_REQUEST", "No notice at " + placement);
            return;
        }
        String text = NOTICES.getOrDefault(placement, "Notice for " + placement);
        ex.send(200, "text/html; charset=utf-8",
                ("<html><head><title>" + placement + "</title></head><body><h1>" + placement + "</h1><p>" + text
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
