// Stand-in for the app's API server (https://api.app.example): an HTTPS server on this machine.
// /jwt/connection answers HubConnected or HubDisconnected for the posted sessionid and deviceid
// from the hub sessions it holds; /log/loadtime keeps the posted load times. Runs point
// api.app.example at this machine with -Djdk.net.hosts.file and trust the key in the keystore
// named by the system property standin.keystore.
package com.cynedor.app.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<String> loadTimes = new ArrayList<>();
    private final HttpsServer server;

    public ApiServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(System.getProperty("standin.keystore"))));
        server.createContext("/jwt/connection", exchange -> {
            JsonObject body = JsonParser.parseString(read(exchange)).getAsJsonObject();
            String deviceId = sessions.get(body.get("sessionid").getAsString());
            boolean connected = deviceId != null && deviceId.equals(body.get("deviceid").getAsString());
            answer(exchange, 200, connected ? "HubConnected" : "HubDisconnected");
        });
        server.createContext("/log/loadtime", exchange -> {
            String body = read(exchange);
            JsonParser.parseString(body).getAsJsonObject();
            synchronized (loadTimes) {
                loadTimes.add(body);
            }
            answer(exchange, 200, "OK");
        });
        server.start();
    }

    /** The page has connected its hub session for this device. */
    public void openSession(String sessionId, String deviceId) {
        sessions.put(sessionId, deviceId);
    }

    public void closeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    public void stop() {
        server.stop(0);
    }

    public static SSLContext sslContext(String keystorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static String read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
