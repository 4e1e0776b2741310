// Stand-in for the booking API server (https://api.booking-app.example), which can't be reached here:
// HTTPS on 127.0.0.1:443. Sign-in (by stubs/accounts.properties, or with a Facebook id) issues a token; any
// other /api/ path needs "authorization: bearer <issued token>" and answers what it received. Refusals: 401.
package booking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookingApiServer {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Properties accounts = new Properties();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12");
             InputStream accountsFile = new FileInputStream("stubs/accounts.properties")) {
            keyStore.load(in, password);
            accounts.load(accountsFile);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", BookingApiServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("authorization"));
        JSONObject answer;
        try {
            if (path.equals("/api/authenticate")) {
                JSONObject login = new JSONObject(text);
                boolean known = login.optString("password").equals(accounts.getProperty(login.optString("email")));
                answer = known ? token() : refusal("Invalid email or password");
            } else if (path.equals("/api/authenticate-with-facebook")) {
                answer = token();
            } else if (auth.startsWith("bearer ") && tokens.contains(auth.substring(7))) {
                answer = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
                        .put("query", exchange.getRequestURI().getQuery());
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("multipart/form-data")) {
                    multipart(answer, new String(body, StandardCharsets.ISO_8859_1), type.split("boundary=")[1]);
                } else if (!text.isEmpty()) {
                    answer.put("body", new JSONObject(text));
                }
            } else {
                answer = refusal("Session expired, sign in again");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.has("msg") ? 401 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject token() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return new JSONObject(Map.of("token", token));
    }

    private static JSONObject refusal(String msg) {
        return new JSONObject(Map.of("msg", msg));
    }

    /** Fields by name, and each file part's name, file name, type and size */
    private static void multipart(JSONObject answer, String body, String boundary) throws JSONException {
        JSONObject fields = new JSONObject();
        Matcher field = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n([^\r]*)").matcher(body);
        while (field.find()) {
            fields.put(field.group(1), field.group(2));
        }
        JSONArray files = new JSONArray();
        Matcher file = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"\r\nContent-Type: (\\S+)\r\n\r\n").matcher(body);
        while (file.find()) {
            files.put(new JSONObject(Map.of("name", file.group(1), "filename", file.group(2), "type", file.group(3),
                    "size", body.indexOf("\r\n--" + boundary, file.end()) - file.end())));
        }
        answer.put("fields", fields).put("files", files);
    }
}
