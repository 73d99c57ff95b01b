/*
 * Turns JSON query responses into a RowSet whose columns are named by the dotted path from the
 * queried object, such as "Account.Owner.Alias". The constructor lexes the SOQL select list to get
 * column names and the object after from, and gives every name that object as a prefix. convert
 * handles the first page: it checks records and totalSize, stores nextRecordsUrl, and then builds
 * either a single count row or string columns with one row per record. append must come after a
 * convert that built a RowSet. It adds the rows of later pages to that same RowSet and refreshes
 * nextRecordsUrl, so callers can keep fetching until that value is null.
 */
package com.alvitra.sf.connection.soql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvitra.Trace;
import com.alvitra.lib.utils.SQLType;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sf.util.Utils;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SOQLResultToRowSetConverter implements SOQLResultConverter<RowSet> {
    /**
     * Kept so convert can tell a count query, whose result is built from totalSize alone.
     */
    private String query;
    private final boolean extractColumnsFromQuery;
    private final Class<?> targetClass;
    /**
     * Filled by parseQuery and cleared when extraction from the query is off. convert replaces it
     * with names found in the records when it is empty.
     */
    private List<String> columnNames = new ArrayList<>();
    /**
     * The token after from. It is the prefix for column names and the root prefix when record
     * fields are walked.
     */
    private String objectName;
    /**
     * Reflects only the most recent convert or append, and is null when that page had no such
     * field.
     */
    private String nextRecordsUrl;
    /**
     * Created by convert and extended in place by append. It stays null until a convert runs for a
     * RowSet target.
     */
    private RowSet rowSet;
    
    public SOQLResultToRowSetConverter(String query) throws SOQLException {
        this(query, true, RowSet.class);
    }
    
    /**
     * parseQuery runs even when extraction is off, so an unparsable query throws here either way,
     * and the object name it finds is still needed as the prefix.
     */
    public SOQLResultToRowSetConverter(String query, boolean extractColumnsfromQuery, Class<?> targetClass) throws SOQLException {
        this.query = query;
        this.extractColumnsFromQuery = extractColumnsfromQuery;
        this.targetClass = targetClass;
        parseQuery();
        if (!extractColumnsfromQuery) {
            columnNames.clear();
        }
    }
    
    public RowSet getRowSetResult() {
        return rowSet;
    }
    
    public String getNextRecordsUrl() {
        return nextRecordsUrl;
    }
    
    @Override
    public RowSet convert(byte[] data) throws SOQLException {
        Trace.logInfo(this, "Parse response and fill RowSet.");
        ObjectMapper mapper = JSONSerializerFactory.getInstance().getDefaultEmptyMapper();
        JsonNode root;
        try {
            root = mapper.readTree(data);
        } catch (IOException ex) {
            Trace.logException(this, ex, true);
            throw new SOQLException("Failed to parse json.", ex);
        }
        // The checks on records and totalSize run before anything is built, so a malformed page
        // leaves the earlier rowSet and nextRecordsUrl untouched.
        JsonNode records = root.get("records");
        if (records == null) {
            throw new SOQLException("Response does not contain 'records' field.");
        }
        if (!records.isArray()) {
            throw new SOQLException("Response 'records' is not an array.");
        }
        JsonNode totalSize = root.get("totalSize");
        if (totalSize == null) {
            throw new SOQLException("Response does not contain 'totalSize' field.");
        }
        if (!totalSize.isNumber()) {
            throw new SOQLException("Response 'totalSize' is not an int field.");
        }
        // The paging URL is recorded before the target-class check, so callers can still page when
        // no RowSet is produced.
        JsonNode nextRecordsUrlNode = root.get("nextRecordsUrl");
        if (nextRecordsUrlNode != null) {
            nextRecordsUrl = nextRecordsUrlNode.asText();
            Trace.logInfo(this, "There is nextRecordsUrl field in response: " + nextRecordsUrl);
        } else {
            nextRecordsUrl = null;
        }
        // Any other target class gets null and no rows, and rowSet keeps whatever it held before.
        if (this.targetClass != RowSet.class) {
            return null;
        }
        int total = totalSize.asInt();
        Trace.logInfo(this, "Result total size: " + total);
        // For a count query the records array is ignored: the result is one INTEGER column "count"
        // holding totalSize, e.g. 57 gives a single row with count 57.
        if (Utils.isCountRequest(query)) {
            RowMetaData meta = new RowMetaData();
            meta.addColumn("count", SQLType.INTEGER);

            rowSet = new RowSet(meta);
            rowSet.getMeta().setCapacity(1);

            try {
                Row row = new Row(rowSet.getRowMetaData());
                row.setColumn("count", total);
                rowSet.addToRowSet(row);
            } catch (Exception e) {
                // If building the row fails, the error is logged and the RowSet comes back with no
                // rows.
                Trace.logException(this, e, true);
            }
            return rowSet;                    
        }
        else {
            RowMetaData meta = new RowMetaData();
            // Names derived here are kept in the field, so a later convert on the same instance
            // reuses them instead of rescanning.
            if (this.columnNames.size() == 0) {
                this.columnNames = extractColumnNamesFromRecords(records);
            }
            for (String colName : this.columnNames) {
                // Every column is typed STRING, matching parseObject, which stores all values as
                // text.
                meta.addColumn(colName, SQLType.STRING);
            }
            rowSet = new RowSet(meta);
            // Capacity comes from totalSize, the size of the whole result, which can exceed the
            // records on this page.
            rowSet.getMeta().setCapacity(totalSize.asInt());
                    
            Trace.logInfo(this, "Records Size: " + records.size());
            Iterator<JsonNode> i = records.iterator();
            // A record that is not an object, or that throws while it is filled, is logged and
            // skipped, so one bad record does not stop the rest.
            while (i.hasNext()) {
                try { 
                    Row row = new Row(rowSet.getRowMetaData());
                    JsonNode record = i.next();
                    if (record.isObject()) {
                        // The object name is the starting prefix, so
                        // {"Name":"Acme","Owner":{"Alias":"x"}} with objectName Account fills
                        // Account.Name and Account.Owner.Alias.
                        parseObject(row, record, objectName);
                        rowSet.addToRowSet(row);
                    } else {
                        Trace.logError(this, "Root 'records' element is not a json object.");
                    }
                } catch (Exception ex) {
                    Trace.logError(this, "json parse error: " + ex.getMessage());
                    Trace.logException(this, ex, true);
                }
            }

            return rowSet;
        }
    }

    /**
     * This path never checks for a count query or the target class, and it reuses the existing
     * metadata, so new pages only fill columns the first page defined.
     */
    public RowSet append(byte[] data) throws SOQLException {
        Trace.logInfo(this, "Parse response and append to RowSet.");
        if (rowSet == null) {
            Trace.logError(this, "Result RowSet is null.");
            throw new SOQLException("Result RowSet is null.");
        }
        ObjectMapper mapper = JSONSerializerFactory.getInstance().getDefaultEmptyMapper();
        JsonNode root;
        try {
            root = mapper.readTree(data);
        } catch (IOException ex) {
            Trace.logException(this, ex, true);
            throw new SOQLException("Failed to parse json.", ex);
        }
        JsonNode records = root.get("records");
        if (records == null) {
            throw new SOQLException("Response does not contain 'records' field.");
        }
        if (!records.isArray()) {
            throw new SOQLException("Response 'records' is not an array.");
        }
        JsonNode totalSize = root.get("totalSize");
        if (totalSize == null) {
            throw new SOQLException("Response does not contain 'totalSize' field.");
        }
        if (!totalSize.isNumber()) {
            throw new SOQLException("Response 'totalSize' is not an int field.");
        }
        JsonNode nextRecordsUrlNode = root.get("nextRecordsUrl");
        if (nextRecordsUrlNode != null) {
            nextRecordsUrl = nextRecordsUrlNode.asText();
            Trace.logInfo(this, "There is nextRecordsUrl field in response: " + nextRecordsUrl);
        } else {
            nextRecordsUrl = null;
        }
        // totalSize is only logged here, and the capacity set by convert is not changed.
        int total = totalSize.asInt();
        Trace.logInfo(this, "Result total size: " + total);
        Trace.logInfo(this, "Records Size: " + records.size());
        
        Iterator<JsonNode> i = records.iterator();
        // Records get the same per-record handling as in convert, and the new rows follow the ones
        // already held.
        while (i.hasNext()) {
            try { 
                Row row = new Row(rowSet.getRowMetaData());
                JsonNode record = i.next();
                if (record.isObject()) {
                    parseObject(row, record, objectName);
                    rowSet.addToRowSet(row);
                } else {
                    Trace.logError(this, "Root 'records' element is not a json object.");
                }
            } catch (Exception ex) {
                Trace.logError(this, "json parse error: " + ex.getMessage());
                Trace.logException(this, ex, true);
            }
        }

        return rowSet;
    }
    
    /**
     * The LinkedHashSet keeps first-seen order and drops duplicates, so columns are the union of
     * the fields of all records. A field that appears only in a later record still gets a column.
     */
    private List<String> extractColumnNamesFromRecords(JsonNode records) {
        Set<String> columnNames = new LinkedHashSet<>();
        Iterator<JsonNode> i = records.iterator();
        while (i.hasNext()) {
            JsonNode record = i.next();
            extractColumnNamesFromRecord(record, columnNames, objectName);
        }
        return new ArrayList<String>(columnNames);
    }

    /**
     * Unlike parseObject, this adds a column for null and array values too, so a field that is
     * null in every record still exists as an empty column.
     */
    private void extractColumnNamesFromRecord(JsonNode record, Set<String> columnNames, String prefix) {
        Iterator<Map.Entry<String, JsonNode>> it = record.fields();
        while (it.hasNext()) {
            try {
                Map.Entry<String, JsonNode> entry = it.next();
                if (entry.getKey().equals("attributes")) {
                    continue;
                }
                if (entry.getValue().isObject()) {
                    // Nested objects add to the prefix rather than becoming columns of their own,
                    // which matches how parseObject flattens them.
                    extractColumnNamesFromRecord(entry.getValue(), columnNames, prefix + "." + entry.getKey());
                } else {
                    columnNames.add(prefix + "." + entry.getKey());
                }
            } catch (Exception ex) {
                Trace.logDebug(this, "Parse entry error: " + ex.getMessage());
                Trace.logError(this, "Parse entry error: " + ex.getMessage());
                Trace.logException(this, ex, true);
            }
        }
    }

    /**
     * Column names are built as prefix + '.' + key, the same as in extraction. Only text, number
     * and boolean values are stored, as text; nulls and arrays leave the column unset.
     */
    private void parseObject(Row row, JsonNode record, String prefix) {
        Iterator<Map.Entry<String, JsonNode>> iterator = record.fields();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, JsonNode> entry = iterator.next();
                Trace.logDebug(this, "Parse entry: " + entry.getKey());
                // Skipped here and in extraction alike, so no column or value is ever made for the
                // record metadata.
                if (entry.getKey().equals("attributes")) {
                    Trace.logDebug(this, "Entry 'attributes' skipped.");
                    continue;
                }
                if (entry.getValue().isObject()) {
                    Trace.logDebug(this, "Entry '" + entry.getKey() + "' is json object.");
                    parseObject(row, entry.getValue(), prefix + "." + entry.getKey());
                } else if (entry.getValue().isTextual() || entry.getValue().isNumber() || entry.getValue().isBoolean()) {
                    Trace.logDebug(this, "Entry '" + entry.getKey() + "' is json primitive.");
                    // asText turns numbers and booleans into text, e.g. 42 becomes "42" and true
                    // becomes "true".
                    String value = entry.getValue().asText();
                    Trace.logDebug(this, "Set Row column '" + (prefix + "." + entry.getKey()) + "' to ' " + value + "'.");
                    row.setColumn(prefix + "." + entry.getKey(), value);
                } else if (entry.getValue().isNull()) {
                    Trace.logDebug(this, "Entry '" + entry.getKey() + "' is json null. Skipped.");
                } else if (entry.getValue().isArray()) {
                    Trace.logDebug(this, "Entry '" + entry.getKey() + "' is json array. Skipped.");
                } else {
                    Trace.logDebug(this, "Entry '" + entry.getKey() + "' is " + entry.getValue().getNodeType() + ". Skipped.");
                }
            } catch (Exception ex) {
                Trace.logDebug(this, "Parse entry error: " + ex.getMessage());
                Trace.logError(this, "Parse entry error: " + ex.getMessage());
                Trace.logException(this, ex, true);
            }
        }
    }

    private void parseQuery() throws SOQLException {
        try {
        Lexer<?> lexer = LexerFactory.createLexer(query);
        lexer.setSkipComments(true);
        // Consumes the leading select keyword, with comments skipped by the lexer.
        lexer.readToken("select");
        
        lexer.skipSpaces();
        // Marks where the text of the current column starts, so each name can be sliced from the
        // raw query.
        int startPos = lexer.getCurrentPosition();
        // Set once a token of the current column has been seen. A comma or from while it is false,
        // as in "select , Id" or "select from", throws.
        boolean after = false;
        while (!lexer.isAtEnd()) {
            lexer.readToken();
            if (lexer.isCurrentToken(CommonTokenType.COMMA) || lexer.isCurrentToken("from")) { //Concat a column
                if (!after) {
                    throw new Exception("Unexpected token " + lexer.getCurrentToken());
                }
                after = false;
                // The name is the raw text up to the delimiter, trimmed. In "select Id,
                // COUNT(Name) from Account" the names are "Id" and "COUNT(Name)".
                columnNames.add(lexer.substring(startPos, lexer.getCurrentTokenPosition()).trim());
                
                lexer.skipSpaces();
                startPos = lexer.getCurrentPosition();
                if (lexer.isCurrentToken("from")) {
                    // Stops at from, so where and order-by clauses are never scanned for columns.
                    break;
                }
            } else if (lexer.isCurrentToken(CommonTokenType.OPEN_BRACKET)) {
                //Skip brackets
                while (!lexer.isAtEnd()) {
                    // Skips tokens until a close bracket, so commas inside a call such as
                    // FORMAT(a, b) do not split the column.
                    lexer.readToken();
                    if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                        break;
                    }
                }
                if (lexer.isCurrentToken(CommonTokenType.CLOSE_BRACKET)) {
                    after = true;
                } else {
                    throw new Exception("Unexpected end of query. Expected close bracket.");
                }
            } else {
                after = true;
            }
        }
        // Handles a query without from by taking the last column up to the end.
        if (lexer.isAtEnd() && !lexer.isCurrentToken("from")) {
            columnNames.add(lexer.substring(startPos, lexer.getCurrentTokenPosition() ).trim());
        }
        if (lexer.isCurrentToken("from")) {
            // The token right after from becomes the object name, e.g. Account in "select Id from
            // Account where ...".
            this.objectName = lexer.readToken().getValue();
        }
        } catch (Exception e) {
            // Any lexer error or thrown syntax error is rethrown as SOQLException with the
            // original as its cause.
            throw new SOQLException("Failed to parse query. Cuase: " + e.getMessage(), e);
        }
        // Names that do not start with the object name and a dot get it as prefix, e.g. 'Name'
        // becomes 'Account.Name' and 'AccountNumber' 'Account.AccountNumber', while 'Account.Name'
        // stays as is.
        for (int i = 0; i < columnNames.size(); i++) {
            if (!columnNames.get(i).startsWith(objectName + ".")) {
                columnNames.set(i, objectName + "." + columnNames.get(i));
            }
        }
        Trace.logDebug(this, "Salesforce objectName: " + objectName + ", columnNames: " + columnNames);
    }

}
