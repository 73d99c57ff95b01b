/*
 * Audits incoming trigger events by checking that a queue collection and a table collection exist
 * for each event's type, and raising an exception event for each one that is missing. doInit must
 * run before start: it opens the fabric connection, the two dataspace accessors and the serializer
 * that start and processEvent use. start registers this service as the listener for trigger
 * events. onEvent takes the type name from the event ID and calls processEvent once for the queue
 * store and once for the table store. destroy closes the accessors and then the connection.
 */
package com.alvitra.sf.service;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.DataEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.service.AbstractService;

import java.util.List;

public class SFActiveSyncAuditor extends AbstractService implements FabricEventListener{
	
	/**
	 * Turns the received event's data into the payload of each exception event; built in doInit.
	 */
	private JSONSerializer 		jsonSerializer		= null;
	/**
	 * Opened in doInit and shared by start, for the consumer, and processEvent, for binding and
	 * raising events.
	 */
	private FabricConnection 	connection 			= null; 
	private DataspaceAccessor 	qspaceAccessor 		= null;
	private DataspaceAccessor 	tspaceAccessor 		= null;
	
	/**
	 * Event raised when the queue store has no collection for the type.
	 */
	private final String exceptionEventID = "event.sf.trigger.eventQueueException";
	/**
	 * Event raised when the table store has no collection for the type.
	 */
	private final String exceptionTableID = "event.sf.trigger.eventTableException";
	
	/**
	 * The manager service opens a queue accessor under this same store name.
	 */
	private final String qspaceName = "SFQueueStore";
	private final String tspaceName = "SFTableStore";
	
	public SFActiveSyncAuditor() {
		super();
	}
	
	public int getMajorVersion() {
		return SFActiveSyncAuditorVersion.getMajorVersion();
	}

	public int getMinorVersion() {
		return SFActiveSyncAuditorVersion.getMinorVersion();
	}

	public int getMinorBuild() {
		return SFActiveSyncAuditorVersion.getBuild();
	}
	
	public String getVersion() {
		return SFActiveSyncAuditorVersion.getVersionString();
	}
	
	/**
	 * Checks that the queue and table collections named after the received SF trigger event's type exist.
	 * For each missing collection an exception event is raised.
	 */
	@Override
	public void onEvent(ImmutableEventDatagram event) throws FabricEventException {
		// Runs once per event delivered to the consumer that start registered.
		ctx.logDebug("Recieved event: " + event.getEventId());
		
		try{
			// The cast fails for events that are not DataEvents; the catch below logs the failure.
			DataEvent dataEvent = (DataEvent) event;
			
			ctx.logDebug(dataEvent.getEventStringProperty("Action"));
			ctx.logDebug(dataEvent.getData().toString());
			
			// The fourth dot-separated segment of the ID is used as the collection name. For
			// example, "event.sf.trigger.Account" splits into event, sf, trigger, Account and
			// gives "Account". An ID with fewer than four segments throws here, and the catch
			// below logs it.
			String typeName = dataEvent.getEventId().split("[.]")[3];
			
			// The queue store is checked first. If this check throws, the table store is not
			// checked for this event.
			processEvent(qspaceAccessor, dataEvent, typeName, exceptionEventID);
			processEvent(tspaceAccessor, dataEvent, typeName, exceptionTableID);
		} catch(Exception ex){
			ctx.logError("Exception in onEvent(): " + ex.getMessage());
			Trace.logException(this, ex, true);
		}
	}
	
	@Override
	public void start() throws ServiceFrameworkException {
		try{
			// A failure here fails the start, as in doInit, since without the consumer no event is
			// audited.
			connection.createEventConsumer(SFActiveSyncAuditor.class.getSimpleName() + ".SFEventConsumer", 
		                       this, // Event listener 
		                       "event.sf.trigger.#",
		                       null, 
		                       EventScope.GLOBAL,
		                       true);
		} catch(Exception ex){
			ctx.logError("Exception in start(): " + ex.getMessage());
			Trace.logException(this, ex, true);
			throw new ServiceFrameworkException(6065, ex.getMessage());
		}
	}
	
	@Override
	protected void doInit() throws ServiceFrameworkException {
		ctx.logInfo("SFActiveSyncAuditor initialization...");
		
		// As in start(), failures here are rethrown as ServiceFrameworkException 6065.
		try {
			connection = new FabricConnectionFactory().createConnection();
			connection.open();
			
			// Both accessors come from the one connection, so they must be closed before it is
			// closed in destroy.
			qspaceAccessor = connection.createDataspaceAccessor(DataspaceType.QSPACE, qspaceName);
			tspaceAccessor = connection.createDataspaceAccessor(DataspaceType.TSPACE, tspaceName);
			
			jsonSerializer = JSONSerializer.builder()
			        .setAliasManager((ObjectMediationAliasManager)RuntimeContext.getInstance().getSemanticAliasManager())
			        .setName("SalesforceJSerializer")
			        .setJsonNotation(JsonNotation.TYPE)
			        .setJsonNotationLevel(JsonNotationLevel.NONE)
			        .build();

		} catch (Exception ex) {
			ctx.logError("Exception in doInit(): " + ex.getMessage());
			Trace.logException(this, ex, true);
			throw new ServiceFrameworkException(6065, ex.getMessage());
		}
	}
	
	@Override
	public void destroy() {
		try {
			// Accessors are closed before the connection that created them. A
			// FabricConnectionException from any close skips the closes after it.
			if(qspaceAccessor != null) {
				qspaceAccessor.close();
			}
			
			if(tspaceAccessor != null) {
				tspaceAccessor.close();
			}
			
			if(connection != null) {
				connection.close();
			}	
		} catch (FabricConnectionException ex) {
			ctx.logError("Exception in destroy(): " + ex.getMessage());
			Trace.logException(this, ex, true);
		}	
	}
	
	private void processEvent(DataspaceAccessor accessor, DataEvent dataEvent, String collectionName, String eventId) throws DataspaceComponentException, DatagramFactoryException, SDOException, SecurityViolationException, SerializerException, FabricConnectionException, FabricEventDispatcherException, FabricEventSourceException, FabricUnboundEventException, FabricEventException{
		
		// A null result means the collection is missing. When the collection is present, nothing
		// is raised.
		DataCollection collection = accessor.lookupCollection(collectionName);
		
		if(collection == null){
			ctx.logInfo("Collection for event " + dataEvent.getEventId() + " is not presented. Raise event: " + eventId + ".");
		
			DataEvent exceptionEvent = (DataEvent) EventDatagramFactory.getInstance().createEvent(eventId);
			// The exception event carries the source event ID, its Action, its serialized data,
			// its correlation ID and its key, so a consumer can match the event it came from.
			exceptionEvent.setEventStringProperty("SfEventId", dataEvent.getEventId());
			exceptionEvent.setEventStringProperty("Action", dataEvent.getEventStringProperty("Action"));
			exceptionEvent.setData(jsonSerializer.serialize(dataEvent.getData()));
			exceptionEvent.setCorrelationId(dataEvent.getCorrelationId());
			exceptionEvent.setEventGroupId(SFActiveSyncAuditor.class.getSimpleName());
			exceptionEvent.setEventKey(dataEvent.getEventKey());
			
			// The connection's bound list is read on every call, so the producer for each
			// exception event ID is bound only once.
			List<String> boundEventIds = connection.listBoundEventIds();
			if(!boundEventIds.contains(eventId)){
				ctx.logDebug("Bound EventID " + eventId);
				connection.bindProducerFor(eventId);
			} else {
				ctx.logDebug("EventID " + eventId + " is already bounded");
			}
			
			// Raised with OBSERVABLE scope, while the manager service raises its events with
			// GLOBAL scope.
			connection.raiseEvent(exceptionEvent, EventScope.OBSERVABLE, 0L);
		}
	}
}
