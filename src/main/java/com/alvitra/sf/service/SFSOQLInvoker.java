package com.alvitra.sf.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.NVPair;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SOQLQuery;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.connection.soql.SOQLException;
import com.alvitra.sf.connection.soql.SOQLExecutor;
import com.alvitra.sf.util.ErrorResponse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * SFSOQLInvoker class - this service responsible for making SOQL calls to SalesForce
 * using 'query' resource.
 *
 */
public class SFSOQLInvoker extends AbstractService implements StateNotificationEventListener, ExceptionEventListener {
	//binding properties
	private static final String CONNECTION_FACTORY = "connection.factory";
	private static final String STATIC_CALL = "StaticCall";
	private static final String SOQL_QUERY = "SOQLQuery";
	private static final String SF_VERSION = "SFVersion";
	
	//namespace
	private static final String namespace = "/sf/soql";

	//URI parts
	private static final String uriBeforeVersion="/services/data/v";
	private static final String uriAfterVersion="/query/";

	//connection factory
	private ClientFactory connFactory = null;

	//service properties
	private boolean staticCall = true;
	private String soqlQueryObject = "";
	private String soqlQuery = "";
	private String sfVersion = "";

	//parsed request values
	private String[] soqlQuerySelectValues = null;
	private String soqlQueryFromValue = "";

	//connection
	private SFConnection sfConnection = null;
	//json serializer
	private JSONSerializer jsonSerializer = null;

	//messages
	private final String INVALID_ACCESS_TOKEN = "Access Token is invalid.";

	/**
	 * Static SOQL query invoke.
	 * 
	 * @return RowSet result
	 * @throws ServiceFrameworkException
	 */
	public RowSet staticSOQLCall() throws ServiceFrameworkException {
		// Parses its own query on every call, because genericSOQLCall overwrites the parsed FROM
		// and SELECT values.
		ctx.logDebug("staticSOQLCall: "+soqlQuery);
		parseSoqlQueryRequest(soqlQuery);
		return soqlCall(soqlQuery, soqlQueryFromValue, soqlQuerySelectValues);
	}

	/**
	 * Generic SOQL query invoke.
	 * 
	 * @param soql SOQL to invoke.
	 * @return RowSet result
	 * @throws ServiceFrameworkException
	 */
	public RowSet genericSOQLCall(SOQLQuery soql) throws ServiceFrameworkException {
		ctx.logDebug("genericSOQLCall: "+soql.getQuery());
		// The parse overwrites the shared fields, which are then passed straight into soqlCall.
		parseSoqlQueryRequest(soql.getQuery());
		return soqlCall(soql.getQuery(), soqlQueryFromValue, soqlQuerySelectValues);
	}

	/**
	 * Main SOQL query invoke method.
	 * 
	 * @param soql SOQL to invoke
	 * @param soqlQueryFromValue value after FROM keyword
	 * @param soqlQuerySelectValues values after SELECT keyword.
	 * @return RowSet result
	 * @throws ServiceFrameworkException
	 */
	private RowSet soqlCall(String soql, String soqlQueryFromValue, String[] soqlQuerySelectValues) throws ServiceFrameworkException {
		try {
			if(soql == null || soql.isEmpty()) {
				throw new Exception("SOQL Query cannot be empty.");
			}
			if(isTypeofSoqlQuery(soql)) {
				throw new Exception("TYPEOF SOQL Queries is not supported yet.");
			}

			// With sfVersion "58.0" this gives "/services/data/v58.0/query/". SFVersion is
			// required by doInit, so it is never left as the empty default once init succeeds.
			String uri = uriBeforeVersion+sfVersion+uriAfterVersion;
			// The whole query string goes in the single "q" parameter of the GET.
			NVPair[] formData = { new NVPair("q", soql) };

			ctx.logInfo("CALL: soql - "+soql+", uri - "+uri);

			HTTPClientResponse response = sfConnection.getHttpClient().Get(uri, formData);
			String responseData = new String(response.getData(), StandardCharsets.UTF_8);
			ctx.logDebug(responseData);

			//check token valid, get new token
			if (isInvalidTokenResponse(responseData.getBytes())) {
				ctx.logInfo("Trying to get a new access token.");
				sendTokenRenewNotification("Access token has expired. Requesting a new one...", ConnectionState.RECONNECTING);

				sfConnection.requestAccessToken();

				response = sfConnection.getHttpClient().Get(uri, formData);
				responseData = new String(response.getData(), StandardCharsets.UTF_8);
				ctx.logDebug(responseData);

				if(isInvalidTokenResponse(responseData.getBytes())) {
					sendTokenRenewNotification("Access token renew failed.", ConnectionState.RECONNECTING);
					sfConnection.suspend();

					responseData = INVALID_ACCESS_TOKEN+" Connection is suspended.";
					ctx.logError(responseData);
				} else {
					sendTokenRenewNotification("New access token retrieved successfully.", ConnectionState.CONNECTED);
				}
			}

			// Error replies are a JSON array whose first element is an object. Any other shape, or
			// unparseable text, counts as no error.
			ErrorResponse errorResponse = checkResponse(responseData);
			if(errorResponse != null) {
				throw new ServiceFrameworkException(6000,
						"SF Error Response: " + errorResponse.toString());
			}
			return parseResponse(responseData, soqlQueryFromValue, soqlQuerySelectValues);
		} catch (Exception e) {
			ctx.logError("Exception in SOQLCall(): "+e.getMessage());
			Trace.logException(this, e, true);
			// Every failure is wrapped again with code 6000, including the
			// ServiceFrameworkException thrown just above.
			throw new ServiceFrameworkException(6000, e);
		}
	}

	/*
	 * Return major service version
	 */
	public int getMajorVersion() {
		return SFSOQLInvokerVersion.getMajorVersion();
	}

	/*
	 * Return minor service version
	 */
	public int getMinorVersion() {
		return SFSOQLInvokerVersion.getMinorVersion();
	}

	/*
	 * Return minor build version
	 */
	public int getMinorBuild() {
		return SFSOQLInvokerVersion.getBuild();
	}

	/*
	 * Return full service version
	 */
	public String getVersion() {
		return SFSOQLInvokerVersion.getVersionString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.service.AbstractService#start()
	 */
	public void start() throws ServiceFrameworkException {
		try {
			// Listeners are set before connect(), so state changes raised while connecting already
			// reach onEvent.
			connFactory = ctx.lookupClientFactoryProperty(CONNECTION_FACTORY);

			sfConnection = (SFConnection) connFactory.createConnection();
			sfConnection.setStateNotificationEventListener(this);
			sfConnection.setExceptionEventListener(this);
			sfConnection.connect();
		} catch (Exception e) {
			ctx.logError("Exception during SFSOQLInvoker service starting. " + e.getMessage());
			Trace.logException(this, e, true);
			throw new ServiceFrameworkException(6065, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.service.AbstractService#doInit()
	 */
	protected void doInit() throws ServiceFrameworkException {
		ctx.logInfo("SFSOQLInvoker." + ctx.getName() + " initialization...");

		try {
			try {
				// StaticCall defaults to true when the property is absent.
				staticCall = ctx.lookupBooleanProperty(STATIC_CALL);
			} catch (ServiceConfigurationException e1) {
				ctx.logInfo(STATIC_CALL+" property is not specified");
			}

			try {
				soqlQueryObject = ctx.lookupStringProperty(SOQL_QUERY);
			} catch (ServiceConfigurationException e1) {
				ctx.logInfo(SOQL_QUERY+" property is not specified");
			}

			//if object is specified
			try {
				if (soqlQueryObject != null && !soqlQueryObject.isEmpty()) {
					// The query object is looked up under /sf/soql. A missing object or one of
					// another type ends in the same "Cannot get" error.
					soqlQuery = (
							(SOQLQuery) context.getRepositoryAccessor().
							lookupObject(new ReferenceContext(ReferenceContext.ROOT, namespace), soqlQueryObject)
							).getQuery();
				}
			} catch (Exception e) {
				ctx.logInfo("Cannot get "+SOQL_QUERY+" object: '" + soqlQueryObject+"'");
				throw new Exception("Cannot get "+SOQL_QUERY+" object: '" + soqlQueryObject+".'");
			}

			try {
				// SFVersion is the only property whose absence fails init in both modes.
				sfVersion = ctx.lookupStringProperty(SF_VERSION);
			} catch (ServiceConfigurationException e) {
				ctx.logError(SF_VERSION+" property is not specified");
				throw new Exception(SF_VERSION+" must be specified.");
			}

			//in case of Static Call - check SOQLQuery object settings
			if(staticCall) {
				if(soqlQueryObject == null || soqlQueryObject.isEmpty()) {
					throw new Exception("SOQL Query Object must be specified if Static Call is used.");
				}
				if(soqlQuery == null || soqlQuery.isEmpty()) {
					throw new Exception("SOQL Query must be specified if Static Call is used.");
				}

				// TYPEOF is rejected before parsing, because the SELECT/FROM parser below cannot
				// split it.
				if(isTypeofSoqlQuery(soqlQuery)) {
					throw new Exception("TYPEOF SOQL Queries is not supported yet.");
				}
				parseSoqlQueryRequest(soqlQuery);
				checkSoqlQueryValues(soqlQueryFromValue, soqlQuerySelectValues);
			}

			String initResult = "SFSOQLInvoker."+ctx.getName()+
					" service initialized: "
					+ "staticCall - " + staticCall
					+ ", soqlQueryObject - " + soqlQueryObject
					+ ", soqlQuery - " + soqlQuery
					+ ", sfVersion - " + sfVersion;
			if (staticCall) {
				initResult += ", fromValue - " + soqlQueryFromValue + ", selectValues - " + Arrays.toString(soqlQuerySelectValues);
			}
			ctx.logInfo(initResult);

			// The serializer is built last, so it is set only if every check above passed.
			// isInvalidTokenResponse depends on it.
			jsonSerializer = JSONSerializer.builder().setAliasManager((ObjectMediationAliasManager) RuntimeContext.getInstance().getSemanticAliasManager())
					.setName("SalesforceJSerializer")
					.setJsonNotation(JsonNotation.TYPE)
					.setJsonNotationLevel(JsonNotationLevel.NONE)
					.build();
		} catch (Exception e) {
			ctx.logError("Unable to initialize SFSOQLInvoker service. " + e.getMessage());
			Trace.logException(this, e, true);
			throw new ServiceFrameworkException(6065, e.getMessage());
		}
	}

	@Override
	public void onEvent(ConnectionStateChangeAdvisory e) {
		ctx.logInfo("SalesForce connection state changed: " + e.getState().toString());
		try {
			// CONNECTED clears the service's suspect state. Any other state marks it suspect,
			// using the advisory's message.
			if (e.getState() == ConnectionState.CONNECTED) {
				ctx.resetSuspectState(SuspectState.SuspectStateOriginator.service());
			} else {
				ctx.setSuspectState(SuspectState.SuspectStateOriginator.service(), e.getMessage());
			}

			// The advisory is raised again under this service's type and name.
			e.setComponentName(ctx.getType() + "." + ctx.getName());
			ctx.raiseAdvisory(e);
		} catch (Exception ex) {
			ctx.logError("Event dispatch exception: " + ex.getMessage());
			Trace.logException(this, ex, true);
		}
	}

	@Override
	public void onEvent(ClientException e) {
		ctx.logError(e.getMessage());
	}

	/**
	 * Check SOQL is TYPEOF query.
	 * 
	 * @param soqlQuery SOQL query
	 * @return TYPEOF query - true
	 */
	private boolean isTypeofSoqlQuery(String soqlQuery) {
		// Lowercases the query and tests the prefix only. The two words must start the query, with
		// a single space between them.
		if(soqlQuery.toLowerCase().startsWith("select typeof")) {
			return true;
		}
		return false;
	}

	/**
	 * Check SOQL is count() request.
	 * 
	 * @param soqlQuerySelectValues values after SELECT keyword
	 * @return count() request - true
	 */
	private boolean isCountRequest(String[] soqlQuerySelectValues) {
		// A count request has count() as its only select item, in any case.
		if(soqlQuerySelectValues!=null && soqlQuerySelectValues.length==1
				&& soqlQuerySelectValues[0].equalsIgnoreCase("count()")) {
			return true;
		}
		return false;
	}

	/**
	 * Parse SOQL query to extract FROM and SELECT values.
	 * 
	 * @param soqlQuery SOQL query to parse.
	 */
	private void parseSoqlQueryRequest(String soqlQuery) {
		// Select items not already starting with the FROM object and a dot are prefixed with it, so
		// they match the dotted column names parseObject builds. For "SELECT Id, Account.Name FROM
		// Contact", the columns are "Contact.Id" and "Contact.Account.Name", and the records yield
		// the same keys. A lone count() is left as is.
		soqlQueryFromValue = parseSoqlQueryFromValue(soqlQuery);
		soqlQuerySelectValues = parseSoqlQuerySelectValues(soqlQuery);
		if(isCountRequest(soqlQuerySelectValues)) {
			return;
		}
		for(int i=0; i<soqlQuerySelectValues.length; i++) {
			if(!soqlQuerySelectValues[i].startsWith(soqlQueryFromValue+".")) {
				soqlQuerySelectValues[i] = soqlQueryFromValue+"."+soqlQuerySelectValues[i];
			}
		}
	}

	/**
	 * Parse SOQL query to extract SELECT values.
	 * 
	 * @param soqlQuery SOQL query to parse.
	 * @return SELECT values array
	 */
	private String[] parseSoqlQuerySelectValues(String soqlQuery) {
		// This assumes the query opens with "select " (six letters and a space, any case) and
		// contains " from " with a space on both sides. Without " from ", indexOf gives -1 and
		// substring throws. Spaces are removed, so "Id, Name" splits into ["Id","Name"].
		String selectExpression = soqlQuery.substring("select ".length(), soqlQuery.toLowerCase().indexOf(" from "));
		selectExpression = selectExpression.replaceAll(" ", "");
		return selectExpression.split(",");
	}

	/**
	 * Parse SOQL query to extract FROM value.
	 * 
	 * @param soqlQuery SOQL query to parse.
	 * @return FROM value
	 */
	private String parseSoqlQueryFromValue(String soqlQuery) {
		// Only the first word after FROM is kept: "Contact WHERE Id = 'x'" gives "Contact".
		String fromSubValue = soqlQuery.substring(soqlQuery.toLowerCase().indexOf(" from ")+" from ".length());
		fromSubValue = fromSubValue.trim();
		int firstSpaceIndex = fromSubValue.indexOf(" ");
		return (firstSpaceIndex==-1)?fromSubValue:fromSubValue.substring(0, firstSpaceIndex).trim();
	}

	/**
	 * Check parsed SOQL query values from SOQL query parts.
	 * 
	 * @param fromValue FROM value
	 * @param selectValues SELECT values
	 * @throws Exception SOQL parse exception
	 */
	private void checkSoqlQueryValues(String fromValue, String[] selectValues) throws Exception {
		if(fromValue == null || fromValue.isEmpty()) {
			throw new Exception("SOQLQuery parse error. Cannot get FROM value.");
		}
		if(selectValues == null || selectValues.length==0) {
			throw new Exception("SOQLQuery parse error. Cannot get SELECT values.");
		}
	}

	/**
	 * Parse response from SalesForce service using parsed SOQL query.
	 * 
	 * @param response response string from SalesForce service
	 * @param sfObjectName FROM SOQL query value
	 * @param selectValues SELECT SOQL query values
	 * @return RowSet with response result
	 * @throws Exception
	 */
	private RowSet parseResponse(String response, String sfObjectName, String[] selectValues) throws Exception {
		ctx.logInfo("Parse response and fill RowSet.");
		ctx.logInfo("sfObjectName - "+sfObjectName+", selectValues - "+Arrays.toString(selectValues));
		checkSoqlQueryValues(sfObjectName, selectValues);

		JsonNode node = JSONSerializerFactory.getInstance().getDefaultEmptyMapper().readTree(response);

		JsonNode records = node.get("records");
		if(records==null) {
			throw new SOQLException("Response does not contain 'records' field.");
		}
		if(!records.isArray()) {
			throw new SOQLException("Response 'records' is not an array.");
		}

		JsonNode capacity = node.get("totalSize");
		if(capacity==null) {
			throw new SOQLException("Response does not contain 'totalSize' field.");
		}
		if(!capacity.isNumber()) {
			throw new SOQLException("Response 'totalSize' is not an int field.");
		}

		int totalSize = capacity.asInt();
		ctx.logInfo("Result total size: "+totalSize);

		// A count reply is one row with one "count" column holding totalSize. The records are not
		// read.
		if(isCountRequest(selectValues)) {
			RowMetaData rowMetaData = new RowMetaData();
			rowMetaData.addColumn("count");
			RowSet rowSet = new RowSet(rowMetaData);
			rowSet.getMeta().setCapacity(1);
			Row row = new Row(rowSet.getRowMetaData());
			row.setColumn("count", totalSize);
			rowSet.addToRowSet(row);
			return rowSet;
		}

		RowMetaData rowMetaData = new RowMetaData();
		for(String selectValue : selectValues) {
			rowMetaData.addColumn(selectValue);
		}
		RowSet rowSet = new RowSet(rowMetaData);
		// Capacity comes from totalSize, so it can exceed the number of records in this reply.
		rowSet.getMeta().setCapacity(capacity.asInt());

		ctx.logInfo("Records Size: "+records.size());
		Iterator<JsonNode> elements = records.iterator();
		// A record that fails to parse, or is not an object, is logged and left out, so the RowSet
		// can end up with fewer rows than records.
		while(elements.hasNext()) {
			try {
				Row row = new Row(rowSet.getRowMetaData());

				JsonNode element = elements.next();
				if(element.isObject()) {
					parseObject(row, element, sfObjectName);
					rowSet.addToRowSet(row);
				} else {
					ctx.logError("Root 'records' element is not JSONObject.");
				}
			} catch (Exception ex) {
				ctx.logError("JSONObject parse error: "+ex.getMessage());
				Trace.logError(this, "JSONObject parse error: "+ex.getMessage());
				Trace.logException(this, ex, true);
			}
		}

		// A result past one batch names the next batch in nextRecordsUrl; its rows join this RowSet.
		if(node.hasNonNull("nextRecordsUrl")) {
			String nextBatch = new String(sfConnection.getHttpClient().Get(node.get("nextRecordsUrl").asText()).getData(), StandardCharsets.UTF_8);
			for(Row row : parseResponse(nextBatch, sfObjectName, selectValues).getRows()) {
				rowSet.addToRowSet(row);
			}
		}

		return rowSet;
	}

	/**
	 * Recursive JsonObject parse. Fill Row object with parsed values.
	 * 
	 * @param row Row to fill.
	 * @param jsonObject JSONObject to parse.
	 * @param parent root parent (FROM value)
	 */
	private void parseObject(Row row, JsonNode jsonObject, String parent) {
		Iterator<Map.Entry<String,JsonNode>> iterator = jsonObject.fields();
		while(iterator.hasNext()) {
			try {
				Map.Entry<String,JsonNode> entry = iterator.next();
				ctx.logDebug("Parse entry: "+entry.getKey());

				// Each record's "attributes" object holds metadata, not a selected field, so it
				// gets no column.
				if(entry.getKey().equals("attributes")) {
					ctx.logDebug("Entry 'attributes' skipped.");
					continue;
				}
				else if(entry.getValue().isObject()) {
					ctx.logDebug("Entry '"+entry.getKey()+"' is JSONObject.");
					// Nested objects are flattened with a dotted path, e.g. Account.Name under
					// Contact becomes "Contact.Account.Name".
					parseObject(row, entry.getValue(), parent+"."+entry.getKey());
					continue;
				}
				else if(entry.getValue().isTextual() || entry.getValue().isNumber() || entry.getValue().isBoolean()) {
					ctx.logDebug("Entry '"+entry.getKey()+"' is JSONPrimitive.");
					// Numbers and booleans are stored as their text form.
					String value = entry.getValue().asText();
					//column = parent + . + entry key
					ctx.logDebug("Set Row column '"+parent+"."+entry.getKey()+"' to ' "+value+"'.");
					row.setColumn(parent+"."+entry.getKey(), value);
					continue;
				}
				else if(entry.getValue().isNull()) {
					ctx.logDebug("Entry '"+entry.getKey()+"' is JSONNull. Skipped.");
					continue;
				}
				else if(entry.getValue().isArray()) {
					ctx.logDebug("Entry '"+entry.getKey()+"' is JSONArray. Skipped.");
					continue;
				}
				else {
					ctx.logDebug("Entry '"+entry.getKey()+"' is unknown.");
					continue;
				}
			} catch (Exception ex) {
				ctx.logError("Parse entry error: "+ex.getMessage());
				Trace.logError(this, "Parse entry error: "+ex.getMessage());
				Trace.logException(this, ex, true);
			}
		}
	}

	/**
	 * Check response for error response.
	 * 
	 * @param response response string to check.
	 * @return ErrorResponse if response string is error response, otherwise null.
	 */
	private ErrorResponse checkResponse(String response) {
		ctx.logDebug("Check Response...");
		JsonNode node = null;
		try {
			node = JSONSerializerFactory.getInstance().getDefaultEmptyMapper().readTree(response);
			if(node.isArray() && node.size()!=0 && node.get(0).isObject()) {
				Trace.logDebug(SOQLExecutor.class, "Error response has been received.");
				node = node.get(0);
				// A missing message or errorCode becomes "", never null.
				String message = node.has("message")?node.get("message").asText():"";
				String errCode = node.has("errorCode")?node.get("errorCode").asText():"";
				return new ErrorResponse(((errCode != null)?errCode.trim():""), ((message != null)?message.trim():""));
			} else {
				ctx.logDebug("It is not error response.");
			}
		} catch (Exception ex) {
			ctx.logDebug("error: "+ex.getMessage());
		}
		return null;
	}

	/**
	 * Check response to see if invalid token was received
	 * or not
	 * @param response - response to check
	 * @return true - if invalid token response, otherwise false
	 */
	private boolean isInvalidTokenResponse(byte[] response) {
		//drop the first and last byte before deserializing
		byte[] prResp = Arrays.copyOfRange(response, 1, response.length-1);

		// Stripping the outer bytes turns the "[{...}]" error array into the single object that
		// ErrorResponse is read from. If deserializing fails, the reply is treated as a valid
		// token.
		ErrorResponse errResp;
		try {
			errResp = (ErrorResponse)jsonSerializer.deserialize("ErrorResponse", prResp);
		} catch(Exception e) {
			ctx.logDebug(new String(response));
			ctx.logDebug(new String(prResp));
			ctx.logDebug("isInvalidTokenResponse serialization failed");
			return false;
		}

		// Only INVALID_SESSION_ID triggers a renewal. Other error codes are left for
		// checkResponse.
		if (errResp.getErrorCode() != null && errResp.getErrorCode().equals("INVALID_SESSION_ID")) {
			ctx.logError(INVALID_ACCESS_TOKEN);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Send ConnectionStateChangeAdvisory notification
	 * @param message - advisory message text
	 * @param state - connection state
	 */
	private void sendTokenRenewNotification(String message, ConnectionState state) {
		try {
			ConnectionStateChangeAdvisory e = new ConnectionStateChangeAdvisory();
			e.setConnectionName(sfConnection.getName());
			e.setMessage(message);
			e.setState(state);
			e.setEventKey("Token");
			e.setConnectionUrl((sfConnection != null)?sfConnection.getUrl():"");
			e.setComponentName(ctx.getType() + "." + ctx.getName());
			ctx.raiseAdvisory(e);
		} catch (Exception ex) {
			ctx.logError("Event dispatch exception: " + ex.getMessage());
			Trace.logException(this, ex, false);
		}
	}
}
