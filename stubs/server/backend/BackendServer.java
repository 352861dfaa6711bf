package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's PHP backend (akun/getDataVerif.php, akun/saveDataVerif.php): the data of data.txt,
 * changes in memory. "verify" is the id token of the Firebase stand-in, "uid:+62...", that names nomor_hp.
 */
public class BackendServer {
    public static final int PORT = 8089;
    public final Map<String, Map<String, String>> users = new HashMap<>();
    /** "kode_referral id_android" */
    public final Set<String> referralUses = new HashSet<>();
    private final Map<String, String> setting = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        start(PORT);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        for (String line : Files.readAllLines(Paths.get("stubs/server/backend/data.txt"))) {
            String[] f = line.split("\\s+");
            if (f[0].equals("user")) {
                server.users.put(f[1], new HashMap<>(Map.of("hp", f[2].replace("-", ""), "no_valid", f[3],
                        "status_premium", f[4], "status_referral", f[5], "referral", f[6])));
            } else if (f.length == 2) {
                server.setting.put(f[0], f[1]);
            }
        }
        server.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.http.createContext("/akun/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) p.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = (path.endsWith("/getDataVerif.php") ? getDataVerif(p) : saveDataVerif(p)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String getDataVerif(Map<String, String> p) {
        Map<String, String> user = users.get(p.get("id_user"));
        if (user == null) return "{}";
        return "{\"setting_aplikasi\":{\"verif_hp\":" + setting.get("verif_hp") + "}," + json("status_premium",
                user.get("status_premium"), "status_referral", user.get("status_referral"), "no_valid",
                user.get("no_valid"), "hp", user.get("hp")).substring(1);
    }

    private String saveDataVerif(Map<String, String> p) {
        String id = p.get("id_user"), referral = p.get("kode_referral"), verify = p.get("verify");
        String statusReferral = null;
        if (referral != null) {
            boolean held = false;
            for (String other : users.keySet()) {
                held |= !other.equals(id) && users.get(other).get("referral").equals(referral);
            }
            if (!held) return json("status_referral", "invalid_ref");
            statusReferral = referralUses.add(referral + " " + p.get("id_android")) ? "ok" : "duplikat";
        }
        Map<String, String> user = users.get(id);
        String verifikasi = "ok";
        if (verify != null && !verify.endsWith(p.getOrDefault("nomor_hp", "").replaceFirst("^0", ""))) {
            verifikasi = "gagalid";
        } else if (user == null) {
            verifikasi = "gagal";
        } else {
            user.put("hp", p.getOrDefault("nomor_hp", ""));
            user.put("no_valid", verify != null ? "2" : "0");
        }
        return statusReferral == null ? json("verifikasi_hp", verifikasi)
                : json("status_referral", statusReferral, "verifikasi_hp", verifikasi);
    }

    /** a JSON object of string keys and values */
    private static String json(String... kv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            s.append(i > 0 ? ",\"" : "{\"").append(kv[i]).append("\":\"").append(kv[i + 1].replace("\"", "\\\"")).append('"');
        }
        return s.append('}').toString();
    }
}
