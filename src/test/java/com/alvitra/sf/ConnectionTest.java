/*
 * Drives SFConnection objects built by Fixture against Salesforce test servers and checks their
 * ConnectionState, the ClientExceptions they raise and the state advisories they send.
 * Fixture.salesforce() is the shared server started with the console. SHORT_SESSIONS and
 * NO_SESSIONS are extra servers whose sessions end early, used to make token renewal succeed or
 * fail. Tests that need other settings pass "key=value" strings, which Fixture.factory lays over
 * the deployment's factory.SF.* properties.
 */
package com.alvitra.sf;

import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sf.connection.SFConnection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import salesforce.SalesforceStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConnectionTest {
    /** Its sessions end a moment after they begin. */
    private static final SalesforceStandIn SHORT_SESSIONS = new SalesforceStandIn(0, Fixture.ORG, 0.5, 2000);
    /**
     * Same org as SHORT_SESSIONS but with a far smaller session value.
     * failedRenewalSuspendsTheConnectionAndAnswersTheFailure relies on its tokens being refused
     * even right after a renewal.
     */
    private static final SalesforceStandIn NO_SESSIONS = new SalesforceStandIn(0, Fixture.ORG, 1e-9, 2000);

    /**
     * Both servers are built once per class, so they are stopped only after every test here has
     * run.
     */
    @AfterAll
    static void stop() {
        SHORT_SESSIONS.stop();
        NO_SESSIONS.stop();
    }

    /**
     * Reads the Account record that the tests expect to be named Acme in stubs/org.json.
     */
    private static HTTPRequest accountRequest() {
        HTTPRequest request = new HTTPRequest();
        request.setMethod("get");
        request.setUri("/services/data/v58.0/sobjects/Account/001000000000000001");
        return request;
    }

    @Test
    void passwordGrantGivesABearerClient() throws Exception {
        SFConnection connection = Fixture.connect(Fixture.salesforce());

        assertEquals(ConnectionState.CONNECTED, connection.getState());
        assertEquals(Fixture.salesforce().getBaseUrl(), connection.getInstanceURL());
        assertEquals("005000000000000001", connection.getId());
        HTTPResponse response = connection.execute(accountRequest());
        assertEquals(200, response.getStatusCode());
        assertTrue(new String(response.getData()).contains("\"Name\":\"Acme\""));
    }

    @Test
    void wrongPasswordLeavesTheConnectionReconnectingAndRaisesTheError() throws Exception {
        // A CopyOnWriteArrayList is used so the listener may add errors from another thread while
        // the test reads the list.
        List<ClientException> errors = new CopyOnWriteArrayList<>();
        SFConnection connection = Fixture.connection(Fixture.salesforce(), "password=wrong");
        connection.setExceptionEventListener(errors::add);

        connection.connect();

        // A failed password grant does not end in CLOSED. The connection stays RECONNECTING so
        // later checks can retry it.
        assertEquals(ConnectionState.RECONNECTING, connection.getState());
        assertEquals(1011, errors.get(0).getCode());
        assertTrue(errors.get(0).getMessage().startsWith("Cannot connect to SalesForce."));
    }

    @Test
    void observerResumesEachCheckAndClosesAfterItsRetries() throws Exception {
        List<ClientException> errors = new CopyOnWriteArrayList<>();
        // checkInterval=20 makes the checks come quickly. With reconnectRetries=2 the connection
        // closes after two failed resumes, so three errors are expected: the connect plus one per
        // retry.
        SFConnection failing = Fixture.connection(Fixture.salesforce(), "password=wrong", "checkInterval=20", "reconnectRetries=2");
        failing.setExceptionEventListener(errors::add);
        failing.connect();

        Fixture.await(() -> failing.getState() == ConnectionState.CLOSED);
        assertEquals(3, errors.size(), "the connect and two resumes");

        SFConnection working = Fixture.connect(Fixture.salesforce(), "checkInterval=20", "reconnectRetries=1");
        // suspend() pushes a working connection into the retry path. With one retry allowed, that
        // resume must succeed and keep the connection rather than close it.
        working.suspend();
        Fixture.await(() -> working.getState() == ConnectionState.CONNECTED);
        // Waits several 20 ms check intervals, so a miscounted retry would have time to close the
        // connection before the assertion.
        Thread.sleep(100);
        assertEquals(ConnectionState.CONNECTED, working.getState(), "a last retry that connects keeps the connection");
        working.disconnect();
        Fixture.await(() -> working.getState() == ConnectionState.CLOSED);
    }

    @Test
    void expiredSessionIsRenewedAndTheRequestSentAgain() throws Exception {
        List<ConnectionStateChangeAdvisory> advisories = new CopyOnWriteArrayList<>();
        SFConnection connection = Fixture.connect(SHORT_SESSIONS);
        String firstToken = connection.getAccessToken();
        // The listener is set only after connect, so the only advisories recorded are the
        // renewal's: RECONNECTING, then CONNECTED.
        connection.setStateNotificationEventListener(advisories::add);
        // Sleeps past the short session, so the next request is refused and must be renewed and
        // sent again with a new token.
        Thread.sleep(600);

        HTTPResponse response = connection.execute(accountRequest());

        assertEquals(200, response.getStatusCode());
        assertNotEquals(firstToken, connection.getAccessToken());
        assertEquals(List.of(ConnectionState.RECONNECTING, ConnectionState.CONNECTED),
                advisories.stream().map(ConnectionStateChangeAdvisory::getState).collect(Collectors.toList()));
    }

    @Test
    void failedRenewalSuspendsTheConnectionAndAnswersTheFailure() throws Exception {
        SFConnection connection = Fixture.connect(NO_SESSIONS);

        HTTPResponse response = connection.execute(accountRequest());

        // After renewal fails, the request's 401 is handed back to the caller, and the connection
        // is left RECONNECTING rather than CLOSED.
        assertEquals(401, response.getStatusCode());
        assertEquals(ConnectionState.RECONNECTING, connection.getState());
    }
}
