// Stand-in for the app's backend, which can't be had: the calls of api/config/APIEndpoints over the JDK's HTTP server, worked out on the data of seed.json.
package com.garnelin.kwikpay.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.garnelin.kwikpay.stubserver.Ledger.n;
import static com.garnelin.kwikpay.stubserver.Ledger.s;
import static com.garnelin.kwikpay.stubserver.Ledger.visible;

/**
 * Every call is a POST (or GET) of form fields to /api/&lt;endpoint name&gt;; stubs/server/README.md
 * lists the fields and replies. Configuration calls need no session; customer calls need the
 * Token that authenticateuser gave, or get 401.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18089;
    private static final String PREFIX = "/api/";

    /** A refusal: an HTTP status with its reason. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static class Session {
        final long customerID;
        final long expires;

        Session(long customerID, long expires) {
            this.customerID = customerID;
            this.expires = expires;
        }
    }

    private final HttpServer http;
    private final Ledger ledger;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Gson gson = new Gson();

    private StubServer(int port, JsonObject seed) throws IOException {
        ledger = new Ledger(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One thread (the dispatcher) handles every call, so the data needs no locks.
        http.createContext(PREFIX, this::handle);
        http.start();
    }

    /** Starts on the port with the data of stubs/server/seed.json (or the file named by -Dstubserver.seed). */
    public static StubServer start(int port) throws IOException {
        Path seed = Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
        return new StubServer(port, JsonParser.parseString(Files.readString(seed)).getAsJsonObject());
    }

    public void stop() {
        http.stop(0);
    }

    /** The customer with this mobile as kept here, its own "_" keys too (for tests: what the app's calls did); null if none. */
    public JsonObject customerWithMobile(String mobile) {
        return ledger.findByMobile(mobile);
    }

    /** The bytes of a kept document (as GET documents/id gives them); null if none. */
    public byte[] document(long id) {
        return ledger.documentData(id);
    }

    /** The push tokens messagingregistration keeps for the customer (what a push would go to). */
    public List<String> pushTokens(long customerID) {
        List<String> tokens = new ArrayList<>();
        JsonObject customer = ledger.customer(customerID);
        if (customer != null && customer.has("_PushTokens"))
            customer.getAsJsonArray("_PushTokens").forEach(token -> tokens.add(token.getAsString()));
        return tokens;
    }

    /** For tests: an account's recorded lines, their "_" keys too (e.g. _Latitude), newest first. */
    public List<JsonObject> accountLines(long accountID) {
        return ledger.history(accountID, 36500);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stub server at http://localhost:" + port + PREFIX + " (Ctrl-C ends it)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> p = params(exchange);
            if (name.startsWith("documents/")) {
                body = ledger.documentData(number(name.substring("documents/".length())));
                if (body == null) throw new Refused(404, "No document " + name);
                type = "application/octet-stream";
            } else {
                body = gson.toJson(answer(name, p, exchange)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused r) {
            status = r.status;
            JsonObject error = new JsonObject();
            error.addProperty("ResponseCode", String.valueOf(r.status));
            error.addProperty("ErrorMessage", r.getMessage());
            body = gson.toJson(error).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(String name, Map<String, String> p, HttpExchange exchange) throws Refused {
        JsonObject seed = ledger.seed;
        switch (name) {
            // Configuration, asked before any login.
            case "loadsystemsettings": {
                JsonObject settings = new JsonObject();
                for (String key : new String[]{"Configuration", "CurrencyInfo", "Languages", "GenderISO", "AddressTypes",
                        "ValidNumberSettings", "KYCInfo", "ProductInputs"})
                    settings.add(key, seed.get(key));
                return settings;
            }
            case "getallKYClistfull":
                return seed.get("KYCInfo");
            case "GetBillProductInputs":
                return seed.get("ProductInputs");
            case "getbillproducts":
                return visibleArray(Ledger.list(seed, "Products"));
            case "gettranslations":
                return seed.get("Translations");
            case "getTransactionTypes":
                return seed.get("TransactionTypes");
            case "loadmappoints":
                return seed.get("MapPoints");
            case "LoadMapPointsBoxed":
                return one(mapBox(decimal(p, "SouthLat"), decimal(p, "WestLng"), decimal(p, "NorthLat"), decimal(p, "EastLng")));

            // The session.
            case "authenticateuser": {
                JsonObject customer = ledger.customerByLogin(p.getOrDefault("UniqueID", ""));
                if (customer == null || !s(customer, "_Password").equals(p.get("Password")) || !s(customer, "_Pin").equals(p.get("PIN")))
                    throw new Refused(401, "Unique ID, password or PIN not known");
                String token = UUID.randomUUID().toString();
                long seconds = n(seed, "SessionSeconds");
                sessions.put(token, new Session(n(customer, "ID"), System.currentTimeMillis() + seconds * 1000));
                JsonObject reply = new JsonObject();
                reply.addProperty("CustomerID", n(customer, "ID"));
                reply.addProperty("Token", token);
                reply.addProperty("ExpiresIn", seconds);
                return one(reply);
            }
            case "logoutuser": {
                session(p);
                sessions.remove(p.get("Token"));
                JsonObject reply = new JsonObject();
                reply.addProperty("LoggedOut", true);
                return one(reply);
            }
            case "messagingregistration": {
                JsonObject customer = ledger.customer(session(p));
                boolean register = Boolean.parseBoolean(p.get("Register"));
                String pushToken = p.getOrDefault("PushToken", "");
                if (pushToken.isEmpty()) throw new Refused(400, "PushToken missing");
                JsonObject reply = new JsonObject();
                reply.addProperty("Registered", ledger.registerPush(customer, pushToken, register));
                reply.addProperty("Message", register ? "Push messages on" : "Push messages off");
                return one(reply);
            }

            // The logged-in customer's own data.
            case "getaccountlistall":
                return visibleArray(ledger.accountsOf(session(p)));
            case "getcustomerinfo":
                return visible(ledger.customer(session(p)));
            case "gettransaction": {
                JsonObject account = ownAccount(p);
                return visibleArray(ledger.history(n(account, "ID"), number(p, "Days")));
            }
            case "getCustomerVouchers":
                return visibleArray(ledger.vouchersOf(session(p)));
            case "coretransaction": {
                JsonObject account = ownAccount(p);
                List<String> parameters = new ArrayList<>();
                try {
                    JsonParser.parseString(p.getOrDefault("Parameters", "")).getAsJsonArray().forEach(v -> parameters.add(v.getAsString()));
                } catch (RuntimeException e) {
                    throw new Refused(400, "Parameters must be a JSON array of strings");
                }
                return one(ledger.transaction(account, p.getOrDefault("PIN", ""), parameters, Instant.now()));
            }
            case "uploaddocument": {
                session(p);
                JsonObject customer = ledger.customer(number(p, "AttachToID"));
                if (customer == null) throw new Refused(404, "No customer " + p.get("AttachToID"));
                byte[] data;
                try {
                    data = Base64.getUrlDecoder().decode(p.getOrDefault("Data", ""));
                } catch (IllegalArgumentException e) {
                    throw new Refused(400, "Data is not URL-safe Base64");
                }
                if (data.length == 0) throw new Refused(400, "Data missing");
                String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + PREFIX;
                JsonObject doc = ledger.keepDocument(customer, p, data, address);
                JsonObject reply = new JsonObject();
                reply.addProperty("FileName", s(doc, "FileName"));
                reply.addProperty("Url", s(doc, "Url"));
                return one(reply);
            }
            case "SaveTransactionPosition": {
                JsonObject account = ownAccount(p);
                double latitude = decimal(p, "Latitude");
                double longitude = decimal(p, "Longitude");
                if (!ledger.savePosition(number(p, "HeaderID"), n(account, "ID"), latitude, longitude))
                    throw new Refused(404, "No transaction " + p.get("HeaderID") + " on account " + n(account, "ID"));
                JsonObject reply = new JsonObject();
                reply.addProperty("HeaderID", number(p, "HeaderID"));
                reply.addProperty("AccountID", n(account, "ID"));
                reply.addProperty("Latitude", latitude);
                reply.addProperty("Longitude", longitude);
                return one(reply);
            }
            default:
                throw new Refused(404, "No call " + name);
        }
    }

    /** The customer of a valid session; a CustomerID sent along must be that customer. */
    private long session(Map<String, String> p) throws Refused {
        Session session = sessions.get(p.getOrDefault("Token", ""));
        if (session == null || session.expires < System.currentTimeMillis()) {
            sessions.remove(p.getOrDefault("Token", ""));
            throw new Refused(401, "No valid session");
        }
        if (p.containsKey("CustomerID") && number(p, "CustomerID") != session.customerID)
            throw new Refused(403, "Not the logged-in customer");
        return session.customerID;
    }

    /** The account named by AccountID, which must belong to the session's customer. */
    private JsonObject ownAccount(Map<String, String> p) throws Refused {
        long customerID = session(p);
        JsonObject account = ledger.account(number(p, "AccountID"));
        if (account == null || n(account, "CustomerID") != customerID)
            throw new Refused(403, "Not an account of the logged-in customer");
        return account;
    }

    /** The map points inside the box, and how many of each type. */
    private JsonObject mapBox(double south, double west, double north, double east) {
        JsonObject counts = new JsonObject();
        for (String type : new String[]{"AGENT", "MERCHANT", "TELLER"})
            counts.addProperty(type, 0);
        JsonArray points = new JsonArray();
        for (JsonObject point : Ledger.list(ledger.seed, "MapPoints")) {
            double lat = point.get("Lat").getAsDouble();
            double lng = point.get("Lng").getAsDouble();
            // A box across the 180th meridian has its west edge east of its east edge.
            boolean inLng = west <= east ? lng >= west && lng <= east : lng >= west || lng <= east;
            if (lat >= south && lat <= north && inLng) {
                points.add(point);
                String type = s(point, "AccountType");
                counts.addProperty(type, n(counts, type) + 1);
            }
        }
        JsonObject box = new JsonObject();
        box.add("Counts", counts);
        box.add("Points", points);
        return box;
    }

    private static JsonArray one(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static JsonArray visibleArray(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items)
            array.add(visible(item));
        return array;
    }

    /** Form fields of the query and of a url-encoded body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            p.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static long number(Map<String, String> p, String key) throws Refused {
        if (!p.containsKey(key)) throw new Refused(400, key + " missing");
        return number(p.get(key));
    }

    private static double decimal(Map<String, String> p, String key) throws Refused {
        try {
            return Double.parseDouble(p.getOrDefault(key, ""));
        } catch (NumberFormatException e) {
            throw new Refused(400, key + " is not a number: " + p.get(key));
        }
    }

    private static long number(String value) throws Refused {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Refused(400, "Not a whole number: " + value);
        }
    }
}
