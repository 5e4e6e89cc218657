// Stand-in for the wallet server that the SDK talks to (com.telmerex.net.WalletServerClient): a
// plain HTTP server on this machine's loopback address. It answers POST {url}/WalletServer/{Op}
// with the body {"<op>Request":{…}} by {"<op>Response":{"status":{"code":…,"description":…},…}}
// (codes of com.elrevia.params.StatusCodes, 29000 being OK) for the ten operations of the client.
// A request must carry Basic auth with the client id and secret the server was made with, or the
// sessionId cookie that NextOperation sets; otherwise it gets HTTP 401. Wallets, registration
// codes, apps and each wallet's pending work (SYNCHRONISE, EXCHANGE_SE_DATA) are kept in memory.
// It speaks HTTP over a plain server socket (SocketHttpServer).
package com.elrevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class WalletServer extends SocketHttpServer {
    static final int OK = 29000, WALLET_ALREADY_REGISTERED = 49000, REG_ID_NOT_FOUND = 49100,
            REG_ID_INVALID_TOKEN = 49200, REG_ID_UNKNOWN_STATE = 69000, TECHNICAL_ERROR = 69900;

    /** An app on a wallet, as SynchDeviceFromWallet reports it. */
    public static final class App {
        public final String walletAppId, technologyName, seType;
        public final int qualifier;
        public String parentId, appStatus = "DEPLOYED", metadataVersion = "1";
        public JsonObject metadata;

        App(String walletAppId, String technologyName, String seType, int qualifier) {
            this.walletAppId = walletAppId;
            this.technologyName = technologyName;
            this.seType = seType;
            this.qualifier = qualifier;
        }

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("walletAppId", walletAppId);
            o.addProperty("parentId", parentId);
            o.addProperty("qualifier", qualifier);
            o.addProperty("appStatus", appStatus);
            o.addProperty("technologyName", technologyName);
            o.addProperty("seType", seType);
            o.addProperty("metadataVersion", metadataVersion);
            o.add("metadata", metadata);
            return o;
        }
    }

    private static final class Wallet {
        final String walletId;
        String pushId;
        final String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        boolean registered, syncPending;
        final List<App> apps = new ArrayList<>();
        final Map<Long, byte[]> seCommands = new LinkedHashMap<>();

        Wallet(String walletId, String pushId) {
            this.walletId = walletId;
            this.pushId = pushId;
        }
    }

    /** A refused request: answered with this status code and description. */
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final String clientId, clientSecret;
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();
    private final Map<String, String[]> offers = new HashMap<>();
    private final Map<Long, byte[]> seResults = new HashMap<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private final Set<String> sessions = new HashSet<>();
    private long lastOperationId;

    /** Listens on the loopback address; port 0 takes any free port. */
    public WalletServer(int port, String clientId, String clientSecret) throws IOException {
        super(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), "WalletServer");
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The URL to give the SDK (factory or setServerURL). */
    public String getUrl() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + getPort();
    }

    /** Makes walletAppId available to AddAppFromWallet, with its technology and SE type names. */
    public synchronized void offerApp(String walletAppId, String technologyName, String seType) {
        offers.put(walletAppId, new String[] {technologyName, seType});
    }

    /** Deploys an app on a wallet, replacing one of the same id and qualifier, and queues a SYNCHRONISE. */
    public synchronized App deployApp(String walletInstanceId, String walletAppId, String technologyName, String seType, int qualifier) {
        Wallet wallet = wallets.get(walletInstanceId);
        wallet.apps.removeIf(a -> a.walletAppId.equals(walletAppId) && a.qualifier == qualifier);
        App app = new App(walletAppId, technologyName, seType, qualifier);
        wallet.apps.add(app);
        wallet.syncPending = true;
        return app;
    }

    public synchronized List<App> apps(String walletInstanceId) {
        return new ArrayList<>(wallets.get(walletInstanceId).apps);
    }

    /** Wallet instance ids in the order InitiateWalletRegistration made them. */
    public synchronized List<String> walletInstanceIds() {
        return new ArrayList<>(wallets.keySet());
    }

    /** The code that RegisterWallet expects as its token (sent out of band unless confirmationMethod is NONE). */
    public synchronized String registrationCode(String walletInstanceId) {
        return wallets.get(walletInstanceId).code;
    }

    /** Queues data (APDUs) for the wallet's SE: NextOperation answers EXCHANGE_SE_DATA. Returns the operationId. */
    public synchronized long queueSeData(String walletInstanceId, byte[] data) {
        Wallet wallet = wallets.get(walletInstanceId);
        wallet.seCommands.put(++lastOperationId, data.clone());
        return lastOperationId;
    }

    /** The data that ExchangeSEDataResult brought for this operationId, or null. */
    public synchronized byte[] seDataResult(long operationId) {
        return seResults.get(operationId);
    }

    /** The body inside {"<op>Request":…} last received for an operation, or null. */
    public synchronized JsonObject lastRequest(String op) {
        return lastRequests.get(op);
    }

    /** Forgets all sessions: their cookies then get HTTP 401. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    @Override
    protected Object[] respond(String method, String path, Map<String, String> headers, byte[] body) {
        String[] answer;
        try {
            answer = method.equals("POST") && path.startsWith("/WalletServer/")
                    ? answer(path.substring("/WalletServer/".length()), headers, new String(body, StandardCharsets.UTF_8))
                    : new String[] {"404 Not Found", "", null};
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new String[] {"500 Internal Server Error", "", null};
        }
        String head = "HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json\r\n"
                + (answer[2] != null ? "Set-Cookie: sessionId=" + answer[2] + "; Path=/\r\n" : "");
        return new Object[] {head, answer[1].getBytes(StandardCharsets.UTF_8)};
    }

    /** Returns {HTTP status line, body, new session id or null}. */
    private synchronized String[] answer(String op, Map<String, String> headers, String body) {
        String[] ops = {"InitiateWalletRegistration", "RegisterWallet", "UnregisterWallet", "AddAppFromWallet", "RemoveAppFromWallet",
                "UpdatePushId", "NextOperation", "SynchDeviceFromWallet", "ExchangeSEData", "ExchangeSEDataResult"};
        if (!List.of(ops).contains(op)) {
            return new String[] {"404 Not Found", "", null};
        }
        boolean viaSession = sessions.contains(sessionId(headers.get("cookie")));
        if (!viaSession && !(clientId + ":" + clientSecret).equals(basicCredentials(headers.get("authorization")))) {
            return new String[] {"401 Unauthorized", "", null};
        }
        String name = Character.toLowerCase(op.charAt(0)) + op.substring(1);
        JsonObject out = new JsonObject();
        String newSession = null;
        try {
            JsonObject request;
            try {
                request = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject(name + "Request");
            } catch (RuntimeException e) {
                request = null;
            }
            if (request == null) {
                throw new Refusal(TECHNICAL_ERROR, "Malformed request: no " + name + "Request object");
            }
            lastRequests.put(op, request);
            handle(op, request, out);
            if (op.equals("NextOperation") && !viaSession) {
                newSession = UUID.randomUUID().toString();
                sessions.add(newSession);
            }
            out.add("status", status(OK, "OK"));
        } catch (Refusal refusal) {
            out = new JsonObject();
            out.add("status", status(refusal.code, refusal.getMessage()));
        }
        JsonObject root = new JsonObject();
        root.add(name + "Response", out);
        return new String[] {"200 OK", root.toString(), newSession};
    }

    private void handle(String op, JsonObject request, JsonObject out) {
        switch (op) {
            case "InitiateWalletRegistration": {
                String walletId = text(request, "walletId"), pushId = text(request, "registrationId");
                for (Wallet other : wallets.values()) {
                    if (other.registered && pushId != null && pushId.equals(other.pushId) && Objects.equals(walletId, other.walletId)) {
                        throw new Refusal(WALLET_ALREADY_REGISTERED, "The wallet is already registered");
                    }
                }
                Wallet wallet = new Wallet(walletId, pushId);
                String walletInstanceId = UUID.randomUUID().toString();
                wallets.put(walletInstanceId, wallet);
                out.addProperty("walletInstanceId", walletInstanceId);
                if ("NONE".equals(text(request, "confirmationMethod"))) {
                    out.addProperty("token", wallet.code);
                }
                break;
            }
            case "RegisterWallet": {
                Wallet wallet = wallet(request, false);
                if (wallet.registered) {
                    throw new Refusal(WALLET_ALREADY_REGISTERED, "The wallet is already registered");
                }
                if (!wallet.code.equals(text(request, "token"))) {
                    throw new Refusal(REG_ID_INVALID_TOKEN, "Registration code is invalid");
                }
                wallet.registered = true;
                byte[] deviceId = new byte[16];
                RANDOM.nextBytes(deviceId);
                out.addProperty("deviceId", Base64.getEncoder().encodeToString(deviceId));
                break;
            }
            case "UnregisterWallet":
                wallet(request, false);
                wallets.remove(text(request, "walletInstanceId"));
                break;
            case "AddAppFromWallet": {
                Wallet wallet = wallet(request, true);
                String walletAppId = text(request, "walletAppId");
                String[] offer = offers.get(walletAppId);
                if (offer == null) {
                    throw new Refusal(TECHNICAL_ERROR, "Unknown application " + walletAppId);
                }
                int qualifier = 0;
                for (App app : wallet.apps) {
                    if (app.walletAppId.equals(walletAppId)) {
                        qualifier = Math.max(qualifier, app.qualifier + 1);
                    }
                }
                App app = new App(walletAppId, offer[0], offer[1], qualifier);
                // the name/value parameters become the app's custom metadata
                if (request.has("parameters")) {
                    JsonArray meta = new JsonArray();
                    for (JsonElement element : request.getAsJsonArray("parameters")) {
                        JsonObject value = new JsonObject(), attribute = new JsonObject();
                        value.addProperty("stringValue", text(element.getAsJsonObject(), "value"));
                        attribute.addProperty("customParamName", text(element.getAsJsonObject(), "name"));
                        attribute.add("value", value);
                        meta.add(attribute);
                    }
                    app.metadata = new JsonObject();
                    app.metadata.add("meta", meta);
                }
                wallet.apps.add(app);
                wallet.syncPending = true;
                break;
            }
            case "RemoveAppFromWallet": {
                Wallet wallet = wallet(request, true);
                String walletAppId = text(request, "walletAppId");
                int qualifier = request.has("qualifier") ? request.get("qualifier").getAsInt() : 0;
                App app = wallet.apps.stream().filter(a -> a.walletAppId.equals(walletAppId) && a.qualifier == qualifier
                        && !a.appStatus.equals("REMOVED")).findFirst().orElseThrow(
                        () -> new Refusal(TECHNICAL_ERROR, "Unknown application " + walletAppId + "/" + qualifier));
                app.appStatus = "REMOVED";
                wallet.syncPending = true;
                break;
            }
            case "UpdatePushId":
                wallet(request, false).pushId = text(request, "newRegistrationId");
                break;
            case "NextOperation": {
                Wallet wallet = wallet(request, true);
                out.addProperty("operation", wallet.syncPending ? "SYNCHRONISE" : wallet.seCommands.isEmpty() ? "NOP" : "EXCHANGE_SE_DATA");
                break;
            }
            case "SynchDeviceFromWallet": {
                Wallet wallet = wallet(request, true);
                JsonArray list = new JsonArray();
                wallet.apps.forEach(app -> list.add(app.toJson()));
                out.add("walletApplications", list);
                wallet.syncPending = false;
                break;
            }
            case "ExchangeSEData": {
                Iterator<Map.Entry<Long, byte[]>> pending = wallet(request, true).seCommands.entrySet().iterator();
                if (!pending.hasNext()) {
                    throw new Refusal(TECHNICAL_ERROR, "No SE data pending");
                }
                Map.Entry<Long, byte[]> command = pending.next();
                pending.remove();
                out.addProperty("operationId", command.getKey());
                out.addProperty("data", Base64.getEncoder().encodeToString(command.getValue()));
                break;
            }
            default: // ExchangeSEDataResult: the client sends Base64 with line breaks
                seResults.put(request.get("operationId").getAsLong(), Base64.getMimeDecoder().decode(text(request, "data")));
        }
    }

    private Wallet wallet(JsonObject request, boolean registered) {
        Wallet wallet = wallets.get(text(request, "walletInstanceId"));
        if (wallet == null) {
            throw new Refusal(REG_ID_NOT_FOUND, "Registration ID not found");
        }
        if (registered && !wallet.registered) {
            throw new Refusal(REG_ID_UNKNOWN_STATE, "Registration is not complete");
        }
        return wallet;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject status(int code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        return status;
    }

    private static String sessionId(String cookie) {
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("sessionId=")) {
                return part.trim().substring("sessionId=".length());
            }
        }
        return null;
    }

    private static String basicCredentials(String authorization) {
        try {
            return authorization != null && authorization.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
