/*
 * Stand-in for the bank's servers, which can't be had here: the login service (/login), the OAuth
 * token service (/oauth) and the signed JSON API (/pinpad and a JSON document store on every other
 * path). For tests and tries on this machine only; it binds 127.0.0.1. Its users, cards, clients
 * and keys come from stubs/bank-data.json.
 */
package bankstub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BankStandIn {

    private final JsonObject data;
    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonElement> documents = new ConcurrentHashMap<>();

    private BankStandIn(int port, JsonObject data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static BankStandIn start(int port, JsonObject data) throws IOException {
        BankStandIn standIn = new BankStandIn(port, data);
        standIn.server.start();
        return standIn;
    }

    public static JsonObject readData(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port (0 for a free one) and, optionally, the data file. */
    public static void main(String[] args) throws Exception {
        BankStandIn standIn = start(Integer.parseInt(args[0]),
                readData(Path.of(args.length > 1 ? args[1] : "stubs/bank-data.json")));
        System.out.println(standIn.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                send(exchange, 200, login(JsonParser.parseString(body).getAsJsonObject()));
            } else if (path.equals("/oauth")) {
                send(exchange, 200, oauth(exchange, JsonParser.parseString(body).getAsJsonObject()));
            } else if (!signed(exchange, body)) {
                send(exchange, 401, null);
            } else if (path.equals("/pinpad")) {
                send(exchange, 200, pinPad(JsonParser.parseString(body).getAsJsonObject()));
            } else {
                store(exchange, path, body);
            }
        } catch (Exception e) {
            send(exchange, 400, null);
        }
    }

    private JsonObject login(JsonObject request) throws Exception {
        JsonElement known = data.getAsJsonObject("users").get(request.get("userName").getAsString());
        if (known == null) {
            return reply("14", "Pengguna tidak dijumpai", "User not found");
        }
        if (!known.getAsString().equals(decrypt(request.get("password").getAsString()))) {
            return reply("55", "Kata laluan salah", "Wrong password");
        }
        String forType = request.has("transactionTypeId") ? " " + request.get("transactionTypeId").getAsInt() : "";
        return reply("00", "Log masuk berjaya" + forType, "Login successful" + forType);
    }

    private static JsonObject reply(String code, String messageIN, String messageEN) {
        JsonObject reply = new JsonObject();
        reply.addProperty("responseCode", code);
        reply.addProperty("descErrorCode", messageIN);
        reply.addProperty("descErrorCodeEN", messageEN);
        return reply;
    }

    private JsonObject oauth(HttpExchange exchange, JsonObject request) throws Exception {
        String client = exchange.getRequestHeaders().getFirst("maybank-oauth-authorization");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        String grantType = request.has("maybank-grant-type") ? request.get("maybank-grant-type").getAsString() : "";
        String[] idAndSecret = new String(Base64.getDecoder().decode(client), StandardCharsets.UTF_8).split(":", 2);
        JsonElement secret = data.getAsJsonObject("clients").get(idAndSecret[0]);
        String expected = hmac(client, sha256Hex(client.toLowerCase()) + ":" + timestamp + ":" + grantType);
        JsonObject reply = new JsonObject();
        if (secret == null || idAndSecret.length < 2 || !secret.getAsString().equals(idAndSecret[1])) {
            reply.addProperty("responseCode", "01");
            reply.addProperty("responseMessageIN", "Klien tidak sah");
            reply.addProperty("responseMessageEN", "Invalid client");
        } else if (!grantType.equals("client_credentials")) {
            reply.addProperty("responseCode", "02");
            reply.addProperty("responseMessageIN", "Jenis geran tidak disokong");
            reply.addProperty("responseMessageEN", "Unsupported grant type");
        } else if (!expected.equals(exchange.getRequestHeaders().getFirst("signature"))) {
            reply.addProperty("responseCode", "03");
            reply.addProperty("responseMessageIN", "Tandatangan tidak sah");
            reply.addProperty("responseMessageEN", "Invalid signature");
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject accessToken = new JsonObject();
            accessToken.addProperty("access_token", token);
            accessToken.addProperty("token_type", "Bearer");
            reply.addProperty("responseCode", "00");
            reply.add("dataAccessToken", accessToken);
        }
        return reply;
    }

    /** Bearer token it issued, the API key, and HMAC over METHOD:token:timestamp:sha256hex(body). */
    private boolean signed(HttpExchange exchange, String body) throws Exception {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        String stringToSign = exchange.getRequestMethod() + ":" + token + ":"
                + exchange.getRequestHeaders().getFirst("timestamp") + ":" + sha256Hex(body);
        return tokens.contains(token)
                && data.get("apiKey").getAsString().equals(exchange.getRequestHeaders().getFirst("Maybank-API-Key"))
                && hmac(data.get("hmacSecret").getAsString(), stringToSign)
                        .equals(exchange.getRequestHeaders().getFirst("signature"));
    }

    private JsonObject pinPad(JsonObject request) throws Exception {
        JsonElement pinBlock = data.getAsJsonObject("cards").get(request.get("cardNo").getAsString());
        JsonObject reply = new JsonObject();
        if (pinBlock == null) {
            reply.addProperty("responseCode", "14");
            reply.addProperty("descErrorCode", "Card not found");
        } else if (!pinBlock.getAsString().equals(decrypt(request.get("pinBlock").getAsString()))) {
            reply.addProperty("responseCode", "55");
            reply.addProperty("descErrorCode", "Wrong PIN");
        } else {
            Gson gson = new Gson();
            JsonObject verification = new JsonObject();
            verification.addProperty("id", UUID.randomUUID().toString());
            verification.add("transactionType", request.get("transactionTypeId"));
            verification.add("validationRefId", request.get("transactionRefNumber"));
            verification.add("transactionDate", gson.toJsonTree(new Date()));
            verification.add("verifyTransactionDate", gson.toJsonTree(new Date()));
            reply.addProperty("responseCode", "00");
            reply.addProperty("descErrorCode", "PIN verified");
            reply.add("data", verification);
        }
        return reply;
    }

    private void store(HttpExchange exchange, String path, String body) throws IOException {
        JsonElement stored = documents.get(path);
        switch (exchange.getRequestMethod()) {
            case "POST":
                documents.put(path, JsonParser.parseString(body));
                send(exchange, 200, documents.get(path));
                break;
            case "PATCH":
                if (stored == null) {
                    send(exchange, 404, null);
                    break;
                }
                JsonParser.parseString(body).getAsJsonObject().entrySet()
                        .forEach(field -> stored.getAsJsonObject().add(field.getKey(), field.getValue()));
                send(exchange, 200, stored);
                break;
            case "GET":
                send(exchange, stored == null ? 404 : 200, stored);
                break;
            case "DELETE":
                send(exchange, documents.remove(path) == null ? 404 : 204, null);
                break;
            default:
                send(exchange, 405, null);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonElement reply) throws IOException {
        byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(data.get("aesKey").getAsString().getBytes(StandardCharsets.UTF_8), "AES"));
        try {
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
