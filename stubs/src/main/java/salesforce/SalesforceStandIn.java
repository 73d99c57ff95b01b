// Stand-in for Salesforce's REST API: a small in-memory server for running and testing the
// connector; not the real service. It serves an org loaded from a JSON file: OAuth password login
// and revoke, a SOQL subset with paging, sObject list/describe/CRUD/upsert, and Apex REST RemoveEvents.
package salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SalesforceStandIn {
    static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    private static final XmlMapper XML = new XmlMapper();
    private static final int MAX_CURSORS = 200;

    /** An answer: status, content type (null when there is no body) and body. */
    private record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, JsonNode node) {
            try {
                return new Reply(status, "application/json", JSON.writeValueAsBytes(node));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
        }

        static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }
    }

    private final Org org;
    private final double sessionSeconds;
    private final int pageSize;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    /** Live sessions: token to the System.nanoTime() at which it was issued. */
    private final Map<String, Long> sessions = new HashMap<>();
    /** Query results kept for their further pages, by query locator (the latest MAX_CURSORS). */
    private final Map<String, Soql.Result> cursors = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Soql.Result> eldest) {
            return size() > MAX_CURSORS;
        }
    };
    private long cursorCounter;

    /** Loads the org and starts serving on the port (0: any free one). sessionSeconds 0: sessions never expire. */
    public SalesforceStandIn(int port, Path orgFile, double sessionSeconds, int pageSize) {
        if (pageSize < 1) throw new IllegalArgumentException("page size must be at least 1");
        try {
            this.org = Org.load(orgFile);
            this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.sessionSeconds = sessionSeconds;
        this.pageSize = pageSize;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "salesforce-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Arguments: port (0 for any), org file, session lifetime in seconds (0: no expiry), [query page size, default 2000]. */
    public static void main(String[] args) {
        SalesforceStandIn s = new SalesforceStandIn(Integer.parseInt(args[0]), Path.of(args[1]),
                Double.parseDouble(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 2000);
        System.out.println(s.getBaseUrl());
        System.out.flush();
        try {
            Thread.currentThread().join(); // serve until killed
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(ex.getRequestMethod().toUpperCase(Locale.ROOT), ex.getRequestURI().getRawPath(),
                        ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
            } catch (ApiError e) {
                reply = error(e);
            } catch (RuntimeException e) {
                reply = error(new ApiError(500, "UNKNOWN_EXCEPTION", String.valueOf(e)));
            }
            if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (IOException e) {
            // the client went away; nothing to answer
        } finally {
            ex.close();
        }
    }

    private static Reply error(ApiError e) {
        ArrayNode a = JSON.createArrayNode();
        a.addObject().put("message", e.getMessage()).put("errorCode", e.errorCode);
        return Reply.json(e.status, a);
    }

    private static void allow(String method, String... allowed) {
        if (!Arrays.asList(allowed).contains(method)) {
            throw new ApiError(405, "METHOD_NOT_ALLOWED",
                    "HTTP Method '" + method + "' not allowed. Allowed are " + String.join(",", allowed));
        }
    }

    /** Path segments, URL-decoded, without the leading empty one or trailing slashes. */
    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (s.isEmpty() && out.isEmpty()) continue;
            try {
                out.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw ApiError.notFound();
            }
        }
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    /** Form fields from a query string and/or a form-encoded body ('+' is a space). */
    private static Map<String, String> form(String... parts) {
        Map<String, String> out = new HashMap<>();
        for (String part : parts) {
            if (part == null) continue;
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                try {
                    out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // a malformed pair is skipped
                }
            }
        }
        return out;
    }

    private static JsonNode parseJson(byte[] body) {
        try {
            return JSON.readTree(body);
        } catch (IOException e) {
            String m = e instanceof JsonProcessingException j ? j.getOriginalMessage() : e.getMessage();
            throw new ApiError(400, "JSON_PARSER_ERROR", m);
        }
    }

    // ---- routing (one request at a time touches the org, the sessions and the cursors)

    private synchronized Reply route(String method, String rawPath, String rawQuery, Headers headers, byte[] body) {
        List<String> seg = segments(rawPath);
        if (seg.size() == 3 && seg.get(0).equals("services") && seg.get(1).equals("oauth2")) {
            if (seg.get(2).equals("token")) {
                allow(method, "POST");
                return token(form(rawQuery, new String(body, StandardCharsets.UTF_8)));
            }
            if (seg.get(2).equals("revoke")) {
                allow(method, "POST");
                String token = form(rawQuery, new String(body, StandardCharsets.UTF_8)).get("token");
                if (token != null) sessions.remove(token);
                return Reply.empty(200);
            }
        }
        authorize(headers);
        if (seg.size() == 3 && seg.get(0).equals("services") && seg.get(1).equals("apexrest")
                && seg.get(2).equalsIgnoreCase("RemoveEvents")) {
            allow(method, "POST");
            return removeEvents(headers.getFirst("Content-Type"), body);
        }
        if (seg.size() >= 4 && seg.get(0).equals("services") && seg.get(1).equals("data")
                && seg.get(2).matches("v\\d+\\.\\d+")) {
            return data(method, seg.get(2), seg.subList(3, seg.size()), rawQuery, body);
        }
        throw ApiError.notFound();
    }

    private Reply token(Map<String, String> f) {
        if (!org.clientId.equals(f.get("client_id")) || !org.clientSecret.equals(f.get("client_secret"))) {
            return oauthError("invalid_client_id", "client identifier invalid");
        }
        if (!"password".equals(f.get("grant_type")) || !org.username.equalsIgnoreCase(f.getOrDefault("username", ""))
                || !(org.password + org.securityToken).equals(f.get("password"))) {
            return oauthError("invalid_grant", "authentication failure");
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, System.nanoTime());
        // The signature here is just random bytes, unlike Salesforce, which signs the id and
        // issued_at with the client secret by HMAC-SHA256, so a client that checks the signature
        // fails against this stub.
        random.nextBytes(bytes);
        ObjectNode o = JSON.createObjectNode();
        o.put("access_token", token)
                .put("instance_url", baseUrl)
                .put("id", baseUrl + "/id/" + org.orgId + "/" + org.userId)
                .put("token_type", "Bearer")
                .put("issued_at", Long.toString(System.currentTimeMillis()))
                .put("signature", Base64.getEncoder().encodeToString(bytes));
        return Reply.json(200, o);
    }

    private static Reply oauthError(String error, String description) {
        ObjectNode o = JSON.createObjectNode();
        o.put("error", error).put("error_description", description);
        return Reply.json(400, o);
    }

    private void authorize(Headers headers) {
        String auth = headers.getFirst("Authorization");
        String token = null;
        if (auth != null) {
            String[] parts = auth.trim().split("\\s+", 2);
            if (parts.length == 2 && parts[0].equalsIgnoreCase("Bearer")) token = parts[1];
        }
        Long issued = token == null ? null : sessions.get(token);
        // A session's lifetime here counts from when it was issued, unlike Salesforce, whose
        // session timeout counts from the last activity, so a session in steady use still expires
        // in this stub.
        if (issued != null && sessionSeconds > 0 && System.nanoTime() - issued >= (long) (sessionSeconds * 1e9)) {
            sessions.remove(token);
            issued = null;
        }
        if (issued == null) throw new ApiError(401, "INVALID_SESSION_ID", "Session expired or invalid");
    }

    private Reply removeEvents(String contentType, byte[] body) {
        JsonNode n;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("xml")) {
            try {
                n = XML.readTree(body);
            } catch (IOException e) {
                throw new ApiError(400, "XML_PARSER_ERROR", "Unable to parse the XML request body");
            }
        } else {
            n = parseJson(body);
        }
        if (n == null || !n.isObject()) throw new ApiError(400, "JSON_PARSER_ERROR", "The request body must be an object with 'arg'");
        JsonNode arg = n.get("arg");
        Org.SObjectType t = org.type("AlviTraRequest__c");
        if (arg != null && !arg.isNull() && t != null) {
            for (String id : arg.asText().split(",")) {
                if (!id.isBlank()) t.records.remove(id.trim());
            }
        }
        return new Reply(200, "application/json", "\"Done\"".getBytes(StandardCharsets.UTF_8));
    }

    // ---- /services/data/vNN.N/...

    private Reply data(String method, String v, List<String> rest, String rawQuery, byte[] body) {
        String first = rest.get(0);
        if (first.equals("query")) {
            allow(method, "GET");
            if (rest.size() == 1) return page(Soql.run(form(rawQuery).get("q"), org, v), v);
            if (rest.size() == 2) return nextPage(rest.get(1), v);
            throw ApiError.notFound();
        }
        if (!first.equals("sobjects")) throw ApiError.notFound();
        if (rest.size() == 1) {
            allow(method, "GET");
            return sobjects(v);
        }
        Org.SObjectType t = org.type(rest.get(1));
        if (t == null || rest.size() > 4) throw ApiError.notFound();
        if (rest.size() == 2) {
            allow(method, "POST");
            return created(org.insert(t, parseJson(body), null, null), false);
        }
        if (rest.size() == 3 && rest.get(2).equals("describe")) {
            allow(method, "GET");
            return describe(t);
        }
        if (rest.size() == 3) {
            allow(method, "GET", "PATCH", "DELETE");
            String id = rest.get(2);
            Map<String, Object> rec = t.records.get(id);
            if (rec == null) throw ApiError.notFound();
            switch (method) {
                case "GET":
                    ObjectNode o = Soql.attributes(t, id, v);
                    for (Org.Field f : t.fields) o.set(f.name, Org.toJson(rec.get(f.name)));
                    return Reply.json(200, o);
                case "PATCH":
                    org.update(t, rec, parseJson(body));
                    return Reply.empty(204);
                default:
                    // The record is dropped outright in this stub, unlike Salesforce, which moves
                    // a deleted record to the Recycle Bin and marks it IsDeleted.
                    t.records.remove(id);
                    return Reply.empty(204);
            }
        }
        allow(method, "PATCH");
        return upsert(t, rest.get(2), rest.get(3), body);
    }

    private Reply upsert(Org.SObjectType t, String fieldName, String value, byte[] body) {
        Org.Field f = t.field(fieldName);
        if (f == null) {
            throw new ApiError(404, "NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + fieldName);
        }
        if (!f.externalId) {
            throw new ApiError(400, "INVALID_FIELD", "Field " + f.name + " is not an external ID field on " + t.name);
        }
        JsonNode json = parseJson(body);
        // When several records match, only the first is updated here, unlike Salesforce, which
        // answers 300 with the matching records and changes none.
        List<Map<String, Object>> found = t.records.values().stream()
                .filter(rec -> value.equals(String.valueOf(rec.get(f.name)))).toList();
        if (!found.isEmpty()) {
            org.update(t, found.get(0), json);
            return Reply.empty(204);
        }
        return created(org.insert(t, json, f, value), true);
    }

    private static Reply created(String id, boolean upsert) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", id).put("success", true).putArray("errors");
        if (upsert) o.put("created", true);
        return Reply.json(201, o);
    }

    private Reply page(Soql.Result r, String v) {
        if (r.records().size() <= pageSize) return pageOf(r.records(), r.totalSize(), 0, null, v);
        // Locators here are kept only for the latest MAX_CURSORS queries, with no time limit,
        // unlike Salesforce, where an unused query locator expires after a while.
        String locator = "01g" + String.format("%015d", ++cursorCounter);
        cursors.put(locator, r);
        return pageOf(r.records(), r.totalSize(), 0, locator, v);
    }

    private Reply nextPage(String segment, String v) {
        int dash = segment.lastIndexOf('-');
        Soql.Result c = dash < 0 ? null : cursors.get(segment.substring(0, dash));
        int offset = -1;
        try {
            if (c != null) offset = Integer.parseInt(segment.substring(dash + 1));
        } catch (NumberFormatException e) {
            // invalid below
        }
        if (c == null || offset < 0 || offset > c.records().size()) {
            throw new ApiError(400, "INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        return pageOf(c.records(), c.totalSize(), offset, segment.substring(0, dash), v);
    }

    private Reply pageOf(List<ObjectNode> records, int totalSize, int offset, String locator, String v) {
        int end = Math.min(records.size(), offset + pageSize);
        ObjectNode o = JSON.createObjectNode();
        o.put("totalSize", totalSize).put("done", end >= records.size());
        if (end < records.size()) o.put("nextRecordsUrl", "/services/data/" + v + "/query/" + locator + "-" + end);
        o.putArray("records").addAll(records.subList(offset, end));
        return Reply.json(200, o);
    }

    private Reply sobjects(String v) {
        ObjectNode o = JSON.createObjectNode();
        o.put("encoding", "UTF-8").put("maxBatchSize", 200);
        ArrayNode list = o.putArray("sobjects");
        for (Org.SObjectType t : org.types) {
            String base = "/services/data/" + v + "/sobjects/" + t.name;
            ObjectNode s = list.addObject().put("name", t.name).put("label", t.label).put("keyPrefix", t.keyPrefix);
            s.putObject("urls").put("sobject", base).put("describe", base + "/describe").put("rowTemplate", base + "/{ID}");
        }
        return Reply.json(200, o);
    }

    /**
     * Each field here carries only name, type, nillable, externalId and referenceTo, with no
     * relationshipName, unlike Salesforce, whose describe answers many more properties,
     * relationshipName among them.
     */
    private static Reply describe(Org.SObjectType t) {
        ObjectNode o = JSON.createObjectNode();
        o.put("name", t.name).put("label", t.label).put("keyPrefix", t.keyPrefix);
        ArrayNode fields = o.putArray("fields");
        for (Org.Field f : t.fields) {
            ObjectNode n = fields.addObject().put("name", f.name).put("type", f.type)
                    .put("nillable", f.nillable).put("externalId", f.externalId);
            ArrayNode refs = n.putArray("referenceTo");
            f.referenceTo.forEach(refs::add);
        }
        return Reply.json(200, o);
    }
}
