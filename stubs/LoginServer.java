// Stand-in for the login web service, which can't be had here: a small HTTP server on localhost:8088
// (the port of the app's login_servers setting) that answers LoginService.onLogin for real.
// Run: java stubs/LoginServer.java alice:secret bob:pass ...   (user:password pairs)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers requests to /login on localhost port 8088, checking query fields against the
 * user:password pairs given as arguments. A login passes when k equals md5(md5(password) + "." + t
 * + "." + SECRET_KEY). The status is always 200, and the HTML body holds "accept" with all user
 * names, "reject", or "missing field".
 */
public class LoginServer {

    // the same secret as Utility.getSecretKey()
    static final String SECRET_KEY = "abs33-secret-key";
    static final Map<String, String> users = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] pair = arg.split(":", 2);
            users.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8088), 0);
        server.createContext("/login", LoginServer::login);
        server.start();
        System.out.println("login stand-in on http://localhost:8088/login for " + users.keySet());
    }

    static void login(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String field : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = field.split("=", 2);
            query.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        String answer;
        String missing = null;
        for (String name : new String[]{"f", "u", "k", "v", "t"}) {
            if (!query.containsKey(name)) missing = name;
        }
        String password = users.get(query.get("u"));
        if (missing != null) {
            answer = "missing field " + missing;
        } else if (password != null && md5(md5(password) + "." + query.get("t") + "." + SECRET_KEY).equals(query.get("k"))) {
            StringBuilder players = new StringBuilder("<ul>");
            for (String user : users.keySet()) players.append("<li>").append(user).append("</li>");
            answer = "accept<h1>Welcome " + query.get("u") + "</h1><p>format " + query.get("f") + "</p>" + players + "</ul>";
        } else {
            answer = "reject";
        }
        byte[] body = ("<html><body>" + answer + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
