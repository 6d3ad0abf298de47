// Replaces the app's server: the real server cannot be had, so this in-memory stand-in serves the
// contract of shared/backend.md over https on 127.0.0.1:443 for tests and local runs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server object: its settings (public fields a test may change before a job runs), start and
 * stop, and the HTTP plumbing. Every start() gets fresh state; the endpoints live in {@link Api}.
 */
public final class StubServer {
    // ---- settings ----
    /** Commission to the level-1 and level-2 inviter, as a share of the coins earned. */
    public double level1Rate = 0.10, level2Rate = 0.05;
    /** Rewarded-video scenes granted through /api/ad/ssv and /api/ad/watch. */
    public int earnReward = 200, earnDailyLimit = 10, earnCooldownSec = 30;
    public int staminaReward = 100, staminaDailyLimit = 10, staminaCooldownSec = 30;
    /** A turntable reward is a random amount in [min, max]. */
    public int turntableMinReward = 50, turntableMaxReward = 500, turntableDailyLimit = 10, turntableCooldownSec = 30;
    /** Check-in reward by streak day (day 1 first); a longer streak keeps the last value. */
    public int[] checkinRewards = {100, 150, 200, 250, 300, 400, 500};
    public int treasureCount = 5, treasureCooldownSec = 60, treasureReward = 300;
    /** Punch reward per punch type (the app's four slots). */
    public final Map<String, Integer> punchRewards = new LinkedHashMap<>();
    /** Ad code ids per scene, sent by /api/ad/daily-status; /api/ad/ssv maps a code id back to its scene. */
    public final Map<String, String> adCodeIds = new LinkedHashMap<>();
    public final Map<String, String> gdtCodeIds = new LinkedHashMap<>();
    public final Map<String, String> mediationCodeIds = new LinkedHashMap<>();
    /** HMAC-SHA256 key of the /api/ad/watch signature; equal to the app's AD_WATCH_SECRET. */
    public String adWatchSecret = "AD_WATCH_SECRET_PLACEHOLDER";
    /** A /api/ad/watch report whose ts (s) is further than this from now is refused. */
    public int watchMaxSkewSec = 600;

    // ---- what arrived, for tests ----
    public final List<Map<String, Object>> crashReports = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> fallbackLogs = Collections.synchronizedList(new ArrayList<>());

    private final Api api = new Api(this);
    private HttpsServer server;
    private ExecutorService pool;

    private StubServer() {
        punchRewards.put("punch_breakfast", 100);
        punchRewards.put("punch_lunch", 100);
        punchRewards.put("punch_dinner", 100);
        punchRewards.put("punch_night", 150);
        for (String s : new String[] {"earn", "checkin", "turntable", "stamina"}) {
            adCodeIds.put(s, "csj-" + s + "-90210");
            gdtCodeIds.put(s, "gdt-" + s + "-40517");
            mediationCodeIds.put(s, "gm-" + s + "-70342");
        }
        mediationCodeIds.put("treasure", "gm-treasure-70342");
    }

    /** Starts a new server with empty state on 127.0.0.1:443 (or the address of the setting stub.server.host). */
    public static StubServer start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer s = new StubServer();
        char[] pass = System.getProperty("stub.server.keypass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.server.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        // Under Robolectric, Conscrypt is provider #1 and a SunJSSE engine fails; serve with it then.
        String provider = Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE";
        SSLContext ssl = SSLContext.getInstance("TLS", provider);
        ssl.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.server.host", "127.0.0.1"), 443), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Test set-up only: credits coins to a registered phone, with a coin log entry. */
    public void addCoins(String phone, long coins) {
        api.addCoins(phone, coins);
    }

    /** Test check only: the deviceId a phone's account was registered with ("" if none was sent). */
    public String deviceIdOf(String phone) {
        return api.deviceIdOf(phone);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.matches("/api/article/thumb/\\d+\\.png")) {
                String color = api.thumbColor(Long.parseLong(path.replaceAll("\\D", "")));
                if (color == null) {
                    send(ex, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/png", png(color));
                }
                return;
            }
            Map<String, String> query = new HashMap<>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) {
                for (String kv : rq.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) query.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
                }
            }
            String token = "";
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
            Map<String, Object> reply;
            try {
                String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                Map<String, Object> body = new HashMap<>();
                if (!raw.isEmpty()) {
                    Object parsed;
                    try {
                        parsed = Json.parse(raw);
                    } catch (IllegalArgumentException e) {
                        throw new Api.Refuse(400, "请求格式错误");
                    }
                    if (parsed instanceof Map) body = Api.cast(parsed);
                }
                reply = api.call(method, path, query, body, token);
            } catch (Api.Refuse r) {
                reply = new LinkedHashMap<>();
                reply.put("code", r.code);
                reply.put("message", r.getMessage());
            }
            if (reply == null) {
                send(ex, 404, "application/json; charset=utf-8",
                        "{\"code\":404,\"message\":\"接口不存在\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        "{\"code\":500,\"message\":\"服务器内部错误\"}".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** A small solid-colour PNG thumbnail. */
    private static byte[] png(String hex) throws java.io.IOException {
        BufferedImage img = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(hex).getRGB();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
