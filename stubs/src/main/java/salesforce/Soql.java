// Stand-in for Salesforce's REST API: a small in-memory server for running and testing the
// connector; not the real service. This file parses and runs the SOQL subset it knows:
// SELECT f, ... | COUNT() FROM Object [WHERE f = x AND|OR ...] [ORDER BY f [ASC|DESC], ...] [LIMIT n]
package salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Soql {
    private static final Set<String> RESERVED = Set.of("SELECT", "FROM", "WHERE", "ORDER", "BY", "LIMIT", "AND", "OR",
            "ASC", "DESC");

    /** A token: kind w (word), s (string literal, unescaped), n (number) or p (punctuation). */
    private record Tok(char kind, String text) {}

    /** A WHERE tree: AND/OR of two trees, or a comparison of a field with a literal (op = or !=). */
    private record Cond(String op, Cond left, Cond right, String field, Object literal) {}

    /** Sorts nulls first when ascending, last when descending, as Salesforce does by default. */
    private record Order(String field, boolean desc) {}

    /** A resolved field: reference fields to follow (with the types they lead to), then the field. */
    private record FieldPath(List<Org.Field> refs, List<Org.SObjectType> targets, Org.Field leaf) {}

    /** The rendered records of a query and its totalSize. */
    record Result(int totalSize, List<ObjectNode> records) {}

    private final List<Tok> toks = new ArrayList<>();
    private int pos;
    private boolean count;
    private final List<String> select = new ArrayList<>();
    private final String from;
    private Cond where;
    private final List<Order> orderBy = new ArrayList<>();
    private int limit = -1;

    static Result run(String q, Org org, String version) {
        return new Soql(q == null ? "" : q).execute(org, version);
    }

    private Soql(String q) {
        tokenize(q);
        word("SELECT");
        // Only the bare COUNT() form is recognised here. Salesforce also accepts COUNT(fieldName),
        // other aggregate functions, GROUP BY and OFFSET, which this stub rejects as unexpected
        // tokens.
        if (peekWord("COUNT") && pos + 1 < toks.size() && toks.get(pos + 1).text.equals("(")) {
            pos++;
            punct("(");
            punct(")");
            count = true;
        } else {
            do select.add(field()); while (acceptPunct(","));
        }
        word("FROM");
        from = field();
        if (acceptWord("WHERE")) where = or();
        if (acceptWord("ORDER")) {
            word("BY");
            do {
                String f = field();
                boolean desc = acceptWord("DESC");
                if (!desc) acceptWord("ASC");
                orderBy.add(new Order(f, desc));
            } while (acceptPunct(","));
        }
        if (acceptWord("LIMIT")) {
            Tok t = next();
            if (!t.text.matches("\\d{1,9}")) throw ApiError.malformed("LIMIT must be a non-negative integer");
            limit = Integer.parseInt(t.text);
        }
        if (pos < toks.size()) throw ApiError.malformed("unexpected token: '" + toks.get(pos).text + "'");
    }

    private void tokenize(String q) {
        int i = 0, n = q.length();
        while (i < n) {
            char c = q.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(q.charAt(j)) || "_.".indexOf(q.charAt(j)) >= 0)) j++;
                toks.add(new Tok('w', q.substring(i, j)));
            } else if (Character.isDigit(c) || c == '-' && j < n && Character.isDigit(q.charAt(j))) {
                while (j < n && (Character.isDigit(q.charAt(j)) || q.charAt(j) == '.')) j++;
                String num = q.substring(i, j);
                if (!num.matches("-?\\d+(\\.\\d+)?")) throw ApiError.malformed("bad number: " + num);
                toks.add(new Tok('n', num));
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                for (char d; ; sb.append(d)) {
                    if (j >= n) throw ApiError.malformed("unterminated string literal");
                    d = q.charAt(j++);
                    if (d == '\'') break;
                    if (d == '\\') {
                        if (j >= n) throw ApiError.malformed("unterminated string literal");
                        d = q.charAt(j++);
                        if ("nrt".indexOf(d) >= 0) d = "\n\r\t".charAt("nrt".indexOf(d));
                        else if ("'\\\"".indexOf(d) < 0) throw ApiError.malformed("invalid escape sequence: \\" + d);
                    }
                }
                toks.add(new Tok('s', sb.toString()));
            } else if (c == '!' && j < n && q.charAt(j) == '=') {
                toks.add(new Tok('p', "!="));
                j++;
            } else if (",()=".indexOf(c) >= 0) {
                toks.add(new Tok('p', String.valueOf(c)));
            } else {
                throw ApiError.malformed("unexpected character: '" + c + "'");
            }
            i = j;
        }
    }

    private Tok next() {
        if (pos >= toks.size()) throw ApiError.malformed("unexpected end of query");
        return toks.get(pos++);
    }

    private boolean peekWord(String w) {
        return pos < toks.size() && toks.get(pos).kind == 'w' && toks.get(pos).text.equalsIgnoreCase(w);
    }

    private boolean acceptWord(String w) {
        return peekWord(w) && ++pos > 0;
    }

    private void word(String w) {
        if (!acceptWord(w)) throw ApiError.malformed("expecting " + w + (pos < toks.size() ? ", found '" + toks.get(pos).text + "'" : ""));
    }

    private boolean acceptPunct(String p) {
        return pos < toks.size() && toks.get(pos).kind == 'p' && toks.get(pos).text.equals(p) && ++pos > 0;
    }

    private void punct(String p) {
        if (!acceptPunct(p)) throw ApiError.malformed("expecting '" + p + "'");
    }

    private String field() {
        Tok t = next();
        if (t.kind != 'w' || RESERVED.contains(t.text.toUpperCase(Locale.ROOT)) || !t.text.matches("\\w+(\\.\\w+)*")) {
            throw ApiError.malformed("unexpected token: '" + t.text + "'");
        }
        return t.text;
    }

    /** WHERE: AND binds tighter than OR; parentheses group. */
    private Cond or() {
        Cond c = and();
        while (acceptWord("OR")) c = new Cond("OR", c, and(), null, null);
        return c;
    }

    private Cond and() {
        Cond c = comparison();
        while (acceptWord("AND")) c = new Cond("AND", c, comparison(), null, null);
        return c;
    }

    private Cond comparison() {
        if (acceptPunct("(")) {
            Cond c = or();
            punct(")");
            return c;
        }
        String f = field();
        // Only = and != are parsed in this stub, unlike Salesforce SOQL, which also has <, <=, >,
        // >=, LIKE, IN, NOT IN, INCLUDES and EXCLUDES.
        String op = acceptPunct("=") ? "=" : acceptPunct("!=") ? "!=" : null;
        if (op == null) throw ApiError.malformed("expecting '=' after " + f);
        // The value must be a single token here, so a date literal such as 2020-01-01 splits into
        // several number tokens and fails on the leftover ones, and a word such as TODAY is
        // rejected. Salesforce accepts unquoted date, datetime and relative date literals.
        Tok t = next();
        String w = t.kind == 'w' ? t.text.toLowerCase(Locale.ROOT) : "";
        if (t.kind == 's') return new Cond(op, null, null, f, t.text);
        if (t.kind == 'n') return new Cond(op, null, null, f, new BigDecimal(t.text));
        if (w.equals("true") || w.equals("false")) return new Cond(op, null, null, f, Boolean.valueOf(w));
        if (w.equals("null")) return new Cond(op, null, null, f, null);
        throw ApiError.malformed("unexpected token: '" + t.text + "'");
    }

    private Result execute(Org org, String version) {
        Org.SObjectType type = org.type(from);
        if (type == null) throw new ApiError(400, "INVALID_TYPE", "sObject type '" + from + "' is not supported.");
        List<FieldPath> paths = new ArrayList<>();
        for (String f : select) paths.add(resolve(org, type, f));
        Predicate<Map<String, Object>> filter = where == null ? r -> true : compile(org, type, where);
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (Order o : orderBy) {
            FieldPath p = resolve(org, type, o.field);
            order = order.thenComparing((a, b) -> compare(value(a, p), value(b, p), o.desc));
        }
        List<Map<String, Object>> rows = new ArrayList<>(type.records.values().stream().filter(filter).sorted(order).toList());
        if (limit >= 0 && rows.size() > limit) rows = rows.subList(0, limit);
        List<ObjectNode> out = new ArrayList<>();
        for (Map<String, Object> rec : count ? List.<Map<String, Object>>of() : rows) out.add(render(type, rec, paths, version));
        return new Result(rows.size(), out);
    }

    private Predicate<Map<String, Object>> compile(Org org, Org.SObjectType type, Cond c) {
        if (c.field == null) {
            Predicate<Map<String, Object>> l = compile(org, type, c.left), r = compile(org, type, c.right);
            return c.op.equals("AND") ? l.and(r) : l.or(r);
        }
        FieldPath p = resolve(org, type, c.field);
        return rec -> matches(value(rec, p), c.literal) == c.op.equals("=");
    }

    private static FieldPath resolve(Org org, Org.SObjectType type, String path) {
        String[] parts = path.split("\\.");
        List<Org.Field> refs = new ArrayList<>();
        List<Org.SObjectType> targets = new ArrayList<>();
        Org.SObjectType t = type;
        for (int i = 0; i < parts.length - 1; i++) {
            Org.Field ref = t.relationship(parts[i]);
            // Only the first entry of referenceTo is followed for every record in this stub.
            // Salesforce resolves a polymorphic reference such as an owner to whichever type each
            // record's id belongs to.
            Org.SObjectType target = ref == null ? null : org.type(ref.referenceTo.get(0));
            if (target == null) {
                throw new ApiError(400, "INVALID_FIELD", "Didn't understand relationship '" + parts[i] + "' in field path.");
            }
            refs.add(ref);
            targets.add(t = target);
        }
        Org.Field leaf = t.field(parts[parts.length - 1]);
        if (leaf == null) {
            throw new ApiError(400, "INVALID_FIELD", "No such column '" + parts[parts.length - 1] + "' on entity '" + t.name + "'.");
        }
        return new FieldPath(refs, targets, leaf);
    }

    /** The record a reference field leads to, or null. */
    private static Map<String, Object> parent(Map<String, Object> rec, FieldPath p, int i) {
        Object id = rec.get(p.refs.get(i).name);
        return id == null ? null : p.targets.get(i).records.get(id.toString());
    }

    private static Object value(Map<String, Object> rec, FieldPath p) {
        for (int i = 0; i < p.refs.size() && rec != null; i++) rec = parent(rec, p, i);
        return rec == null ? null : rec.get(p.leaf.name);
    }

    private static boolean matches(Object v, Object lit) {
        if (lit == null || v == null) return lit == v;
        if (lit instanceof BigDecimal n) return number(v) != null && number(v).compareTo(n) == 0;
        if (lit instanceof Boolean) return v.toString().equalsIgnoreCase(lit.toString());
        // String literals are compared case-sensitively in this stub, unlike Salesforce, where =
        // and != on text fields ignore case.
        return v.toString().equals(lit);
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof String s ? new BigDecimal(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compare(Object a, Object b, boolean desc) {
        BigDecimal x = number(a), y = number(b);
        // No NULLS FIRST or NULLS LAST clause is parsed, so only the default null placement
        // applies here. Salesforce lets ORDER BY override it per field.
        int c = a == null || b == null ? (a == b ? 0 : a == null ? -1 : 1)
                : x != null && y != null ? x.compareTo(y) : String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        return desc ? -c : c;
    }

    static ObjectNode attributes(Org.SObjectType type, Object id, String version) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.putObject("attributes").put("type", type.name)
                .put("url", "/services/data/" + version + "/sobjects/" + type.name + "/" + id);
        return node;
    }

    /** A record with the selected fields in order; parent fields nest under the relationship name. */
    private static ObjectNode render(Org.SObjectType type, Map<String, Object> rec, List<FieldPath> paths, String version) {
        ObjectNode root = attributes(type, rec.get("Id"), version);
        for (FieldPath p : paths) {
            ObjectNode node = root;
            Map<String, Object> cur = rec;
            for (int i = 0; i < p.refs.size() && node != null; i++) {
                String rel = p.refs.get(i).relationshipName();
                Map<String, Object> parent = parent(cur, p, i);
                JsonNode existing = node.get(rel);
                if (parent == null) {
                    if (existing == null) node.putNull(rel);
                    node = null;
                } else {
                    if (existing == null) node.set(rel, existing = attributes(p.targets.get(i), parent.get("Id"), version));
                    node = (ObjectNode) existing;
                    cur = parent;
                }
            }
            if (node != null) node.set(p.leaf.name, Org.toJson(cur.get(p.leaf.name)));
        }
        return root;
    }
}
