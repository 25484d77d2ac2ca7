// Stand-in for the app's auth/API server, which cannot be had here. HTTPS on loopback, with a
// certificate for the loopback address made at start by the JDK's keytool; HTTPS clients in the
// same JVM trust it, as a device trusts the real server's. GET ?app=...
// answers the main tunnel address, which is this server itself; a POST with country_list answers
// the countries of data/countries.json; a POST with logout=1 ends the account's session; any other
// POST signs in with user and pass, or pin, against data/accounts.json: status 1 with the tunnel
// settings of the chosen server (server_id) and the tunnel stand-in's address, 2 when the account
// has expired, 7 for unknown credentials. A sign-in waits signInDelay milliseconds first, as a
// slow server does.
// Start: java -cp <test class path> stubs.AuthServer [port [tunnel port [data folder]]]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AuthServer {
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    private static SSLContext tls;
    private final HttpsServer server;
    private final JSONArray countries;
    private final JSONArray accounts;
    private final int tunnelPort;
    /** The accounts signed in: user name, or pin for a pin account. */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public volatile long signInDelay;

    public AuthServer(int port, int tunnelPort, File data) throws Exception {
        this.tunnelPort = tunnelPort;
        countries = new JSONObject(read(new File(data, "countries.json"))).getJSONArray("country_list");
        accounts = new JSONArray(read(new File(data, "accounts.json")));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SSLContext context = tls();
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's auth_url setting takes. */
    public String getUrl() {
        return "https://" + HOST + ":" + server.getAddress().getPort() + "/";
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("auth", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD), "-alias", "auth",
                    "-keyalg", "RSA", "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST, "-validity", "2").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
            KeyStore keys = KeyStore.getInstance(store, STORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            String query = exchange.getRequestURI().getQuery();
            if ("GET".equals(exchange.getRequestMethod()) && query != null && query.startsWith("app=")) {
                answer = new JSONObject().put("ip", HOST).put("port", server.getAddress().getPort()).put("path", "/api/").toString();
            } else if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String account = form.getOrDefault("pin", "").isEmpty() ? form.getOrDefault("user", "") : form.get("pin");
                if (form.containsKey("country_list")) {
                    answer = new JSONObject().put("country_list", countries).toString();
                } else if ("1".equals(form.get("logout"))) {
                    sessions.remove(account);
                    answer = new JSONObject().put("status", 0).toString();
                } else {
                    Thread.sleep(signInDelay);
                    answer = signIn(form, account).toString();
                }
            } else {
                code = 404;
                answer = "{}";
            }
        } catch (JSONException | InterruptedException e) {
            code = 500;
            answer = "{}";
        }
        System.out.println("AuthServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject signIn(Map<String, String> form, String account) throws JSONException {
        boolean byPin = !form.getOrDefault("pin", "").isEmpty();
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject entry = accounts.getJSONObject(i);
            if (byPin ? !entry.getString("pin").equals(form.get("pin"))
                    : !(entry.getString("user").equals(form.get("user")) && entry.getString("pass").equals(form.get("pass")))) {
                continue;
            }
            String expiry = entry.getString("expiry_date");
            if (expiry.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
                return new JSONObject().put("status", 2);
            }
            JSONObject chosen = countries.getJSONObject(0);
            for (int j = 0; j < countries.length(); j++) {
                if (countries.getJSONObject(j).getString("id").equals(form.get("server_id"))) {
                    chosen = countries.getJSONObject(j);
                }
            }
            sessions.add(account);
            return new JSONObject().put("status", 1).put("expiry_date", expiry)
                    .put("tunnel_ip", HOST).put("tunnel_port", tunnelPort)
                    .put("server_id", chosen.getString("id")).put("country", chosen.getString("country"))
                    .put("country_code", chosen.getString("country_code")).put("server_number", chosen.getString("server_number"))
                    .put("tunnel_name", chosen.getString("country_code").toLowerCase() + "-" + chosen.getString("server_number"))
                    .put("protocol", Integer.parseInt(form.getOrDefault("transport_type", "0")))
                    .put("http_host", chosen.getString("http_host"));
        }
        return new JSONObject().put("status", 7);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        AuthServer server = new AuthServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 2557, new File(args.length > 2 ? args[2] : "stubs/data"));
        System.out.println("AuthServer: " + server.getUrl() + " (the app's auth_url setting)");
    }
}
