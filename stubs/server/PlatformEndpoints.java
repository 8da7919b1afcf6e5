// Stands in for the platform API of mp-pub.publisher.example (not rebuilt): start script, server status,
// account block, character look-up and trace events. The start state comes from the server's own settings
// (system properties platform.state = regular | maintenance | force-update, platform.status = on | maintenance,
// or the static fields below set by a host or test).
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import static server.StandInServer.map;

public final class PlatformEndpoints {
    public static final String HOST = "mp-pub.publisher.example";
    private static final String BASE = "https://" + HOST;

    /** Start state: "regular", "maintenance" or "force-update". */
    public static volatile String state = System.getProperty("platform.state", "regular");
    /** Server status: "on" or "maintenance" (maintenance also while the start state is maintenance). */
    public static volatile String status = System.getProperty("platform.status", "on");
    /** The app id the start API accepts (egconfiguration Client.AppId). */
    public static volatile String appId = System.getProperty("platform.appId", "cabalmkor");
    /** The lowest client version served; older ones are told to update. */
    public static volatile String minVersion = System.getProperty("platform.minVersion", "0");
    public static volatile String region = System.getProperty("platform.region", "KR");
    public static volatile String store = System.getProperty("platform.store", "google");
    public static volatile String gameServer = System.getProperty("platform.gameServer", "127.0.0.1");
    /** Steps of the start flow the client runs ("banner", "use_contract"). */
    public static volatile String process = System.getProperty("platform.process", "banner,use_contract");
    /** End of maintenance, one hour after the server started unless set. */
    public static volatile Date maintenanceEnd = new Date(System.currentTimeMillis() + 3600_000L);

    /** Blocked accounts: EG id → block message. */
    public static final Map<String, String> BLOCKED = new ConcurrentHashMap<>();
    /** Main character of an account: EG id → character name. */
    public static final Map<String, String> CHARACTERS = new ConcurrentHashMap<>();
    /** Trace events received, as their form fields. */
    public static final List<Map<String, String>> TRACES = Collections.synchronizedList(new ArrayList<>());

    private PlatformEndpoints() {
    }

    public static void register(StandInServer server) {
        server.register(HOST, "/start", PlatformEndpoints::start);
        server.register(HOST, "/status", PlatformEndpoints::status);
        server.register(HOST, "/account/block", PlatformEndpoints::accountBlock);
        server.register(HOST, "/character", PlatformEndpoints::character);
        server.register(HOST, "/trace", PlatformEndpoints::trace);
        server.register(HOST, "/banner/landing.png", PlatformEndpoints::bannerImage);
        server.register(HOST, "/terms/", PlatformEndpoints::page);
        server.register(HOST, "/cs/", PlatformEndpoints::page);
    }

    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
    }

    private static void start(StandInServer.Exchange ex) throws IOException {
        String app = ex.require("app_id");
        if (app == null) return;
        String version = ex.require("client_version");
        if (version == null) return;
        String lang = ex.param("lang");
        if (!app.equals(appId)) {
            ex.error(400, "CLIENT_INITIALIZING_FAIL", "Unknown app id: " + app);
            return;
        }
        String plain = version.startsWith("aos_") ? version.substring(4) : version;
        if ("force-update".equals(state) || compareVersions(plain, minVersion) < 0) {
            ex.json(map("state", "force-update", "region", region));
        } else if ("maintenance".equals(state)) {
            ex.json(map("state", "maintenance", "region", region, "status", "maintenance",
                    "url", BASE + "/terms/maintenance", "expire", iso(maintenanceEnd)));
        } else {
            String language = lang == null || lang.isEmpty() ? "ko" : lang;
            Map<String, Object> banner = map("name", "landing-" + iso(new Date()).substring(0, 10),
                    "begin", iso(new Date(System.currentTimeMillis() - 86400_000L)),
                    "end", iso(new Date(System.currentTimeMillis() + 86400_000L)),
                    "resource", BASE + "/banner/landing.png", "content_type", "image/png",
                    "action", map("type", "WB", "url", BASE + "/terms/event", "button", "Go"));
            ex.json(map("state", "regular", "region", region, "nation", region, "language", language,
                    "process", process.isEmpty() ? new String[0] : process.split(","),
                    "banner", new Object[]{banner},
                    "resources", map(
                            "approval", map("service", BASE + "/terms/service", "private", BASE + "/terms/private"),
                            "cs", map("dashboard", BASE + "/cs/dashboard")),
                    "server", gameServer, "store", store));
        }
    }

    private static void status(StandInServer.Exchange ex) throws IOException {
        if (ex.require("region") == null) return;
        if ("maintenance".equals(status) || "maintenance".equals(state)) {
            ex.json(map("status", "off", "url", BASE + "/terms/maintenance",
                    "message", "The server is under maintenance.", "time", maintenanceEnd.getTime() / 1000));
        } else {
            ex.json(map("status", "on"));
        }
    }

    /** EG id of the request's token, or null after answering the error. */
    private static String account(StandInServer.Exchange ex) throws IOException {
        String token = ex.require("eg_token");
        if (token == null) return null;
        String egId = StandInServer.TOKENS.get(token);
        if (egId == null) ex.error(401, "ACCOUNT_NOT_EXIST", "Unknown or expired token.");
        return egId;
    }

    private static void accountBlock(StandInServer.Exchange ex) throws IOException {
        String egId = account(ex);
        if (egId == null) return;
        String blocked = BLOCKED.get(egId);
        if (blocked == null) {
            ex.json(map("code", "ok", "message", "", "expired_date", ""));
        } else {
            ex.json(map("code", "blocked", "message", blocked,
                    "expired_date", iso(new Date(System.currentTimeMillis() + 7 * 86400_000L))));
        }
    }

    private static void character(StandInServer.Exchange ex) throws IOException {
        if (ex.require("region") == null) return;
        String egId = ex.require("eg_id");
        if (egId == null) return;
        String name = CHARACTERS.get(egId);
        if (name == null) ex.error(404, "API_CHARACTER_INFO", "No character for " + egId);
        else ex.json(map("character", name));
    }

    private static void trace(StandInServer.Exchange ex) throws IOException {
        Map<String, String> fields = ex.params();
        if (ex.require("trace_type") == null || ex.require("dev_device_id") == null) return;
        TRACES.add(Map.copyOf(fields));
        System.out.println("[stand-in] trace " + fields.get("trace_type") + " from " + fields.get("dev_device_id")
                + ": " + String.valueOf(fields.get("data_stack_trace")).split("\n")[0]);
        ex.json(map("message", "accepted"));
    }

    private static void bannerImage(StandInServer.Exchange ex) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 36; y++)
            for (int x = 0; x < 64; x++) image.setRGB(x, y, new Color(x * 4, y * 7, 128).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        ex.send(200, "image/png", out.toByteArray());
    }

    private static void page(StandInServer.Exchange ex) throws IOException {
        String title = ex.path().substring(ex.path().lastIndexOf('/') + 1);
        ex.send(200, "text/html; charset=utf-8",
                ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1></body></html>")
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Compares dotted versions numerically ("1.10" > "1.9"); non-numeric parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
