/*
 * Runs as a daemon that polls a remote SF service over HTTP for stored request records and turns
 * each one into a fabric event. doInit reads the polling interval and opens the fabric connection.
 * start builds the serializer and connects to SF through a configured client factory. On each
 * pass, doRepeatableServiceLogic first retries any removals left pending, then repeats a cycle
 * until a query returns no records: query the records, raise one event per record, then ask SF to
 * delete them. The pending record IDs are shared between processQueryEvents and
 * checkAndRemoveEvents through the eventIds field. Connection state advisories set or clear the
 * service's suspect state.
 */
package com.alvitra.sf.service;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractDaemonService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.util.ErrorResponse;
import com.alvitra.sf.util.QueryResult;
import com.alvitra.sf.util.SFTokenExpiredException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SFActiveSyncManager extends AbstractDaemonService implements StateNotificationEventListener, ExceptionEventListener{
	
	private static final String CONNECTION_FACTORY = "connection.factory";
	
	private SFConnection 		sfConnection 	= null;
	/**
	 * Replaced in doInit by the polling.interval property.
	 */
	private long 				pollingInterval = 300000L; // poll each 5 minutes
	private JSONSerializer 		jsonSerializer	= null;
	
	/**
	 * Comma-terminated list of record IDs waiting for removal, for example "a1,a2,". An empty
	 * string means nothing is pending.
	 */
	private String 				eventIds 						= "";
	private final NVPair[] 		headers							= { new NVPair("Content-Type","application/json") };
	/**
	 * Sent as the q parameter of the query request. Rows come back ordered by last modification.
	 */
	private final NVPair[] 		formData						= { new NVPair("q", "SELECT Id, Request__c FROM AlviTraRequest__c ORDER BY LastModifiedDate")};
	/**
	 * The exact reply body, quotes included, that counts as a successful removal.
	 */
	private final String 		removeEventsSuccessResponse 	= "\"Done\"";
	
	private static final String POLLING_INTERVAL = "polling.interval";
	
	protected FabricConnection connection				= null;
	protected DataspaceAccessor accessor				= null;
	
	public SFActiveSyncManager() {
		super();
	}
	
	public int getMinorBuild() {
		return SFActiveSyncManagerVersion.getBuild();
	}

	public int getMajorVersion() {
		return SFActiveSyncManagerVersion.getMajorVersion();
	}

	public int getMinorVersion() {
		return SFActiveSyncManagerVersion.getMinorVersion();
	}

	public String getVersion() {
		return SFActiveSyncManagerVersion.getVersionString();
	}
	
	@Override
	public void start() throws ServiceFrameworkException {
		try{
	        // Used by parseQueryResponse, isInvalidAccessToken and processQueryEvents. If building
	        // it fails, those methods have no serializer to work with.
	        jsonSerializer = JSONSerializer.builder()
	        .setAliasManager((ObjectMediationAliasManager)RuntimeContext.getInstance().getSemanticAliasManager())
	        .setName("SalesforceJSerializer")
	        .setJsonNotation(JsonNotation.TYPE)
	        .setJsonNotationLevel(JsonNotationLevel.NONE)
	        .build();
			
			ctx.logInfo("SFMethodInvoker starting...");

			ClientFactory connFactory = ctx.lookupClientFactoryProperty(CONNECTION_FACTORY);
			
			// Stays -1 when the TimeOut property is missing, empty or not a number. For example,
			// "30000" becomes 30000.
			Integer timeOut = -1;			
			try {
				String timeOutStr = ctx.lookupStringProperty("TimeOut");
				if(timeOutStr != null && !timeOutStr.isEmpty()) {
					timeOut = new Integer(timeOutStr);
				}						
			} catch (ServiceConfigurationException e) {
				ctx.logInfo("TimeOut property is not specified or incorrect");				
			} catch (NumberFormatException e) {
				ctx.logError("The TimeOut value is not a number");
			}

			// The cast requires the configured factory to produce an SFConnection.
			sfConnection = (SFConnection)connFactory.createConnection();
			sfConnection.setStateNotificationEventListener(this);
			sfConnection.setExceptionEventListener(this);
			sfConnection.setTimeOut(timeOut);
			// Named "Sys$Default." followed by the factory type, a dot and the factory name.
			sfConnection.setName("Sys$Default." + connFactory.getFactoryType() + "." + connFactory.getFactoryName());
			
			sfConnection.connect();
	
		} catch(Exception ex){
			ctx.logError("Exception during SFMethodInvoker service starting. " + ex.getMessage());
			Trace.logException(this, ex, true);
		}	
	    // Runs even when the setup above failed, because those errors are only logged.
	    super.start();	
	}
	
	@Override
	public void onEvent(ClientException e) {
		ctx.logError(e.getMessage());
	}
	
	@Override
	public void onEvent(ConnectionStateChangeAdvisory e) {
		ctx.logInfo("SalesForce connection state changed: " + e.getState().toString());
		try {
			// propagate connection state to this component (Service) and dispatch advisory for fabric use
			if (e.getState() == ConnectionState.CONNECTED) {
				ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
			} else {
				ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), e.getMessage());
			}
			// Stamps this component's type and name on the advisory before raising it again.
			e.setComponentName( ctx.getType() +"." + ctx.getName());
			ctx.raiseAdvisory(e);
		} catch (Exception ex) {
			ctx.logError("Event dispatch exception: " + ex.getMessage());
			Trace.logException(this, ex, true);
		}
	}
	
	@Override
	protected void doInit() throws ServiceFrameworkException {
		try {
			// The base initialization runs first. Any failure in this block aborts initialization
			// with code 6065.
			super.doInit();
			
	        pollingInterval = ctx.lookupNumericProperty(POLLING_INTERVAL);
			
			ctx.logInfo("SF Event Queue will be polled each " + pollingInterval + "ms.");
			
			connection = new FabricConnectionFactory().createConnection();
			connection.open();
			
			accessor = connection.createDataspaceAccessor(DataspaceType.QSPACE, "SFQueueStore");
		} catch (Exception ex) {
			ctx.logError("Unable to initialize SFPollEventQueue service. " + ex.getMessage());
			Trace.logException(this, ex, true);
			throw new ServiceFrameworkException(6065, ex.getMessage());
		}
	}
	
	@Override
	public void destroy() {
		try {
			if(sfConnection != null) {
				sfConnection.disconnect();
			}
			if(accessor != null) {
				accessor.close();
			}
			if(connection != null) {
				connection.close();
			}		
		} catch (FabricConnectionException ex) {
			ctx.logError("Exception in destroy(): " + ex.getMessage());
			Trace.logException(this, ex, true);
		}	
	}
	
	@Override
	protected void doRepeatableServiceLogic() {	
		try{
			ctx.logDebug("Start doRepeatableServiceLogic");
					
			// When not connected, the pass waits one full interval and returns early, so the sleep
			// at the end of the method is skipped.
			ConnectionState state = sfConnection.getState();
			if(state != ConnectionState.CONNECTED) {
				ctx.logError("Cannot send message to SalesForce. Connection state is " + state);
				Thread.sleep(pollingInterval);
				return;
			}
			
			// IDs left over from a failed removal in an earlier pass are deleted before the new
			// query, so those records are not returned and raised a second time.
			checkAndRemoveEvents();	
			
			QueryResult queryResult = null;
			
			// Repeats query, raise and delete until a query returns no records. The loop ends only
			// because processed records are deleted each round; a failed delete throws and ends the
			// pass. A null result returns at once, skipping the trailing sleep.
			do {
				queryResult = getQueryResult();			
				
				if(queryResult == null) {
					return;
				}
				
				// eventIds is always empty here: the removal before it either cleared the field or
				// threw and ended the pass.
				eventIds = processQueryEvents(queryResult);
				ctx.logDebug("EventIDs: " + eventIds);
				
				checkAndRemoveEvents();
				
			} while(queryResult.getRecords().size() > 0);
		} catch(Exception ex){
			ctx.logError("doRepeatableServiceLogic exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		try {
			// Runs after each pass that finished its loop or failed with an exception.
			Thread.sleep(pollingInterval);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parses the query reply. If parsing fails and the reply is an invalid-session error, the
	 * access token is refreshed and the query is sent again. If that reply is still an
	 * invalid-session error, the connection is suspended and SFTokenExpiredException is thrown.
	 * Otherwise the result of a further query request is parsed. Parse errors of any other kind
	 * are rethrown.
	 */
	private QueryResult getQueryResult() throws SerializerException, IOException, ModuleException, SFTokenExpiredException {
		byte[] queryResponse = getAlviTraRequestsQuery();
		QueryResult queryResult = null;
		try{
			queryResult = parseQueryResponse(queryResponse);
		} catch(SerializerException ex) {						
			if(isInvalidAccessToken(queryResponse)) {
				sfConnection.requestAccessToken();
				queryResponse = getAlviTraRequestsQuery();
				
				if(isInvalidAccessToken(queryResponse)) {
					sfConnection.suspend();
					throw new SFTokenExpiredException("SalesForce acces token is expires. Cannot get new access token.");
				}
				queryResult = parseQueryResponse(getAlviTraRequestsQuery());
			} else {
				throw ex;
			}
		}
		return queryResult;
	}

	
	private byte[] getAlviTraRequestsQuery() throws IOException, ModuleException {
		// The URI is the connection's resource directory followed by "query/"; formData supplies
		// the SOQL text.
		String uri = sfConnection.getRecourseDirectory() + "query/";
		
		HTTPClientResponse response = sfConnection.getHttpClient().Get(uri, formData);
		ctx.logInfo("query response: " + new String(response.getData()));
		return response.getData();
	}
	
	private QueryResult parseQueryResponse(byte[] response) throws SerializerException {
		return (QueryResult)jsonSerializer.deserialize("QueryResult", response);
	}
	
	private String processQueryEvents(QueryResult queryResult){
		DataEvent event;
		StringBuilder eventIdsStrBuild = new StringBuilder();
		// Each record is a map that must hold the keys Request__c and Id.
		for(HashMap<String, Object> map: queryResult.getRecords() ){
			String request = "";
			try{
				request = map.get("Request__c").toString();
				
				ctx.logDebug("Process request: " + request);
				
				// The delimiters are matched in a fixed field order. A request
				// "eventId=E&responseFormat=R&eventProperties=Action=A&correlationId=C&eventGroupId=G&eventKey=K&data=D&requestFormat=F"
				// splits into "", E, R, "Action=A", C, G, K, D, F. Index 1 is the event ID, 3 the
				// properties, 4 the correlation ID and 7 the data.
				final String delimeter = "(eventId=)|(&responseFormat=)|(&eventProperties=)|(&correlationId=)|(&eventGroupId=)|(&eventKey=)|(&data=)|(&requestFormat=)";
				String[] splitedRequest = request.split(delimeter);
				
				// As in the auditor, the fourth dot-separated segment of the event ID names the
				// data type.
				String typeName = splitedRequest[1].split("[.]")[3];

				// Takes the text between the first and second "=" of the properties, so "Action=A"
				// gives "A".
				String action 	= splitedRequest[3].split("[=]")[1];
									
				event = (DataEvent) EventDatagramFactory.getInstance().createEvent(splitedRequest[1]);
				// The type name selects the alias the data is deserialized into.
				event.setData(jsonSerializer.deserialize(typeName, splitedRequest[7]));
				event.setEventStringProperty("Action", action);
				event.setCorrelationId(splitedRequest[4]);
				event.setEventGroupId(SFActiveSyncManager.class.getSimpleName());
				// The event key is set from the action. The group and key fields of the request
				// (indices 5 and 6) are not used.
				event.setEventKey(action);
				
				// The producer for each event ID is bound once, checked against the connection's
				// bound list.
				List<String> boundEventIds = connection.listBoundEventIds();
				
				if(!boundEventIds.contains(splitedRequest[1])){
					ctx.logDebug("Bound EventID " + splitedRequest[1] + "");
					connection.bindProducerFor(splitedRequest[1]);
				} else {
					ctx.logDebug("EventID " + splitedRequest[1] + " is already bounded");
				}
				
				connection.raiseEvent(event, EventScope.GLOBAL, 0L);
			} catch(Exception ex){
				ctx.logError("Exception during processing request: " + request);
				ctx.logError("Exception: " + ex.getMessage());
				ex.printStackTrace();
				
			}
			// The ID is appended even when processing failed, so failed records are removed as
			// well. A record without an Id throws out of the whole method.
			eventIdsStrBuild.append(map.get("Id").toString() + ",");			
		}
		
		// Two records a1 and a2 give "a1,a2,".
		return eventIdsStrBuild.toString();
	}
	
	/**
	 * eventIds is cleared only after the exact success body. Any other reply that is not an
	 * invalid token keeps the ids for the next call and throws. A second failure after a token
	 * refresh suspends the connection and throws.
	 */
	private void checkAndRemoveEvents() throws IOException, ModuleException, SerializerException, SFTokenExpiredException {
		// With nothing pending, no request is sent.
		if(eventIds.length() > 0){
			byte[] response = sendRemoveEventsRequest(eventIds);
			ctx.logDebug("Removed Response: " + new String(response));
			if(!new String(response).equals(removeEventsSuccessResponse)){
				// A non-success reply gets one token refresh and one retry only if it is an
				// invalid-session error.
				if(isInvalidAccessToken(response)){
					sfConnection.requestAccessToken();
					
					response = sendRemoveEventsRequest(eventIds);
					ctx.logDebug("Removed Response: " + new String(response));
					
					if(!new String(response).equals(removeEventsSuccessResponse)){
						sfConnection.suspend();
						throw new SFTokenExpiredException("SalesForce acces token is expires. Cannot get new access token.");
					}
					eventIds = "";
				} else {
					throw new IOException("Cannot remove events. Response: " + new String(response));
				}
			} else {
				eventIds = "";
			}
		}
		
	}
	
	private byte[] sendRemoveEventsRequest(String eventIds) throws IOException, ModuleException {
		// The length check in checkAndRemoveEvents keeps eventIds non-empty here. The trailing
		// comma is dropped, so "a1,a2," is sent as {"arg" : "a1,a2"}.
		String data = "{\"arg\" : \"" + eventIds.substring(0, eventIds.length()-1) + "\"}";
		ctx.logDebug("Request to SF: " + data);
		// Posted to a fixed REST path, while the query uses the connection's resource directory.
		return sfConnection.getHttpClient().Post("/services/apexrest/RemoveEvents", data, headers).getData();
	}
	
	private boolean isInvalidAccessToken(byte[] response){
		// Too short to hold an enclosed error object
		if(response.length < 2) {
			return false;
		}
		try {
			
			// Strips the first and last byte, for example the brackets of an array reply
			// "[{...}]", leaving the single error object to deserialize.
			byte[] prResp = Arrays.copyOfRange(response, 1, response.length-1);
			ErrorResponse errResp = (ErrorResponse) jsonSerializer.deserialize("ErrorResponse", prResp);
			// A missing error code counts as a valid token.
			if(errResp.getErrorCode() != null && errResp.getErrorCode().equals("INVALID_SESSION_ID")){
				return true;
			} else {
				return false;				
			}
		} catch (SerializerException ex) {
			ctx.logError("checkForInvalidToken exception: " + ex.getMessage());
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	protected long getPassiveIterationInterval() {
		return pollingInterval;
	}
}
