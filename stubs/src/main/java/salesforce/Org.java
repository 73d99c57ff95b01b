// Stand-in for Salesforce's REST API: a small in-memory server for running and testing the
// connector; not the real service. This file holds the org: user, connected app, object types, records.
package salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.TextNode;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The org: not thread-safe, the server serialises access to it. */
final class Org {
    static final List<String> SERVER_SET = List.of("Id", "CreatedDate", "LastModifiedDate",
            "SystemModstamp", "IsDeleted", "CreatedById", "LastModifiedById");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);

    final String orgId, userId, username, password, securityToken, clientId, clientSecret;
    final List<SObjectType> types = new ArrayList<>();
    private final Map<String, SObjectType> byName = new HashMap<>();

    static final class Field {
        final String name, type;
        final boolean nillable, externalId, serverSet;
        final List<String> referenceTo = new ArrayList<>();

        Field(JsonNode n) {
            name = text(n, "name");
            type = n.path("type").asText("string");
            nillable = n.path("nillable").asBoolean(true);
            externalId = n.path("externalId").asBoolean(false);
            serverSet = SERVER_SET.contains(name);
            n.path("referenceTo").forEach(r -> referenceTo.add(r.asText()));
        }

        /** Name of the relationship through this reference field (AccountId: Account, Foo__c: Foo__r). */
        String relationshipName() {
            if (referenceTo.isEmpty()) return null;
            if (name.endsWith("__c")) return name.substring(0, name.length() - 3) + "__r";
            if (name.length() > 2 && name.endsWith("Id")) return name.substring(0, name.length() - 2);
            return null;
        }
    }

    static final class SObjectType {
        final String name, label, keyPrefix;
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> fieldsByName = new HashMap<>();
        /** Records by id, in creation order; each record maps every field name to its value. */
        final Map<String, Map<String, Object>> records = new LinkedHashMap<>();
        long counter;

        SObjectType(JsonNode n) {
            name = text(n, "name");
            label = n.path("label").asText(name);
            keyPrefix = text(n, "keyPrefix");
            for (JsonNode f : n.path("fields")) {
                Field field = new Field(f);
                fields.add(field);
                fieldsByName.put(field.name.toLowerCase(Locale.ROOT), field);
            }
        }

        Field field(String name) {
            return fieldsByName.get(name.toLowerCase(Locale.ROOT));
        }

        Field relationship(String name) {
            for (Field f : fields) {
                if (name.equalsIgnoreCase(f.relationshipName())) return f;
            }
            return null;
        }
    }

    private Org(JsonNode root) {
        orgId = text(root, "orgId");
        JsonNode user = root.path("user");
        userId = text(user, "id");
        username = text(user, "username");
        password = text(user, "password");
        securityToken = user.path("securityToken").asText("");
        JsonNode app = root.path("connectedApp");
        clientId = text(app, "clientId");
        clientSecret = text(app, "clientSecret");
        for (JsonNode o : root.path("objects")) {
            SObjectType t = new SObjectType(o);
            types.add(t);
            byName.put(t.name.toLowerCase(Locale.ROOT), t);
        }
    }

    static Org load(Path file) throws IOException {
        JsonNode root = SalesforceStandIn.JSON.readTree(file.toFile());
        Org org = new Org(root);
        for (JsonNode o : root.path("objects")) {
            SObjectType t = org.type(o.path("name").asText());
            for (JsonNode seed : o.path("records")) { // new ids start past the ids the file gives
                String id = seed.path("Id").asText("");
                if (id.matches(t.keyPrefix + "\\d{15}")) t.counter = Math.max(t.counter, Long.parseLong(id.substring(3)));
            }
            for (JsonNode seed : o.path("records")) {
                Map<String, Object> rec = org.blank(t);
                for (var e : seed.properties()) {
                    Field f = t.field(e.getKey());
                    if (f == null) throw new IllegalArgumentException("Unknown field " + e.getKey() + " on " + t.name);
                    rec.put(f.name, toValue(f, e.getValue()));
                }
                org.fill(rec);
                if (rec.get("Id") == null) rec.put("Id", newId(t));
                t.records.put((String) rec.get("Id"), rec);
            }
        }
        return org;
    }

    private static String text(JsonNode n, String key) {
        if (!n.path(key).isValueNode()) throw new IllegalArgumentException("Org file lacks '" + key + "'");
        return n.path(key).asText();
    }

    SObjectType type(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    static String now() {
        return DATE.format(Instant.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /** Stored form of a JSON value: text, except for boolean fields; null stays null. */
    static Object toValue(Field f, JsonNode v) {
        if (v == null || v.isNull()) return null;
        if ("boolean".equals(f.type)) return v.isBoolean() ? v.booleanValue() : Boolean.parseBoolean(v.asText());
        if (v.isIntegralNumber()) return v.bigIntegerValue().toString();
        if (v.isNumber()) return v.decimalValue().toPlainString();
        return v.asText();
    }

    /**
     * Every non-boolean value goes out as JSON text, so a record read through this stub answers
     * number fields as strings, unlike Salesforce, which answers them as JSON numbers.
     */
    static JsonNode toJson(Object v) {
        if (v == null) return NullNode.instance;
        if (v instanceof Boolean b) return BooleanNode.valueOf(b);
        return TextNode.valueOf(v.toString());
    }

    private Map<String, Object> blank(SObjectType t) {
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Field f : t.fields) rec.put(f.name, null);
        return rec;
    }

    /** Sets the server-set fields (and OwnerId) that a record lacks. */
    private void fill(Map<String, Object> rec) {
        String now = now();
        Object[] defaults = {"CreatedDate", now, "LastModifiedDate", now, "SystemModstamp", now, "IsDeleted", false,
            "CreatedById", userId, "LastModifiedById", userId, "OwnerId", userId};
        for (int i = 0; i < defaults.length; i += 2) {
            if (rec.containsKey(defaults[i]) && rec.get(defaults[i]) == null) rec.put((String) defaults[i], defaults[i + 1]);
        }
    }

    /**
     * Ids here are the key prefix plus fifteen digits with no checksum suffix, and a record is
     * found only by that exact stored id. Salesforce differs: its 18-character ids end in three
     * case-checksum characters, and it also accepts the 15-character form.
     */
    private static String newId(SObjectType t) {
        String id;
        do id = t.keyPrefix + String.format("%015d", ++t.counter); while (t.records.containsKey(id));
        return id;
    }

    /** Checks a create/update body and converts it to stored values by field. */
    private Map<Field, Object> values(SObjectType t, JsonNode body) {
        if (body == null || !body.isObject()) {
            throw new ApiError(400, "JSON_PARSER_ERROR", "The request body must be a JSON object");
        }
        Map<Field, Object> out = new LinkedHashMap<>();
        List<String> readOnly = new ArrayList<>();
        for (var e : body.properties()) {
            if (e.getKey().equals("attributes")) continue;
            Field f = t.field(e.getKey());
            if (f == null) {
                throw new ApiError(400, "INVALID_FIELD", "No such column '" + e.getKey() + "' on sobject of type " + t.name);
            }
            if (e.getValue().isContainerNode()) {
                throw new ApiError(400, "JSON_PARSER_ERROR", "Cannot deserialize a value of field " + f.name + " from an "
                        + (e.getValue().isArray() ? "array" : "object"));
            }
            if (f.serverSet) readOnly.add(f.name);
            else out.put(f, toValue(f, e.getValue()));
        }
        if (!readOnly.isEmpty()) {
            throw new ApiError(400, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: "
                    + String.join(", ", readOnly) + ". Please check the security settings of this field and verify"
                    + " that it is read/write for your profile or permission set.");
        }
        return out;
    }

    private static void checkRequired(SObjectType t, Map<String, Object> rec) {
        List<String> missing = new ArrayList<>();
        for (Field f : t.fields) {
            if (!f.nillable && !f.serverSet && rec.get(f.name) == null) missing.add(f.name);
        }
        if (!missing.isEmpty()) {
            throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + String.join(", ", missing) + "]");
        }
    }

    /** Creates a record from a body (plus the external id field set to a value, when given); returns its id. */
    String insert(SObjectType t, JsonNode body, Field extField, String extValue) {
        Map<Field, Object> vals = values(t, body);
        if (extField != null) vals.put(extField, toValue(extField, TextNode.valueOf(extValue)));
        Map<String, Object> rec = blank(t);
        vals.forEach((f, v) -> rec.put(f.name, v));
        fill(rec);
        checkRequired(t, rec);
        String id = newId(t);
        rec.put("Id", id);
        t.records.put(id, rec);
        return id;
    }

    void update(SObjectType t, Map<String, Object> rec, JsonNode body) {
        Map<Field, Object> vals = values(t, body);
        Map<String, Object> next = new LinkedHashMap<>(rec);
        vals.forEach((f, v) -> next.put(f.name, v));
        checkRequired(t, next);
        rec.putAll(next);
        String now = now();
        for (String k : List.of("LastModifiedDate", "SystemModstamp")) {
            if (rec.containsKey(k)) rec.put(k, now);
        }
        if (rec.containsKey("LastModifiedById")) rec.put("LastModifiedById", userId);
    }
}
