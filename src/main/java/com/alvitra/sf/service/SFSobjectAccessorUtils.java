/*
 * Reads, writes and queries records of named object types through the connection's REST resource
 * directory (sobjects/ and query/). Results come back as SFInvokeResponse or as parsed records.
 * Write calls turn the input into a string map, drop Id and excluded fields, serialize it to JSON,
 * cut off the serializer's outer wrapper and send it with the shared HTTP client. Every response
 * is then checked for an invalid-session error, which suspends the connection. Exclusion and
 * external-id settings are parsed once in the constructor and keyed as "sf" plus the object name.
 * Connection state changes reach the service as advisories through onEvent.
 */
package com.alvitra.sf.service;

import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.http.ProtocolNotSuppException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.util.ErrorResponse;
import com.alvitra.sf.util.QueryResult;
import com.alvitra.sf.util.SFInvokeResponse;
import com.alvitra.sf.util.SFMapObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Instances are usable only after the constructor has connected and built the serializer and HTTP
 * client; every request method relies on all three.
 */
public class SFSobjectAccessorUtils implements StateNotificationEventListener{

	    private ServiceContext ctx = null;
	    private SFConnection sfConnection = null;
	    /**
	     * Built in the constructor with type notation; every serialize and deserialize call here
	     * passes a type name such as "SFMapObject" or "QueryResult".
	     */
	    private JSONSerializer jsonSerializer = null;
	    /**
	     * Carries the bearer token as a default header, set once in initializeHTTPClient; request
	     * methods pass only paths to it.
	     */
	    private HTTPClient httpClient = null;
	    
	    private static final String CONNECTION_FACTORY = "connection.factory";
			
		/**
		 * Maps a type key such as "sfAccount" to the field whose value upsert puts in the URI as
		 * the external id; filled from the "externalIdField" property.
		 */
		private HashMap<String, String> externalIdFields = new HashMap<String, String>();
		
		/**
		 * Fields removed from every create, update and upsert body by applyExclusionList, whatever
		 * the object type.
		 */
		private String[] sharedExclusionList = {
				"LastModifiedDate",
				"LastActivityDate",
				"SystemModstamp",
				"LastModifiedById",
				"MasterRecordId",
				"CreatedById", 
				"CreatedDate", 
				"IsDeleted",
				"JigsawCompanyId"
		};
		
		/**
		 * Per-type fields to drop, parsed from the "exclusionList" property; entries that give no
		 * type are stored under "sf" plus sfObjectName.
		 */
		private HashMap<String, Vector<String>> exclusionListSCO = new HashMap<String, Vector<String>>();
		/**
		 * Per-type fields to drop, supplied by the caller; may be null, which applyExclusionList
		 * checks for.
		 */
		private HashMap<String, Vector<String>> exclusionListCL = new HashMap<String, Vector<String>>();
		
		/**
		 * Default type suffix for property entries without a type part; it must be set before the
		 * property parsers run.
		 */
		private String sfObjectName = null;
	    
	    public SFSobjectAccessorUtils(ServiceContext ctx, RuntimeContext context, HashMap<String, Vector<String>> exclusionListCL, String sfObjectName) throws MalformedURLException, ProtocolNotSuppException, ServiceConfigurationException, ClientFactoryConfigurationException, ClientException {
	        this.ctx = ctx;
	        // Assigned before the property parsing below because fillExternalIdFields and
	        // fillExclusionListSCO read it for entries without a type.
	        this.sfObjectName=sfObjectName;
	        ClientFactory connFactory = ctx.lookupClientFactoryProperty(CONNECTION_FACTORY);
	        sfConnection = (SFConnection)connFactory.createConnection();
	        // Registered before connect, so any state change the connection reports during connect
	        // can reach onEvent.
	        sfConnection.setStateNotificationEventListener(this);
	        sfConnection.connect();
	        JSONSerializer.JsonSerializerBuilderImpl builder = JSONSerializer.builder();
			builder.setJsonNotation(JsonNotation.TYPE);
	        jsonSerializer = builder.build();
	        // Needs the instance URL and access token, so it runs only after connect; the token is
	        // copied into the client here and this class does not refresh it.
	        httpClient = initializeHTTPClient(sfConnection.getInstanceURL(), sfConnection.getAccessToken());
	        //Filling externalIdFields from property
	        String externalIds = ctx.lookupStringProperty("externalIdField");
	        ctx.logDebug("External IDs property: " + externalIds);
	        // A missing or empty property leaves the map empty, so every upsert then returns the
	        // "not specified" error response.
	        externalIdFields = fillExternalIdFields(externalIds);
	        ctx.logDebug("External IDs: " + externalIdFields);
	        
	        //Filling exclusionListSCO from property
	        String exclusionListStr = ctx.lookupStringProperty("exclusionList");
	        ctx.logDebug("Exclusion List property: " + exclusionListStr);
	        // A missing or empty property yields an empty map, leaving only the shared and
	        // caller-supplied exclusions.
	        exclusionListSCO = fillExclusionListSCO(exclusionListStr);
	        ctx.logDebug("Exclusion List: " + exclusionListSCO);
	        
	        //Pass exclusionListCL from service
	        this.exclusionListCL = exclusionListCL;
	    }
	    
	   
	    
	    
		/**
		 * Converts an arbitrary object to a string map via SFMapObject, which may throw the
		 * reflection exceptions declared here, then delegates.
		 */
		public SFInvokeResponse create(Object obj, String sfObjName) throws IOException, ModuleException, SerializerException, IllegalArgumentException, IllegalAccessException{
			SFMapObject mapObject = new SFMapObject(obj);
			return create(mapObject, sfObjName);
		}

		/**
		 * Posts a new record, so any Id is dropped first. The map is filtered under the key "sf" +
		 * sfObjName (for example "Account" gives "sfAccount"), and the passed mapObject is changed
		 * in place.
		 */
		public SFInvokeResponse create(SFMapObject mapObject, String sfObjName) throws SerializerException, IOException, ModuleException {
			ctx.logDebug("Icomming object: " + mapObject);
			
			mapObject.getMap().remove("Id");
			mapObject.setMap(applyExclusionList(mapObject.getMap(), "sf" + sfObjName));
			// Serializes with a type wrapper, which the next line cuts off so only the inner field
			// map is sent.
			byte[] serialized = jsonSerializer.serialize("SFMapObject", mapObject).getBytes();
			byte[] sfCompatible = makeSFcompatibleJSONobj("SFMapObject", "map", serialized);
			
			NVPair[] contTypeHeader = {
					new NVPair("Content-Type", "application/json")
			};
			String uri = sfConnection.getRecourseDirectory() + "sobjects/" + sfObjName + "/";
			ctx.logDebug("create URL: " + httpClient.getHost() + uri);
			ctx.logDebug(new String(sfCompatible));
			
			HTTPClientResponse resp = httpClient.Post(uri, sfCompatible, contTypeHeader);
			ctx.logInfo("create response (" + resp.getStatusCode() + "): " + new String(resp.getData()));
			// May suspend the connection but never throws, so the response is returned either way.
			checkResponseForInvalidToken(resp.getData());
			return new SFInvokeResponse(resp.getStatusCode(), new String(resp.getData()));
		}
	
		public SFInvokeResponse update(Object obj, String sfObjName) throws Exception {
			SFMapObject mapObject = new SFMapObject(obj);
			return update(mapObject, sfObjName);
		}
		
		/**
		 * Id travels in the URI, not the body; a missing or empty Id returns an error response
		 * without any request being sent.
		 */
		public SFInvokeResponse update(SFMapObject mapObject, String sfObjName) throws Exception {
			ctx.logDebug("Icomming object: " + mapObject);
	
			String id = mapObject.getMap().get("Id");
			if (id == null || id.isEmpty()){
				return new SFInvokeResponse("Id is not specified. Cannot update " + sfObjName + " without Id");
			}
			
			mapObject.getMap().remove("Id");
			mapObject.setMap(applyExclusionList(mapObject.getMap(), "sf" + sfObjName));
			byte[] serialized = jsonSerializer.serialize("SFMapObject", mapObject).getBytes();
			byte[] sfCompatible = makeSFcompatibleJSONobj("SFMapObject", "map", serialized);
			
			NVPair[] contTypeHeader = {
					new NVPair("Content-Type", "application/json")
			};
			String uri = sfConnection.getRecourseDirectory() + "sobjects/" + sfObjName + "/" + id;
			ctx.logDebug("updateAccount URL: " + httpClient.getHost() + uri);
			ctx.logDebug(new String(sfCompatible));
			
			HTTPClientResponse resp = httpClient.Patch(uri, sfCompatible, contTypeHeader);
			ctx.logInfo("update response (" + resp.getStatusCode() + "): " + new String(resp.getData()));
			checkResponseForInvalidToken(resp.getData());
			return new SFInvokeResponse(resp.getStatusCode(), new String(resp.getData()));
	
		}
	
		public SFInvokeResponse upsert(Object obj, String sfObjName) throws IllegalArgumentException, IllegalAccessException, SerializerException, IOException, ModuleException {
			SFMapObject mapObject = new SFMapObject(obj);
			return upsert(mapObject, sfObjName);
		}
		
		/**
		 * Creates or updates by external id: the field name comes from externalIdFields under "sf"
		 * + sfObjName, its value from the map, and both go into the URI. If either is missing, an
		 * error response is returned with no request.
		 */
		public SFInvokeResponse upsert(SFMapObject mapObject, String sfObjName) throws SerializerException, IOException, ModuleException {
			ctx.logDebug("Icomming object: " + mapObject);
			
			String externalIdField = externalIdFields.get("sf" + sfObjName);
			if (externalIdField == null || externalIdField.isEmpty()) {
				ctx.logError("External Id field is not specified in sco");
				return new SFInvokeResponse("External Id field is not specified in sco");
			}
	
			// Read before exclusions are applied, so the value is still used in the URI even if
			// the field is also listed for exclusion.
			String externalIdValue = mapObject.getMap().get(externalIdField);
			if (externalIdValue == null || externalIdValue.isEmpty()) {
				ctx.logError("External Id field " + externalIdField +" is empty or is not presented in " + sfObjName);
				return new SFInvokeResponse("External Id field " + externalIdField +" is empty or is not presented in " + sfObjName);
			}
			
			mapObject.getMap().remove("Id");
			mapObject.setMap(applyExclusionList(mapObject.getMap(), "sf" + sfObjName));
			// The external id is already in the URI, so it is removed from the body as well.
			mapObject.setMap(removeExternalIdField(mapObject.getMap(), externalIdField));
			byte[] serialized = jsonSerializer.serialize("SFMapObject", mapObject).getBytes();
			byte[] sfCompatible = makeSFcompatibleJSONobj("SFMapObject", "map", serialized);
			
			NVPair[] contTypeHeader = {
					new NVPair("Content-Type", "application/json")
			};
			String uri = sfConnection.getRecourseDirectory() + "sobjects/" + sfObjName + "/" + externalIdField + "/" + externalIdValue;
			ctx.logDebug("upsert URL: " + httpClient.getHost() + uri);
			ctx.logDebug(new String(sfCompatible));
			
			HTTPClientResponse resp = httpClient.Patch(uri, sfCompatible, contTypeHeader);
			ctx.logInfo("upsert response (" + resp.getStatusCode() + "): " + new String(resp.getData()));
			checkResponseForInvalidToken(resp.getData());
			//if response body is empty, build a success response with the external id
			String response = resp.getData().length == 0 ? "{\"" + externalIdField + "\":" + "\"" + externalIdValue + "\",\"success\":true}" : new String(resp.getData());
			return new SFInvokeResponse(resp.getStatusCode(), response);
	
		}
	
		/**
		 * Needs an Id entry in the object; the argument order differs from delete(String, String).
		 */
		public SFInvokeResponse delete(Object obj, String sfObjName) throws Exception {
			SFMapObject mapObject = new SFMapObject(obj);
			return delete(mapObject, sfObjName);
		}
		
		/**
		 * Takes the object name first and the Id second, the reverse of the other overloads.
		 */
		public SFInvokeResponse delete(String sfObjName, String id) throws Exception{
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("Id", id);
			return delete(new SFMapObject(map), sfObjName);
		}
		
		/**
		 * Sends no body; only the Id entry is used, and it is removed from the passed map.
		 */
		public SFInvokeResponse delete(SFMapObject mapObject, String sfObjName) throws Exception {
			ctx.logDebug("Icomming object: " + mapObject);
	
			String id = mapObject.getMap().get("Id");
			if (id == null  || id.isEmpty()) {
				return new SFInvokeResponse("Id is not specified. Cannot delete " + sfObjName + " without Id");
			}
			mapObject.getMap().remove("Id");
			
			NVPair[] contTypeHeader = {
					new NVPair("Content-Type", "application/json")
			};
			String uri = sfConnection.getRecourseDirectory() + "sobjects/" + sfObjName + "/" + id;
			ctx.logDebug("delete URL: " + httpClient.getHost() + uri);
			HTTPClientResponse resp = httpClient.Delete(uri, contTypeHeader);
			ctx.logInfo("delete response (" + resp.getStatusCode() + "): " + new String(resp.getData()));
			checkResponseForInvalidToken(resp.getData());
			return new SFInvokeResponse(resp.getStatusCode(), new String(resp.getData()));
	
		}
		
		/**
		 * Returns the record deserialized under type name "sf" + sfObjName; the cast to T is
		 * unchecked, so a wrong T fails with ClassCastException where the caller assigns the
		 * result.
		 */
		public <T> T lookup(String sfObjName, String id) throws SerializerException, IOException, ModuleException {
			String uri = sfConnection.getRecourseDirectory() + "sobjects/" + sfObjName + "/" + id;
			ctx.logDebug("getInfo URL: " + httpClient.getHost() + uri);
	
			HTTPClientResponse resp = httpClient.Get(uri);
			ctx.logDebug("getInfo response: " + new String(resp.getData()));
			checkResponseForInvalidToken(resp.getData());
	
			return (T) jsonSerializer.deserialize("sf" + sfObjName, resp.getData());
		}
		
		/**
		 * Builds a one-entry condition and passes a null Operation, which is never read with a
		 * single condition. Returns the selectField value of each record in response order, with
		 * null for records where that field is null.
		 */
		public Vector<String> query(String sfObjName, String selectField, String field, String value) throws SerializerException, IOException, ModuleException {
			HashMap<String, String> conditionValues = new HashMap<String, String>();
			conditionValues.put(field, value);
			String[] selectFields = {selectField};
			ArrayList<HashMap<String, String>> records = query(sfObjName, selectFields, conditionValues, null);
			Vector<String> result = new Vector<String>();
			for (HashMap<String, String> map : records) {
				result.add(map.get(selectField));
			}
			return result;
		}
		
		
		/**
		 * Joins multiple conditions in query's WHERE clause; the constant's name is inserted as
		 * the keyword.
		 */
		public enum Operation {
			AND, OR
		}
		/**
		 * Input values in conditionValues will be compared with "=" operation
		 * 
		 * @param sfObjName sObject name in SF 
		 * @param selectFields Select fields
		 * @param conditionValues Map of fields and values of comparison
		 * @param op declares whether values in conditionValues will be compiled by OR or by AND 
		 * @throws SerializerException 
		 * @throws IOException 
		 * @throws ModuleException 
		 */
		public ArrayList<HashMap<String,String>> query(String sfObjName, String[] selectFields, HashMap<String, String> conditionValues, Operation op) throws IOException, ModuleException, SerializerException {
			// Builds "SELECT a, b FROM X WHERE k1 = 'v1' AND k2 = 'v2'" and sends it as the q
			// parameter of a GET on query/. Each returned record is then mapped to a string map
			// holding just the select fields.
			ArrayList<HashMap<String,String>> result = new ArrayList<HashMap<String,String>>();
			
			String selectStr = "";
			for (String str: selectFields) {
				if (!selectStr.isEmpty())
					selectStr += ", ";
				selectStr += str;
			}

			String whereStr = "";
			
			// Conditions follow HashMap key order and null values are skipped; op is read only
			// when a second condition is appended, so it may be null when at most one value is
			// non-null.
			for (String key: conditionValues.keySet()) {
				if (conditionValues.get(key) == null) continue;
				if (!whereStr.isEmpty())
						whereStr += " " + op.name() + " ";
				// Values are quoted and escaped; keys are inserted as given.
				whereStr += key  + " = '" + escapeSoqlValue(conditionValues.get(key)) + "'";				
			}
			String request = "SELECT " + selectStr + " FROM " + sfObjName + " WHERE " + whereStr;
			ctx.logDebug("query request: " + request);
			
			NVPair[] formData = {
			        new NVPair("q", request)
			};
			
			String uri = sfConnection.getRecourseDirectory() + "query/";
			ctx.logDebug("query URI: " + uri);
			HTTPClientResponse resp = httpClient.Get(uri, formData);
			ctx.logDebug("query response: " + new String(resp.getData()));
			checkResponseForInvalidToken(resp.getData());
			// The records list of this single response is mapped; no further request is made.
			QueryResult queryResult = (QueryResult) jsonSerializer.deserialize("QueryResult", resp.getData());
			ArrayList<HashMap<String, Object>> records = queryResult.getRecords();
			for (HashMap<String, Object> map: records) {
				HashMap<String, String> resMap = new HashMap<String, String>();
				for (String field: selectFields) {
					// A field that is null in the record stays null
					resMap.put(field, map.get(field) != null ? map.get(field).toString() : null);
				}
				result.add(resMap);
			}
			return result;
		}
		
		// Escapes a value for use inside a quoted SOQL string literal
		private String escapeSoqlValue(String value) {
			// Backslashes are doubled first so that the backslashes added before quotes are not
			// doubled again: O'Brien becomes O\'Brien, and a\b becomes a\\b.
			return value.replace("\\", "\\\\").replace("'", "\\'");
		}
		
	    public SFConnection getSfConnection() {
			return sfConnection;
		}
	
		/**
		 * Replacing the connection does not rebuild httpClient, which keeps the earlier instance
		 * URL and token.
		 */
		public void setSfConnection(SFConnection sfConnection) {
			this.sfConnection = sfConnection;
		}
	
		public JSONSerializer getJsonSerializer() {
			return jsonSerializer;
		}
	
		public void setJsonSerializer(JSONSerializer jsonSerializer) {
			this.jsonSerializer = jsonSerializer;
		}
	
		public HTTPClient getHttpClient() {
			return httpClient;
		}
	
		public void setHttpClient(HTTPClient httpClient) {
			this.httpClient = httpClient;
		}
	    
	    /**
	     * Builds a client for instanceUrl whose default headers carry "Bearer " plus the token,
	     * then removes every module the client reports. A malformed URL throws
	     * MalformedURLException before any client exists.
	     */
	    public HTTPClient initializeHTTPClient(String instanceUrl, String accessToken) throws MalformedURLException, ProtocolNotSuppException{
			ctx.logDebug("initialize HTTPClient: " + instanceUrl);
			URL url = new URL(instanceUrl);
			HTTPClient httpClient = new HTTPClient(url);
			
			NVPair[] headers = new NVPair[] {
	                new NVPair("Authorization", "Bearer " + accessToken)
	        };
			httpClient.setDefaultHeaders(headers);
			Class<?>[ ] modules = httpClient.getModules();
			for(Class<?> module : modules){
				httpClient.removeModule(module);
			}
			
			return httpClient;
	    }
		/**
		 * Forwards connection state changes as advisories tagged with this service's type and
		 * name; any failure is printed and swallowed, so the method never throws to the
		 * connection.
		 */
		@Override
		public void onEvent(ConnectionStateChangeAdvisory e) {
	        ctx.logInfo("SalesForce connection state changed: " + e.getState().toString());
			try
			{
				e.setComponentName(ctx.getType() + "." + ctx.getName());
				ctx.raiseAdvisory(e);
			}
			catch (Exception ex)
			{
				System.out.println("Event dispatch exception: " + ex.getMessage());
			}
			
		}
		
		/**
		 * Parses "Type:Field;Field;..." into per-type field lists. With sfObjectName "Contact",
		 * "sfAccount:Fax;Phone" gives {sfAccount=[Fax], sfContact=[Phone]}. Repeated entries are
		 * added again, not merged.
		 */
		private HashMap<String, Vector<String>> fillExclusionListSCO(String exclusionListStr) {
			HashMap<String, Vector<String>> exclusionListSCO = new HashMap<String, Vector<String>>();
			
			if (exclusionListStr == null || exclusionListStr.isEmpty()){
				return exclusionListSCO;
			}
			
			Pattern pSColon = Pattern.compile(";");
			Pattern pColon = Pattern.compile(":");
			
			String[] propArr = pSColon.split(exclusionListStr);
			
			for (String str: propArr){
				if (str == null || str.isEmpty() || str.equals(":")) {
					ctx.logDebug("Exclusion List record is empty. Skipped.");
					continue;
				}
				String typeName = null;
				String fieldName = null;
				
				// split drops trailing empty parts, so "X:" is read as field X of the default
				// type, and parts after a second colon are ignored.
				String[] valuesArr = pColon.split(str);
				if (valuesArr.length == 0 || valuesArr[0] == null || valuesArr[0].isEmpty()) {
					ctx.logError("Exclusion List error: " + str + ": Type Name can not be blank. Skipped.");
					continue;
				} else if (valuesArr.length == 1){
					typeName = "sf" + sfObjectName;
					fieldName = valuesArr[0].trim();
				} else {
					if (valuesArr.length >= 2 && (valuesArr[1] == null || valuesArr[1].isEmpty())){
						ctx.logError("ExclusionList error: " + str + ": FieldName can not be blank. Skipped.");
						continue;
					} else {
						typeName = valuesArr[0].trim();
						fieldName = valuesArr[1].trim();
					}
				}
				// Creates the list on first use of a type so later entries for it append.
				Vector<String> fields = exclusionListSCO.get(typeName);
				if (fields == null) {
					fields = new Vector<String>();
					exclusionListSCO.put(typeName, fields);
				}
				fields.add(fieldName);
			}
			ctx.logDebug("Exclusion List Result:" + exclusionListSCO);
			return exclusionListSCO;
		}

		
		/**
		 * Uses the same format as the exclusion list but holds one field per type, so a later
		 * entry for a type replaces the earlier one. With sfObjectName "Account", "ExtId__c" maps
		 * sfAccount to ExtId__c.
		 */
		private HashMap<String, String> fillExternalIdFields(String externalIdStr) {
			HashMap<String, String> externalIdFields = new HashMap<String, String>();
			
			if (externalIdStr == null || externalIdStr.isEmpty()){
				return externalIdFields;
			}
			
			Pattern pSColon = Pattern.compile(";");
			Pattern pColon = Pattern.compile(":");
			
			String[] propArr = pSColon.split(externalIdStr);
			
			for (String str: propArr){
				if (str == null || str.isEmpty()       || str.equals(":")) {
					ctx.logDebug("External Id record is empty. Skipped.");
					continue;
				}
				
				String[] valuesArr = pColon.split(str);
				if (valuesArr.length == 0 || valuesArr[0] == null || valuesArr[0].isEmpty()) {
					ctx.logError("External ID error: " + str + ": Type Name can not be blank. Skipped.");
				} else if (valuesArr.length == 1){
					String typeName = "sf" + sfObjectName;
					String fieldName = valuesArr[0].trim();
					externalIdFields.put(typeName, fieldName);
				} else {
					String className = valuesArr[0].trim();
					if (valuesArr.length >= 2 && (valuesArr[1] == null || valuesArr[1].isEmpty())){
						ctx.logError("External ID error: " + str + ": Field Name can not be blank. Skipped.");
					} else {
						String fieldName = valuesArr[1].trim();
						externalIdFields.put(className, fieldName);
					}
				}
			}
			ctx.logDebug("External ID Result:" + externalIdFields);
			return externalIdFields;
		}
		
		
		/**
		 * Cuts the serializer's wrapper by fixed offsets. For {"SFMapObject":{"map":{...}}}, the
		 * prefix is 11 + 3 + 8 = 22 bytes and the suffix is the two closing braces, which leaves
		 * {...}. The offsets fit only this compact layout with no whitespace.
		 */
		private byte[] makeSFcompatibleJSONobj(String objName, String fieldName, byte[] input){
			return Arrays.copyOfRange(input, objName.length()+fieldName.length()+8, input.length-2);
	
		}
		
		/**
		 * Mutates and returns the same map. OwnerId is dropped only when missing or empty, so a
		 * set owner is sent. The three lists only remove keys, so their order does not change the
		 * result.
		 */
		private HashMap<String, String> applyExclusionList(HashMap<String, String> hashMap, String simpleClassName) {
			
			if (hashMap.get("OwnerId") == null || hashMap.get("OwnerId").isEmpty()){
				hashMap.remove("OwnerId");
			}
			
			for (String entry: sharedExclusionList){
				hashMap.remove(entry);
			}
			
			if (exclusionListCL != null){
				Vector<String> fieldsCU = exclusionListCL.get(simpleClassName);
				if (fieldsCU != null){
					for (String entry: fieldsCU){
						hashMap.remove(entry);
					}
				}
			}
			
			ctx.logDebug("Apply exclusionListSCO for " + simpleClassName + "...");
			Vector<String> fieldsSCO = exclusionListSCO.get(simpleClassName);
			if (fieldsSCO != null){
				for (String field: fieldsSCO){
					ctx.logDebug("Remove" + field);
					hashMap.remove(field);
				}
			}
			
			ctx.logDebug("Result: " + hashMap);
			return hashMap;
		}
		
		
		private HashMap<String, String> removeExternalIdField(HashMap<String, String> hashMap, String externalIdField) {
			hashMap.remove(externalIdField);
			return hashMap;
		}
		
		
		/**
		 * Returns the Id of the single record matching every condition; zero matches or several
		 * matches throw, with the conditions in the message.
		 */
		private String getSobjectId(String sfObjName, HashMap<String, String> map) throws Exception {
			String[] selectFields = {"Id"};
			ArrayList<HashMap<String, String>> result = query(sfObjName, selectFields, map, Operation.AND);
			if (result.size() == 0) {
				throw new Exception("Sobject " + sfObjName + " does not exist(" + map + ")");
			} else if (result.size() > 1) {
				throw new Exception("Search for " + sfObjName + " is ambiguous(" + map + ")");
			}
			return result.get(0).get("Id");
		}
		
		/**
		 * Expects an error body to be a one-element JSON array and strips its first and last byte
		 * before reading it as ErrorResponse. Only errorCode INVALID_SESSION_ID suspends the
		 * connection. Bodies that fail to parse, including empty ones, are ignored.
		 */
		private void checkResponseForInvalidToken(byte[] response){
			try{
				byte[] prResp = Arrays.copyOfRange(response, 1, response.length-1);
				ErrorResponse errResp = (ErrorResponse) jsonSerializer.deserialize("ErrorResponse", prResp);
				if (errResp.getErrorCode() != null && errResp.getErrorCode().equals("INVALID_SESSION_ID")){
					ctx.logError("Access Token is invalid. Connection is suspended");
					sfConnection.suspend();
			}
		    } catch (Exception ex) {
		    }
		}
}
