/*
 * Drives the deployment's Sync and Auditor services end to end. Each test either writes an
 * AlviTraRequest__c record to Salesforce or raises events on the fabric. It then watches the
 * fabric through a consumer that collects events into a thread-safe list, and passes the expected
 * outcome as a condition to Fixture.await. The sync tests check that a request becomes its fabric
 * event and that its record is removed even when processing fails. One of them points the sync
 * manager at a local HTTP server to check that a failed removal ends the polling pass. The auditor
 * test checks which raised events lead to an exception event.
 */
package com.alvitra.sf;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sf.service.SFActiveSyncManager;
import com.alvitra.sf.util.SFMapObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static com.alvitra.sf.Fixture.column;
import static com.alvitra.sf.Fixture.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The deployment's Sync and Auditor services on the fabric. */
class SyncTest {
    /**
     * Opens a fabric connection and registers a consumer that appends to events each event
     * matching the pattern in the given scope; the connection is returned still open so a caller
     * can also raise events on it.
     */
    private static FabricConnection consumer(String pattern, EventScope scope, List<ImmutableEventDatagram> events) throws Exception {
        Fixture.console();
        FabricConnection connection = new FabricConnectionFactory().createConnection();
        connection.open();
        connection.createEventConsumer("SyncTest", events::add, pattern, null, scope, true);
        return connection;
    }

    private static void request(String request) throws Exception {
        Fixture.connect(Fixture.salesforce()).createSobjectAccessor()
                .create(new SFMapObject(new HashMap<>(Map.of("Request__c", request))), "AlviTraRequest__c");
    }

    /**
     * True once the single count column of the query reads 0; any failure is rethrown unchecked so
     * the method declares no checked exception and can be passed as a method reference.
     */
    private static boolean noRequestsLeft() {
        try {
            return column(run("select count() from AlviTraRequest__c"), "count").equals(List.of(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void syncRequestIsRaisedAsItsEventThenRemoved() throws Exception {
        // Copy-on-write because the listener may add to the list on the thread that raises the
        // event while the test thread reads it.
        List<ImmutableEventDatagram> events = new CopyOnWriteArrayList<>();
        // '#' matches any number of further segments, so every event.sf.trigger event raised in
        // GLOBAL scope is collected.
        consumer("event.sf.trigger.#", EventScope.GLOBAL, events);

        request("eventId=event.sf.trigger.Account&responseFormat=json&eventProperties=Action=Update&correlationId=sync-1"
                + "&eventGroupId=g&eventKey=k&data={\"Name\":\"Synced\"}&requestFormat=json");

        Fixture.await(() -> !events.isEmpty());
        DataEvent event = (DataEvent) events.get(0);
        // Event id and correlation id come straight from the request, but the key is expected to
        // be the Action property Update, not the eventKey=k the request gives.
        assertEquals(List.of("event.sf.trigger.Account", "sync-1", "Update", "Update"),
                List.of(event.getEventId(), event.getCorrelationId(), event.getEventKey(), event.getEventStringProperty("Action")));
        assertEquals("Synced", new SFMapObject(event.getData()).getMap().get("Name"));
        // Removal is checked only after the event has been seen, as the test name has it: raised
        // first, then removed.
        Fixture.await(SyncTest::noRequestsLeft);
    }

    @Test
    void requestThatFailsToProcessIsStillRemoved() throws Exception {
        List<ImmutableEventDatagram> events = new CopyOnWriteArrayList<>();
        consumer("event.sf.trigger.#", EventScope.GLOBAL, events);

        // A request for an Unknown trigger type with fewer fields than the first test; the test
        // expects it to give no event yet still be removed.
        request("eventId=event.sf.trigger.Unknown&eventProperties=Action=Insert&correlationId=sync-2&data={}");

        // Waiting for the removal first means the empty-list check runs only after the request has
        // been handled.
        Fixture.await(SyncTest::noRequestsLeft);
        assertTrue(events.isEmpty());
    }

    @Test
    void failedRemovalEndsThePassInsteadOfQueryingAgain() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // Port 0 lets the server bind any free loopback port, which is read back on the next line
        // to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The token reply names base as the instance URL so later calls come to this server. A
            // RemoveEvents call gets a 500 with a row-lock error, and any other path gets a
            // one-record query result, so every query yields a request to remove.
            byte[] body = (path.endsWith("/token") ? "{\"access_token\":\"t\",\"instance_url\":\"" + base + "\",\"id\":\"u\"}"
                    : path.endsWith("/RemoveEvents") ? "[{\"message\":\"locked\",\"errorCode\":\"UNABLE_TO_LOCK_ROW\"}]"
                    : "{\"totalSize\":1,\"done\":true,\"records\":[{\"Id\":\"a1\",\"Request__c\":\"x\"}]}").getBytes();
            if (path.endsWith("/query/"))
                queries.incrementAndGet();
            exchange.sendResponseHeaders(path.endsWith("/RemoveEvents") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        RuntimeContext.getInstance().getClientFactories().put("Stuck", Fixture.factory(Fixture.salesforce(), "tokenRequestUrl=" + base + "/token"));
        SFActiveSyncManager sync = new SFActiveSyncManager();
        // A 60000 ms polling interval keeps a second timed pass out of the test's short window, so
        // any further query could only come from the first pass.
        sync.init(Fixture.serviceContext("connection.factory=Stuck", "polling.interval=60000"));
        try {
            sync.start();
            Fixture.await(() -> queries.get() > 0);
            // Gives the pass 300 ms to query again after its failed removal; a count of exactly 1
            // means it stopped instead.
            Thread.sleep(300);
            assertEquals(1, queries.get());
        } finally {
            // Runs even when an assertion fails, so neither the manager nor the server (stopped
            // with no delay) outlives the test.
            sync.destroy();
            server.stop(0);
        }
    }

    @Test
    void auditorRaisesAnExceptionEventOnlyForTheDataspaceThatLacksTheCollection() throws Exception {
        List<ImmutableEventDatagram> exceptions = new CopyOnWriteArrayList<>();
        // '*' matches exactly one further segment, and the stub fabric delivers only to consumers
        // of the same scope, so the GLOBAL events raised below are not collected themselves; only
        // events raised in OBSERVABLE scope are.
        FabricConnection fabric = consumer("event.sf.trigger.*", EventScope.OBSERVABLE, exceptions);
        for (String type : List.of("Account", "Contact")) {
            DataEvent event = EventDatagramFactory.getInstance().createEvent("event.sf.trigger." + type);
            event.setData(Map.of("Name", type));
            event.setEventStringProperty("Action", "Insert");
            // The stub fabric refuses to raise an event id no producer is bound for, so each id is
            // bound before its event is raised.
            fabric.bindProducerFor(event.getEventId());
            fabric.raiseEvent(event, EventScope.GLOBAL, 0L);
        }

        // No wait is needed, since the stub fabric calls every matching listener inside
        // raiseEvent. Exactly one exception event is expected, for Contact and not for Account.
        assertEquals(List.of("event.sf.trigger.eventQueueException"), exceptions.stream().map(ImmutableEventDatagram::getEventId).collect(Collectors.toList()));
        assertEquals("event.sf.trigger.Contact", exceptions.get(0).getEventStringProperty("SfEventId"));
        // The exception event carries the failed event's data as a JSON string.
        assertEquals("{\"Name\":\"Contact\"}", ((DataEvent) exceptions.get(0)).getData());
    }
}
