// A small stand-in for the chat service's web API, for local runs and tests; not the real
// service. It serves HTTPS on 127.0.0.1:443 and answers from the users file:
//   java stubs/ChatService.java stubs
// reads stubs/users.properties and the key store stubs/run/service.p12 (made by stubs/services.sh).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each request by a route built from the module and action query parameters: the login and
 * social login routes hand out random 32-hex-digit tokens kept in memory against a user, the
 * credentials route looks the MobileToken header up among those tokens and returns XMPP details
 * only for donors, and an unknown route gives a JSON error with status 404 while a runtime failure
 * gives one with status 500.
 */
public class ChatService {

    /** One line of the users file: email=pass,xmppUser,xmppPass,donor[,facebookToken]. */
    record User(String email, String pass, String xmppUser, String xmppPass, boolean donor, String facebookToken) {
    }

    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, User> tokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "stubs";
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(dir + "/users.properties")) {
            properties.load(in);
        }
        for (String email : properties.stringPropertyNames()) {
            String[] f = properties.getProperty(email).split(",");
            users.put(email, new User(email, f[0], f[1], f[2], Boolean.parseBoolean(f[3]), f.length > 4 ? f[4] : null));
        }

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir + "/run/service.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ChatService::handle);
        server.start();
        System.out.println("Chat service stand-in on https://127.0.0.1:443 with " + users.size() + " users");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code;
        String body;
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String route = query.get("module") + "/" + query.getOrDefault("action", "");
            User user;
            switch (route) {
                case "Homepage.Login/": {
                    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    user = users.get(form.get("email"));
                    String inner = user != null && user.pass().equals(form.get("pass"))
                            ? "{\"token\":" + quote(newToken(user)) + "}"
                            : "{\"message\":\"Wrong email or password\"}";
                    code = 200;
                    body = "{\"data\":" + quote(inner) + "}";
                    break;
                }
                case "Chat/GetMobileCred": {
                    String token = exchange.getRequestHeaders().getFirst("MobileToken");
                    user = token == null ? null : tokens.get(token);
                    if (user == null) {
                        code = 401;
                        body = "{\"message\":\"Unknown token\"}";
                    } else if (!user.donor()) {
                        code = 402;
                        body = "{\"message\":\"Donors only\"}";
                    } else {
                        code = 200;
                        body = "{\"xmpp_user\":" + quote(user.xmppUser()) + ",\"xmpp_pass\":" + quote(user.xmppPass()) + "}";
                    }
                    break;
                }
                case "Homepage.Social/Android": {
                    String facebookToken = query.get("token");
                    user = null;
                    for (User u : users.values()) {
                        if (u.facebookToken() != null && u.facebookToken().equals(facebookToken)) {
                            user = u;
                        }
                    }
                    code = user == null ? 401 : 200;
                    body = user == null ? "{\"message\":\"Unknown token\"}"
                            : "{\"data\":{\"token\":" + quote(newToken(user)) + "}}";
                    break;
                }
                case "Login/Forgottenpassword": {
                    Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    boolean known = users.containsKey(form.get("email"));
                    code = known ? 200 : 404;
                    body = known ? "{\"message\":\"Email sent\"}" : "{\"message\":\"Unknown email\"}";
                    break;
                }
                default:
                    code = 404;
                    body = "{\"message\":\"Not found\"}";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "{\"message\":\"Error\"}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String newToken(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user);
        return token.toString();
    }

    /** Decodes "a=1&b=2" (query or form body); null gives an empty map. */
    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A JSON string literal of the text. */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
