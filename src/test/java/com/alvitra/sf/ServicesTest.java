/*
 * Calls the plug-in's services (Invoker, Soql, Accounts) through console call lines, and builds
 * SFMethodInvoker and SFSOQLInvoker directly with chosen properties. Services built directly can
 * be bound to a client factory named Other, registered in the runtime against a given server, so
 * they can run on SHORT_SESSIONS, NO_SESSIONS or SMALL_PAGES without changing the deployment.
 * Invoker requests give a verb, URI, content type and request type, plus a semantic type that says
 * how requestContent is read: string, map, byte_array (base64) or a named argument. Results are
 * checked in the answer text and by querying the org afterwards.
 */
package com.alvitra.sf;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SOQLQuery;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sf.service.SFMethodInvoker;
import com.alvitra.sf.service.SFSOQLInvoker;
import com.alvitra.sf.service.SFSobjectAccessorUtils;
import com.alvitra.sf.util.HTTPRestRequest;
import com.alvitra.sf.util.SFInvokeResponse;
import com.alvitra.sf.util.SFMapObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import static com.alvitra.sf.Fixture.column;
import static com.alvitra.sf.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in's services, called through the console. */
class ServicesTest {
    private static final SalesforceStandIn SHORT_SESSIONS = new SalesforceStandIn(0, Fixture.ORG, 0.5, 2000);
    private static final SalesforceStandIn NO_SESSIONS = new SalesforceStandIn(0, Fixture.ORG, 1e-9, 2000);
    private static final SalesforceStandIn SMALL_PAGES = new SalesforceStandIn(0, Fixture.ORG, 0, 2);
    /**
     * REST paths for the query endpoint and for Contact records; a query string or a record id is
     * appended to them.
     */
    private static final String QUERY = "/services/data/v58.0/query/";
    private static final String CONTACTS = "/services/data/v58.0/sobjects/Contact/";

    @AfterAll
    static void stop() {
        SHORT_SESSIONS.stop();
        NO_SESSIONS.stop();
        SMALL_PAGES.stop();
    }

    /**
     * Builds the Invoker's JSON request with content spliced in raw, so callers pass values
     * already quoted or already JSON. The key is sematicType, matching setSematicType.
     */
    private static String invoke(String verb, String uri, String contentType, String requestType, String semanticType, String content) throws Exception {
        return (String) run("call Invoker invoke {\"httpVerb\":\"" + verb + "\",\"URI\":\"" + uri + "\",\"contentType\":\"" + contentType
                + "\",\"requestType\":\"" + requestType + "\",\"sematicType\":\"" + semanticType + "\",\"requestContent\":" + content + "}");
    }

    private static String base64(String text) {
        // Returns the base64 text already wrapped in quotes, ready to splice in as requestContent.
        return "\"" + Base64.getEncoder().encodeToString(text.getBytes()) + "\"";
    }

    private static String contactId(String lastName) throws Exception {
        // Takes the first matching contact; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        return (String) column(run("select Id from Contact where LastName = '" + lastName + "'"), "Contact.Id").get(0);
    }

    private static <T extends AbstractService> T started(T service, SalesforceStandIn server, String... properties) throws Exception {
        // Registers or replaces the Other factory on each call, so the service about to start with
        // connection.factory=Other uses this server.
        RuntimeContext.getInstance().getClientFactories().put("Other", Fixture.factory(server));
        service.init(Fixture.serviceContext(properties));
        service.start();
        return service;
    }

    @Test
    void invokerSendsQueriesAsStringMapOrBytes() throws Exception {
        // The same kind of query in three forms: raw text, a map that supplies the q parameter,
        // and base64 bytes decoded to text.
        assertTrue(invoke("GET", QUERY, "String", "HTTPQuery", "string", "\"q=SELECT Name FROM Account WHERE Name = 'Acme'\"").contains("\"Name\":\"Acme\""));
        assertTrue(invoke("GET", QUERY, "String", "HTTPQuery", "map", "{\"q\":\"SELECT Name FROM Account WHERE Name = 'Globex'\"}").contains("\"Name\":\"Globex\""));
        assertTrue(invoke("GET", QUERY, "String", "HTTPQuery", "byte_array", base64("q=SELECT Name FROM Account WHERE Name = 'Initech'"))
                .contains("\"Name\":\"Initech\""));
        // HTTPQuery accepts only String content; any other content type is answered with a message
        // instead of an exception.
        assertTrue(invoke("GET", QUERY, "JSON", "HTTPQuery", "string", "\"q=x\"").startsWith("Only String content type is allowed"));
        // An empty map sends no q, and the server's MALFORMED_QUERY error comes back as the answer
        // text.
        assertTrue(invoke("GET", QUERY, "String", "HTTPQuery", "map", "{}").contains("MALFORMED_QUERY"));
        // Getting Globex back shows that the '&' and '#' arrived as part of q and did not split or
        // cut the query.
        assertTrue(invoke("GET", QUERY, "String", "HTTPQuery", "map", "{\"q\":\"SELECT Name FROM Account WHERE Name != 'A&B #1'\"}").contains("\"Name\":\"Globex\""));
    }

    @Test
    void invokerSendsContentAsJsonXmlOrStringWithEachVerb() throws Exception {
        // Both calls reach the same Apex REST method: the first with the value under semantic type
        // arg, the second with a map of arguments under semantic type request.
        assertEquals("\"Done\"", invoke("POST", "/services/apexrest/RemoveEvents", "JSON", "HTTPContent", "arg", "\"a00000000000000999\""));
        assertEquals("\"Done\"", invoke("POST", "/services/apexrest/RemoveEvents", "XML", "HTTPContent", "request", "{\"arg\":\"a00000000000000999\"}"));
        assertTrue(invoke("POST", CONTACTS, "String", "HTTPContent", "string", "\"{\\\"LastName\\\":\\\"Plain\\\"}\"").contains("\"success\":true"));
        assertTrue(invoke("POST", CONTACTS, "String", "HTTPContent", "byte_array", base64("{\"LastName\":\"Decoded\"}")).contains("\"success\":true"));

        String id = contactId("Decoded");
        // PATCH and DELETE answer with an empty body, so the invoker returns an empty string.
        assertEquals("", invoke("PATCH", CONTACTS + id, "String", "HTTPContent", "string", "\"{\\\"FirstName\\\":\\\"Dee\\\"}\""));
        assertEquals(List.of("Dee"), column(run("select FirstName from Contact where Id = '" + id + "'"), "Contact.FirstName"));
        // The server refuses PUT on a record, and its METHOD_NOT_ALLOWED error is returned as
        // text.
        assertTrue(invoke("PUT", CONTACTS + id, "String", "HTTPContent", "string", "\"{}\"").contains("METHOD_NOT_ALLOWED"));
        assertTrue(invoke("GET", CONTACTS + id, "String", "HTTPContent", "string", "\"\"").contains("\"LastName\":\"Decoded\""));
        assertEquals("", invoke("DELETE", CONTACTS + id, "String", "HTTPContent", "string", "\"\""));
        assertEquals(List.of(), column(run("select Id from Contact where Id = '" + id + "'"), "Contact.Id"));
    }

    private static HTTPRestRequest request(HTTPRestRequest.HTTPVerb verb, String uri, HTTPRestRequest.ContentType contentType,
            HTTPRestRequest.RequestType requestType, String semanticType, Object content) {
        HTTPRestRequest request = new HTTPRestRequest();
        request.setHttpVerb(verb);
        request.setURI(uri);
        request.setContentType(contentType);
        request.setRequestType(requestType);
        request.setSematicType(semanticType);
        request.setRequestContent(content);
        return request;
    }

    @Test
    void invokerServicePropertiesOverrideTheRequest() throws Exception {
        SFMethodInvoker invoker = started(new SFMethodInvoker(), Fixture.salesforce(), "HTTPVerb=GET", "URI=/services/data/v58.0/sobjects/Account/001000000000000002",
                "ContentType=String", "RequestType=HTTPQuery", "SematicType=string");

        // Every part of this DELETE request is replaced by the service's properties, so it reads
        // Globex instead, and the next check shows Acme was not deleted.
        assertTrue(invoker.invoke(request(HTTPRestRequest.HTTPVerb.DELETE, "/services/data/v58.0/sobjects/Account/001000000000000001",
                HTTPRestRequest.ContentType.XML, HTTPRestRequest.RequestType.HTTPContent, "byte_array", "fields=Name")).contains("\"Name\":\"Globex\""));
        assertEquals(List.of("Acme"), column(run("select Name from Account where Id = '001000000000000001'"), "Account.Name"));
        // A service whose factory name is not registered fails during init or start with
        // ServiceFrameworkException.
        assertThrows(ServiceFrameworkException.class, () -> started(new SFMethodInvoker(), Fixture.salesforce(), "connection.factory=Missing"));
    }

    @Test
    void invokerRenewsAnExpiredTokenAndSuspendsWhenRenewalFails() throws Exception {
        HTTPRestRequest request = request(HTTPRestRequest.HTTPVerb.GET, QUERY, HTTPRestRequest.ContentType.String, HTTPRestRequest.RequestType.HTTPQuery,
                "string", "q=SELECT Name FROM Account WHERE Name = 'Acme'");
        SFMethodInvoker renewing = started(new SFMethodInvoker(), SHORT_SESSIONS, "connection.factory=Other");
        // Sleeps past the short session, so this invoke must renew the token before it gets its
        // answer.
        Thread.sleep(600);
        assertTrue(renewing.invoke(request).contains("\"Name\":\"Acme\""));

        // When renewal fails, the invoker answers with this message instead of throwing.
        assertEquals("Access Token is invalid. Connection is suspended.", started(new SFMethodInvoker(), NO_SESSIONS, "connection.factory=Other").invoke(request));
    }

    @Test
    void invokeBSAnswersAnSFInvokeResponse() throws Exception {
        // invokeBS returns the SFInvokeResponse itself, with the body in its message.
        SFInvokeResponse response = (SFInvokeResponse) run("call Invoker invokeBS {\"httpVerb\":\"GET\",\"URI\":\"/services/data/v58.0/sobjects/Account/001000000000000001\","
                + "\"contentType\":\"String\",\"requestType\":\"HTTPContent\",\"sematicType\":\"string\",\"requestContent\":\"\"}");

        assertTrue(response.getMessage().contains("\"Name\":\"Acme\""), response.getMessage());
    }

    @Test
    void soqlInvokerAnswersStaticAndGenericQueriesEachWithItsOwnColumns() throws Exception {
        // staticSOQLCall takes no argument, so its query and columns come from the service's
        // settings.
        RowSet all = (RowSet) run("call Soql staticSOQLCall");
        assertEquals(List.of("Account.Id", "Account.Name", "Account.Phone"), all.getMeta().getColumnNames());
        assertTrue(column(all, "Account.Name").containsAll(List.of("Acme", "Globex", "Initech")));

        assertEquals(List.of("Ng"), column(run("call Soql genericSOQLCall SOQLQuery {\"query\":\"SELECT Id, LastName FROM Contact WHERE LastName = 'Ng'\"}"),
                "Contact.LastName"));
        // The generic call accepts the query map with or without the SOQLQuery type name; COUNT()
        // gives a single count row.
        assertEquals(List.of(1), column(run("call Soql genericSOQLCall {\"query\":\"SELECT COUNT() FROM Contact WHERE LastName = 'Ng'\"}"), "count"));
        // Running the static query again after generic calls with other columns gives the same
        // columns, so no columns carry over between calls.
        assertEquals(all.getMeta().getColumnNames(), ((RowSet) run("call Soql staticSOQLCall")).getMeta().getColumnNames());

        // Built directly on SMALL_PAGES, so its three accounts arrive in two pages that the call
        // must join.
        RowSet pages = started(new SFSOQLInvoker(), SMALL_PAGES, "connection.factory=Other", "StaticCall=false", "SFVersion=58.0")
                .genericSOQLCall(new SOQLQuery("SELECT Name, AccountNumber, IsDeleted FROM Account ORDER BY Name"));
        assertEquals(List.of("Acme", "Globex", "Initech"), column(pages, "Account.Name"));
        // A field a record lacks reads as null, while IsDeleted comes back as text.
        assertEquals(Arrays.asList("CD-1001", "CD-1002", null), column(pages, "Account.AccountNumber"));
        assertEquals(List.of("false", "false", "false"), column(pages, "Account.IsDeleted"));
    }

    @Test
    void sobjectAccessorWritesWithTheServicesExclusionListAndExternalIdField() throws Exception {
        // Region__c is sent, but afterwards no account has APAC, so that field was left out of the
        // write.
        assertTrue(((SFInvokeResponse) run("call Accounts create sfAccount {\"Name\":\"Svc\",\"Region__c\":\"APAC\",\"External_Id__c\":\"EXT-SVC\"}"))
                .getMessage().contains("\"success\":true"));
        Object id = column(run("select Id, Region__c from Account where External_Id__c = 'EXT-SVC'"), "Account.Id").get(0);
        assertEquals(List.of(), column(run("select Id from Account where Region__c = 'APAC'"), "Account.Id"));

        // The upsert matches on External_Id__c and renames the same record, which the query after
        // the update finds by Phone 900.
        run("call Accounts upsert sfAccount {\"Name\":\"Svc Two\",\"External_Id__c\":\"EXT-SVC\"}");
        run("call Accounts update sfAccount {\"Id\":\"" + id + "\",\"Phone\":\"900\"}");
        assertEquals(List.of("Svc Two"), column(run("select Name from Account where Phone = '900'"), "Account.Name"));
        // An upsert whose record lacks the external id field gets this message back.
        assertEquals("External Id field External_Id__c is empty or is not presented in Account",
                ((SFInvokeResponse) run("call Accounts upsert sfAccount {\"Name\":\"No Key\"}")).getMessage());

        run("call Accounts delete sfAccount {\"Id\":\"" + id + "\"}");
        assertEquals(List.of(), column(run("select Id from Account where Id = '" + id + "'"), "Account.Id"));
    }

    @Test
    void accessorUtilsLookUpRecordsAndQueryFieldsKeepingNulls() throws Exception {
        // Fields to drop by data class: Phone for sfAccount. Together with the context's
        // exclusionList, which drops Region__c, this decides what create sends.
        HashMap<String, Vector<String>> byClass = new HashMap<>(Map.of("sfAccount", new Vector<>(List.of("Phone"))));
        SFSobjectAccessorUtils utils = new SFSobjectAccessorUtils(Fixture.serviceContext("exclusionList=sfAccount:Region__c"), null, byClass, "Account");

        // SFMapObject copies the looked-up record's fields or map entries to text, so Name can be
        // read by key.
        assertEquals("Acme", new SFMapObject((Object) utils.lookup("Account", "001000000000000001")).getMap().get("Name"));
        assertEquals(new Vector<>(List.of("Acme")), utils.query("Account", "Name", "Region__c", "EMEA"));
        // Initech has no Region__c, so that entry reads null while the row is still returned.
        ArrayList<HashMap<String, String>> initech = utils.query("Account", new String[] { "Name", "Region__c" }, new HashMap<>(Map.of("Name", "Initech")), null);
        assertEquals(1, initech.size());
        assertEquals(null, initech.get(0).get("Region__c"));

        // Phone and Region__c are both dropped before sending, so neither query below finds the
        // record by them, but it is found by Name.
        utils.create(new SFMapObject(new HashMap<>(Map.of("Name", "By Class", "Phone", "700", "Region__c", "APAC"))), "Account");
        assertEquals(List.of(), column(run("select Name from Account where Phone = '700'"), "Account.Name"));
        assertEquals(new Vector<>(), utils.query("Account", "Name", "Region__c", "APAC"));
        assertEquals(new Vector<>(List.of("By Class")), utils.query("Account", "Name", "Name", "By Class"));
    }
}
