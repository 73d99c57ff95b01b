/*
 * Types DSL commands and SOQL lines into the shared console through Fixture.run and reads the
 * answers as RowSets, strings or SLResponses. Most tests use the server started by Fixture.
 * soqlJoinsAllPages builds its own connection service on SMALL_PAGES to check that a query's pages
 * are merged. The response format is console-wide state, so the test that changes it restores
 * ROWSET in a finally block, keeping later SOQL answers as rows. The last test calls
 * SOQLResultToRowSetConverter directly on hand-written query pages.
 */
package com.alvitra.sf;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.factory.connection.FactoryConnectionComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionMFSession;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.connection.service.SFConnectionService;
import com.alvitra.sf.connection.soql.SOQLException;
import com.alvitra.sf.connection.soql.SOQLResultToRowSetConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

import java.util.List;

import static com.alvitra.sf.Fixture.column;
import static com.alvitra.sf.Fixture.rows;
import static com.alvitra.sf.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The connection service's DSL commands and SOQL lines, typed into the console. */
class ConsoleTest {
    /** Answers two records a page. */
    private static final SalesforceStandIn SMALL_PAGES = new SalesforceStandIn(0, Fixture.ORG, 0, 2);

    /**
     * Stops this class's extra server once every test in the class is done.
     */
    @AfterAll
    static void stop() {
        SMALL_PAGES.stop();
    }

    @Test
    void listCollectionsGivesARowPerObject() throws Exception {
        // column() maps each row to its Collection Name, so the expected list's order is the row
        // order of the answer.
        assertEquals(List.of("Account", "Contact", "AlviTraRequest__c"), column(run("list collections"), "Collection Name"));
    }

    @Test
    void describeCollectionGivesFieldRowsOrTheRecordAsJson() throws Exception {
        RowSet fields = rows(run("describe collection Account"));
        assertEquals(List.of("Name", "Type", "Nullable", "User-Defined"), fields.getMeta().getColumnNames());
        // Finds Region__c's row by its index in the Name column, then reads the same index from
        // the other columns.
        int region = column(fields, "Name").indexOf("Region__c");
        assertEquals(List.of("string", true, true), List.of(column(fields, "Type").get(region), column(fields, "Nullable").get(region),
                column(fields, "User-Defined").get(region)));
        // Name is a standard field, so it reports User-Defined false, while the custom Region__c
        // reports true.
        assertEquals(false, column(fields, "User-Defined").get(column(fields, "Name").indexOf("Name")));

        // With "for id ... as json" the answer is one record as indented JSON text, hence the
        // newline and two-space indent in the match.
        String record = (String) ((SLResponse) run("describe collection Account for id 001000000000000001 as json")).getResult();
        assertTrue(record.contains("\n  \"Name\" : \"Acme\""), record);

        assertEquals("Collection 'Nope' doesn't exist.", assertThrows(Exception.class, () -> run("describe collection Nope")).getMessage());
        assertThrows(ParsingException.class, () -> run("describe collection"));
    }

    @Test
    void responseFormatDecidesHowLaterSoqlAnswers() throws Exception {
        // The format is shared by the whole console. The finally block restores ROWSET even when
        // an assertion fails, so later tests still get rows.
        try {
            run("set response format json");
            assertEquals("json", ((SLResponse) run("get response format")).getResult());
            String json = (String) ((SLResponse) run("select Name from Account where Name = 'Acme'")).getResult();
            assertTrue(json.startsWith("{\"totalSize\":1,\"done\":true,\"records\":["), json);
            // Only ResponseFormat values are accepted, and the parse error's message names that
            // enum.
            assertTrue(assertThrows(ParsingException.class, () -> run("set response format xml")).getMessage().contains("ResponseFormat"));
        } finally {
            run("set response format ROWSET");
        }
        // The format was set as ROWSET but is reported in lowercase, as json was.
        assertEquals("rowset", ((SLResponse) run("get response format")).getResult());
        assertEquals(List.of("Acme"), column(run("select Name from Account where Name = 'Acme'"), "Account.Name"));
    }

    @Test
    void showRuntimeContextListsTheRuntime() throws Exception {
        RowSet context = rows(run("show runtime context"));
        List<Object> names = column(context, "Name");
        // Each name only has to appear somewhere in the Name column; the order and any extra rows
        // are not checked.
        for (String name : List.of("SF", "Sync", "sfAccount", "/sf/soql/AllAccounts", "QSPACE SFQueueStore"))
            assertTrue(names.contains(name), name);
    }

    @Test
    void soqlGivesRowsWithNestedParentsFlattened() throws Exception {
        RowSet contacts = rows(run("select LastName, Account.Name from Contact where LastName = 'Ng'"));

        // Columns are prefixed with the queried object, and a parent field keeps its path, so
        // Account.Name becomes Contact.Account.Name.
        assertEquals(List.of("Contact.LastName", "Contact.Account.Name"), contacts.getMeta().getColumnNames());
        assertEquals(List.of("Acme"), column(contacts, "Contact.Account.Name"));
        // A boolean field comes back as the text "false", not as a Boolean.
        assertEquals(List.of("false"), column(run("select IsDeleted from Account where Name = 'Acme'"), "Account.IsDeleted"));
        // count() gives a single row with an integer count column instead of records.
        assertEquals(List.of(1), column(run("select count() from Contact where LastName = 'Ng'"), "count"));
    }

    @Test
    void soqlFailuresComeBackAsErrors() throws Exception {
        SLResponse invalid = (SLResponse) run("select Nope from Account");
        assertFalse(invalid.isSuccess());
        // A server error is not thrown. It becomes an unsuccessful SLResponse whose message
        // carries ErrorResponse's "[errorCode: ..., message: ...]" text.
        assertTrue(invalid.getMessage().startsWith("SF Error Response: [errorCode: INVALID_FIELD"), invalid.getMessage());
        assertEquals("TYPEOF SOQL Queries is not supported yet.", ((SLResponse) run("select typeof Owner from Account")).getMessage());
        SFConnection connection = Fixture.connect(Fixture.salesforce());
        // An empty query is rejected by the executor itself with a SOQLException, unlike the
        // failures above, which come back inside an SLResponse.
        assertEquals("SOQL Query cannot be empty.", assertThrows(SOQLException.class, () -> connection.createSOQLExecutor().execute("")).getMessage());
    }

    @Test
    void soqlJoinsAllPages() throws Exception {
        // SMALL_PAGES answers two records a page, so the three accounts arrive in two pages.
        SFConnectionService service = (SFConnectionService) Fixture.connection(SMALL_PAGES).createConnectionService();
        service.init();

        SLResponse response = service.getLexiconProcessor().invoke("select Name from Account order by Name",
                new FactoryConnectionMFSession(new FactoryConnectionComponent<>(service)), 1000);

        // All three names, in order, show that the second page was fetched and appended to the
        // first.
        assertEquals(List.of("Acme", "Globex", "Initech"), column(response, "Account.Name"));
    }

    @Test
    void queryParserTakesColumnsAndObjectFromTheSelect() throws Exception {
        // The attributes entry does not become a column, and COUNT(Name) keeps its text as the
        // column name, prefixed with Account.
        String page = "{\"totalSize\":1,\"done\":true,\"records\":[{\"attributes\":{},\"Id\":\"1\",\"COUNT(Name)\":\"2\"}]}";
        RowSet rows = new SOQLResultToRowSetConverter("select Id, COUNT(Name) from Account", true, RowSet.class).convert(page.getBytes());
        assertEquals(List.of("Account.Id", "Account.COUNT(Name)"), rows.getMeta().getColumnNames());
        assertEquals("2", rows.getRows().get(0).getColumn("Account.COUNT(Name)"));

        // The record holds only the nested Account object, so Contact.Account.Name is the only
        // column even though Id was selected.
        String contact = "{\"totalSize\":1,\"done\":true,\"records\":[{\"Account\":{\"Name\":\"Acme\"}}]}";
        RowSet contacts = new SOQLResultToRowSetConverter("SELECT Id, Account.Name FROM Contact WHERE LastName = 'Ng'", false, RowSet.class)
                .convert(contact.getBytes());
        assertEquals(List.of("Contact.Account.Name"), contacts.getMeta().getColumnNames());

        String numbered = "{\"totalSize\":1,\"done\":true,\"records\":[{\"attributes\":{},\"AccountNumber\":\"CD-1\"}]}";
        // The one-argument constructor also prefixes columns with the object named in the FROM
        // clause.
        assertEquals("CD-1", new SOQLResultToRowSetConverter("select AccountNumber from Account").convert(numbered.getBytes()).getRows().get(0)
                .getColumn("Account.AccountNumber"));

        // A misplaced comma fails in the constructor, before any page is converted.
        assertTrue(assertThrows(SOQLException.class, () -> new SOQLResultToRowSetConverter("select , Id from Account"))
                .getMessage().contains("Unexpected token ','"));
    }
}
