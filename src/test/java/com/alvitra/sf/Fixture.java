/*
 * Holds one lazily built console and Salesforce test server shared by all test classes, plus
 * helpers that build factories, connections and service contexts from the same deployment file.
 * console() must run before anything reads salesforce or the runtime, so each helper that needs
 * them calls it first. It is synchronized on the class, so concurrent first calls start only one
 * server. Settings changes are passed as "key=value" strings that overlay the deployment's values,
 * and rows, column and await turn console answers and asynchronous state into plain assertions.
 */
package com.alvitra.sf;

import com.alvitra.runtime.FabricConsole;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.sf.connection.SFConnection;
import salesforce.SalesforceStandIn;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One Salesforce stand-in and one console on the example deployment, shared by the tests, with the
 * token URL pointed at the stand-in's port.
 */
final class Fixture {
    static final Path ORG = Path.of("stubs/org.json");
    /**
     * Assigned only inside console(), so it should be read through salesforce(), which calls
     * console() first.
     */
    private static SalesforceStandIn salesforce;
    private static FabricConsole console;

    private Fixture() {
    }

    static synchronized SalesforceStandIn salesforce() throws Exception {
        console();
        return salesforce;
    }

    static synchronized FabricConsole console() throws Exception {
        if (console == null) {
            salesforce = new SalesforceStandIn(0, ORG, 0, 2000);
            Properties deployment = deployment();
            // The file's token URL is replaced because the server's address comes from getBaseUrl
            // once it has been created.
            deployment.setProperty("factory.SF.tokenRequestUrl", salesforce.getBaseUrl() + "/services/oauth2/token");
            // Overrides the deployment file's polling interval for the Sync service.
            deployment.setProperty("service.Sync.polling.interval", "100");
            console = new FabricConsole(deployment);
            console.start();
        }
        return console;
    }

    private static Properties deployment() throws Exception {
        Properties deployment = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("stubs/fabric.properties"))) {
            deployment.load(reader);
        }
        return deployment;
    }

    static Object run(String line) throws Exception {
        return console().execute(line);
    }

    /** The example factory's settings against the given stand-in, each "key=value" change applied. */
    static ClientFactory factory(SalesforceStandIn server, String... changes) throws Exception {
        Map<String, String> properties = new HashMap<>();
        Properties deployment = deployment();
        // Keeps only factory.SF.* keys and strips that prefix; for example,
        // factory.SF.checkInterval becomes checkInterval.
        for (String key : deployment.stringPropertyNames())
            if (key.startsWith("factory.SF."))
                properties.put(key.substring("factory.SF.".length()), deployment.getProperty(key));
        // Set after the file's values and before the changes, so a change may still override the
        // token URL.
        properties.put("tokenRequestUrl", server.getBaseUrl() + "/services/oauth2/token");
        // Each change is split at its first '=', so "q=a=b" sets q to "a=b". A change with no '='
        // makes indexOf return -1, and substring then throws.
        for (String change : changes)
            properties.put(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        return new ClientFactory("Test", properties);
    }

    static SFConnection connection(SalesforceStandIn server, String... changes) throws Exception {
        // console() is called first so the shared runtime is started before the factory creates a
        // connection.
        console();
        return (SFConnection) factory(server, changes).createConnection();
    }

    static SFConnection connect(SalesforceStandIn server, String... changes) throws Exception {
        SFConnection connection = connection(server, changes);
        connection.connect();
        return connection;
    }

    /** A service context on the example factory, each "key=value" change applied. */
    static ServiceContext serviceContext(String... changes) throws Exception {
        console();
        // The defaults name the SF factory, External_Id__c as the external id field and an empty
        // exclusion list; any change may replace them.
        Map<String, String> properties = new HashMap<>(Map.of("connection.factory", "SF", "externalIdField", "External_Id__c", "exclusionList", ""));
        for (String change : changes)
            properties.put(change.substring(0, change.indexOf('=')), change.substring(change.indexOf('=') + 1));
        return new ServiceContext("Test", "Test", properties);
    }

    static RowSet rows(Object result) {
        // Accepts either an SLResponse that wraps a RowSet or a bare RowSet.
        return (RowSet) (result instanceof SLResponse ? ((SLResponse) result).getResult() : result);
    }

    static List<Object> column(Object result, String column) {
        return rows(result).getRows().stream().map((Row row) -> row.getColumn(column)).collect(Collectors.toList());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s, then checks once more so that a timeout fails the test
        // with a message.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean(), "condition not met in time");
    }
}
