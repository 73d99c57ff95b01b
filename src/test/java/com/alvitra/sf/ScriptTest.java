/*
 * Runs script statements through the console's exec(...) wrapper and checks both the formatted
 * answers and the org's records afterwards. Variables set with let stay in the console between
 * lines, so each test builds its objects first and then refers to them by name. CRUD answers are
 * formatted as {"code":...,"message":...}, where a code of -1 comes from the SFInvokeResponse made
 * for an error found before any request. The last test parses a SOQL statement itself and runs it
 * on a SMALL_PAGES connection service, so page joining is checked for both RowSet and String
 * targets.
 */
package com.alvitra.sf;

import com.alvitra.runtime.FabricConsole;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.factory.connection.external.ExecutionStatement;
import com.alvitra.sef.factory.connection.external.ExternalExecutionContext;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.connection.service.SFConnectionService;
import com.alvitra.sf.service.SFSobjectAccessorUtils;
import com.alvitra.tools.lexer.CommonTokenType;
import com.alvitra.tools.lexer.Lexer;
import com.alvitra.tools.lexer.LexerFactory;
import com.alvitra.tools.lexer.Token;
import com.alvitra.tools.parser.ParserException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

import java.util.List;
import java.util.Map;

import static com.alvitra.sf.Fixture.column;
import static com.alvitra.sf.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Script statements, run through the console's exec(...). */
class ScriptTest {
    private static final SalesforceStandIn SMALL_PAGES = new SalesforceStandIn(0, Fixture.ORG, 0, 2);
    /**
     * The answer to a successful update, an upsert of an existing record, or a delete: status 204
     * with an empty body.
     */
    private static final String NO_CONTENT = "{\"code\":204,\"message\":\"\"}";

    @AfterAll
    static void stop() {
        SMALL_PAGES.stop();
    }

    private static String exec(String statement) throws Exception {
        // Formats the console's answer as text so it can be compared with JSON strings.
        return FabricConsole.format(run("exec(" + statement + ")"));
    }

    private static List<Object> phones(String where) throws Exception {
        return column(run("select Phone from Account where " + where), "Account.Phone");
    }

    @Test
    void crudStatementsChangeTheOrg() throws Exception {
        run("let acct = sfAccount {\"Name\":\"Script Co\",\"Phone\":\"100\"}");
        String created = exec("sf.Account.insert(acct)");
        assertTrue(created.startsWith("{\"code\":201,"), created);
        // The message is itself JSON text, so it is parsed a second time to read the new record's
        // id.
        String id = new ObjectMapper().readTree(new ObjectMapper().readTree(created).get("message").asText()).get("id").asText();
        run("let id = '" + id + "'");
        run("let change = sfAccount {\"Phone\":\"200\"}");

        assertEquals(NO_CONTENT, exec("sf.Account.update(id, change)"));
        assertEquals(List.of("200"), phones("Id = '" + id + "'"));

        // The first upsert on EXT-SCRIPT creates a record. The quotes are escaped in the match
        // because the server's body sits inside the message string. The same key again updates and
        // answers 204.
        assertTrue(exec("sf.Account.upsert('External_Id__c', 'EXT-SCRIPT', acct)").contains("\\\"created\\\":true"));
        assertEquals(NO_CONTENT, exec("sf.Account.upsert('External_Id__c', 'EXT-SCRIPT', change)"));
        assertEquals(List.of("200"), phones("External_Id__c = 'EXT-SCRIPT'"));

        assertEquals(NO_CONTENT, exec("sf.Account.delete('" + id + "')"));
        assertEquals(List.of(), phones("Id = '" + id + "'"));

        run("let ct = Contact {\"LastName\":\"Script Contact\"}");
        assertTrue(exec("sf.Contact.insert(ct)").startsWith("{\"code\":201,"));
        assertTrue(column(run("select LastName from Contact"), "Contact.LastName").contains("Script Contact"));
    }

    @Test
    void missingIdsAreAnsweredWithoutARequest() throws Exception {
        run("let blank = sfAccount {\"Name\":\"Blank\"}");
        // An empty id gets code -1 and this message without any write, as the final query
        // confirms.
        assertEquals("{\"code\":-1,\"message\":\"Id is not specified. Cannot update Account without Id.\"}", exec("sf.Account.update('', blank)"));
        assertEquals("{\"code\":-1,\"message\":\"ExternalId 'External_Id__c' is not specified. Cannot upsert Account without Id.\"}",
                exec("sf.Account.upsert('External_Id__c', '', blank)"));
        assertEquals("{\"code\":-1,\"message\":\"Id is not specified. Cannot delete Account without Id.\"}", exec("sf.Account.delete('')"));
        assertEquals(List.of(), phones("Name = 'Blank'"));
    }

    @Test
    void sharedExclusionListDropsServerSetFields() throws Exception {
        SFConnection connection = Fixture.connect(Fixture.salesforce());
        // The record looked up here is sent back to update unchanged, and a 204 shows that the
        // fields sent were accepted.
        Object acme = new SFSobjectAccessorUtils(Fixture.serviceContext(), null, null, "Account").lookup("Account", "001000000000000001");

        assertEquals(NO_CONTENT, FabricConsole.format(connection.createSobjectAccessor().update("001000000000000001", acme, "Account")));
    }

    @Test
    void unknownOperationIsAParseError() {
        // An unknown CRUD verb fails while the exec statement is being parsed.
        assertTrue(assertThrows(ParserException.class, () -> run("exec(sf.Account.merge(acct))"))
                .getMessage().startsWith("Invalid CRUD sf operation 'merge'."));
    }

    @Test
    void soqlStatementTakesVariablesAsLiterals() throws Exception {
        // The doubled escapes are Java's and JSON's, so the record's Name is O'Brien \ Sons, with
        // a quote and a backslash.
        run("let odd = sfAccount {\"Name\":\"O'Brien \\\\ Sons\",\"Phone\":\"300\"}");
        exec("sf.Account.insert(odd)");
        // The script literal's escapes reduce to the same text, O'Brien \ Sons.
        run("let name = 'O\\'Brien \\\\ Sons'");

        // The match succeeds only if :name's quote and backslash are escaped again when it is
        // bound into the SOQL literal.
        Object result = run("exec(select Phone from Account where Name = :name and Phone = '300')");

        assertEquals(List.of("300"), column(result, "Account.Phone"));
    }

    @Test
    void soqlStatementJoinsAllPagesForEitherTarget() throws Exception {
        SFConnectionService service = (SFConnectionService) Fixture.connection(SMALL_PAGES).createConnectionService();
        service.init();
        // Binds :name to Nobody, so the != filter keeps all three accounts.
        ExternalExecutionContext context = new ExternalExecutionContext(service, Map.of("name", "Nobody"));

        assertEquals(List.of("Acme", "Globex", "Initech"), column(parse(service).execute(context, RowSet.class), "Account.Name"));
        String pages = (String) parse(service).execute(context, String.class);
        // For a String target each page is one line, so two lines mean both two-record pages came
        // back.
        assertEquals(2, pages.split("\n").length, pages);
        assertTrue(pages.contains("Initech"), pages);
    }

    private static ExecutionStatement parse(SFConnectionService service) throws Exception {
        // The text starts with '(' and the parser receives the lexer after that bracket is read,
        // as it would be following exec.
        Lexer<Token> lexer = LexerFactory.createLexer("(select Name from Account where Name != :name order by Name)");
        lexer.readToken(CommonTokenType.OPEN_BRACKET);
        return service.getExternalParser().parse(new ExternalParserContext<>(lexer));
    }
}
