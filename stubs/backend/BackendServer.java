// Stand-in for the app's backend (the real one can't be had): the sys/web HTTP API on 127.0.0.1
// with small in-memory accounts and sessions, plus a TCP echo endpoint for the VPN stand-in.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    private static final byte[] CRYPT_KEY = "LingHangCryptKey".getBytes(StandardCharsets.US_ASCII);

    private static class Account {
        final String password;
        final int allowedSessions;
        volatile boolean paid;
        volatile String[] route;

        Account(String password, int allowedSessions) {
            this.password = password;
            this.allowedSessions = allowedSessions;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    // Session key "username|uniqueid" -> the last statuscheck form (its counters)
    private final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    private final Set<String> endedSessions = ConcurrentHashMap.newKeySet();
    private final Set<ServerSocket> vpnListeners = ConcurrentHashMap.newKeySet();
    private final Set<Socket> vpnConnections = ConcurrentHashMap.newKeySet();
    private HttpServer http;

    public BackendServer() {
        // nothing starts before start()
    }

    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(BackendServer::newDaemon));
        http.createContext("/", this::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server
        Thread starter = daemon(http::start);
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void addAccount(String userId, String password, int allowedSessions) {
        accounts.put(userId, new Account(password, allowedSessions));
    }

    public void setPaid(String userId, boolean paid) {
        accounts.get(userId).paid = paid;
    }

    public void setRoute(String userId, String routestr, String gamestr, String areastr, String regionstr, String zonestr, String pnamestr) {
        accounts.get(userId).route = new String[]{routestr, gamestr, areastr, regionstr, zonestr, pnamestr};
    }

    public int sessionCount(String userId) {
        return (int) sessions.values().stream().filter(s -> userId.equals(s.get("username"))).count();
    }

    public void endSessions(String userId) {
        sessions.entrySet().removeIf(e -> userId.equals(e.getValue().get("username")) && endedSessions.add(e.getKey()));
    }

    public int listenVpn(int port) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        vpnListeners.add(listener);
        daemon(() -> {
            try {
                while (true) {
                    Socket s = listener.accept();
                    vpnConnections.add(s);
                    daemon(() -> echo(s));
                }
            } catch (IOException e) {
                vpnListeners.remove(listener);
            }
        });
        return listener.getLocalPort();
    }

    public void dropVpnConnections() {
        for (Socket s : vpnConnections) {
            closeQuietly(s);
        }
        vpnConnections.clear();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        for (ServerSocket l : vpnListeners) {
            closeQuietly(l);
        }
        vpnListeners.clear();
        dropVpnConnections();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        f.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = ex.getRequestURI().getPath();
        String body = switch (path) {
            case "/api/routelist" -> routeList(f);
            case "/api/ipcheck" -> ipCheck(f);
            case "/api/statuscheck" -> statusCheck(f);
            case "/api/stopcheck" -> stopCheck(f);
            case "/api/ipquery" -> ipQuery(f, ex.getRemoteAddress().getAddress().getHostAddress());
            case "/web/maintop" -> page("lh", "<p>LingHang</p>");
            case "/web/webgame" -> codeOk(f.get("userid"), f.get("checkcode"))
                    ? page("webgame", "<p>Web games</p>") : page("denied", "<p>Check code refused</p>");
            default -> null;
        };
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String type = path.startsWith("/web/") ? "text/html" : "application/json";
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    private String routeList(Map<String, String> f) {
        Account a = login(f, "checkcode");
        String[] r = a == null ? null : a.route;
        if (r == null) {
            return json("id", a == null ? "3" : "7");
        }
        return json("id", "ok", "routestr", r[0], "gamestr", r[1], "areastr", r[2], "regionstr", r[3], "zonestr", r[4], "pnamestr", r[5]);
    }

    private String ipCheck(Map<String, String> f) {
        Account a = login(f, "secstr");
        String userId = f.get("UserID");
        String id = a == null ? "3" : !a.paid ? "11" : sessionCount(userId) >= a.allowedSessions ? "10" : "ok";
        if (!id.equals("ok")) {
            return json("id", id);
        }
        return json("id", "ok", "dusername", "vpn_" + userId, "dpassword", encrypt(a.password));
    }

    private String statusCheck(Map<String, String> f) {
        String user = f.get("username");
        String key = user + "|" + f.get("uniqueid");
        Account a = user == null ? null : accounts.get(user);
        String id = !codeOk(user, f.get("secstr")) ? "3" : endedSessions.contains(key) ? "4" : a == null || !a.paid ? "5" : "0";
        if (id.equals("0")) {
            sessions.put(key, f);
        }
        return json("id", id);
    }

    private String stopCheck(Map<String, String> f) {
        String key = f.get("username") + "|" + f.get("uniqueid");
        if (!codeOk(f.get("username"), f.get("secstr"))) {
            return json("id", "3");
        }
        sessions.remove(key);
        endedSessions.remove(key);
        return json("id", "0");
    }

    private String ipQuery(Map<String, String> f, String address) {
        if (!codeOk(f.get("UserID"), f.get("secstr"))) {
            return json("id", "3");
        }
        // The label is Chinese for "public IP: "
        return json("id", "ok", "publicip", address, "publicipalltxt", "\u516c\u7f51IP: " + address);
    }

    // The account named by UserID when both its check code and its password match, else null
    private Account login(Map<String, String> f, String codeField) {
        String userId = f.get("UserID");
        Account a = userId == null ? null : accounts.get(userId);
        boolean ok = a != null && codeOk(userId, f.get(codeField)) && a.password.equals(f.get("Upassword"));
        return ok ? a : null;
    }

    private static boolean codeOk(String userId, String code) {
        return userId != null && checkCode(userId).equals(code);
    }

    private static String checkCode(String userId) {
        return md5(md5(userId).substring(6, 12)).substring(8, 14);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CRYPT_KEY, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> f = new HashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    // A flat JSON object of string values from key, value, key, value, ...
    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i++) {
            sb.append(i == 0 ? "\"" : i % 2 == 1 ? "\":\"" : "\",\"");
            for (char c : (kv[i] == null ? "" : kv[i]).toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append("\"}").toString();
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + content + "</body></html>";
    }

    private void echo(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the connection was dropped
        } finally {
            vpnConnections.remove(s);
        }
    }

    private static Thread newDaemon(Runnable r) {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    }

    private static Thread daemon(Runnable r) {
        Thread t = newDaemon(r);
        t.start();
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
