/*
 * Sends create, update, upsert and delete requests for Salesforce sobjects over an SFConnection,
 * and reads the sobjects listing and per-object describe data. Every write path follows the same
 * steps. The object becomes an SFMapObject, and its Id and excluded fields are removed. The map is
 * serialized to JSON and the wrapper around the field map is cut off. The bytes are then sent to a
 * URI built from the connection's resource directory. Writes return an SFInvokeResponse with the
 * status and body, or a message and no request when a required id is missing. The describe methods
 * fetch the sobjects list first, then follow the URL of the matching entry.
 */
package com.alvitra.sf.connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.alvitra.Trace;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sf.util.SFInvokeResponse;
import com.alvitra.sf.util.SFMapObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SobjectAccessor {
	
	private SFConnection connection; 
    private JSONSerializer jsonSerializer;
    
	/**
	 * Per-object field exclusions, looked up by "sf" plus the sobject name (for example
	 * "sfAccount"); nothing in this class adds entries.
	 */
	private HashMap<String, Vector<String>> exclusionListByClass = new HashMap<String, Vector<String>>();	
	/**
	 * Fields stripped from every create, update and upsert body, whatever the sobject type.
	 */
	private String[] sharedExclusionList = { 
			"LastModifiedDate", "LastActivityDate", "SystemModstamp", 
			"LastModifiedById", "MasterRecordId", "CreatedById", 
			"CreatedDate", "IsDeleted", "JigsawCompanyId" };
	
    

	/**
	 * The serializer is taken once, here, so the RuntimeContext must already hold its JSON
	 * serializer factory when an accessor is built.
	 */
	public SobjectAccessor(SFConnection connection) {
		this.connection = connection;
    	jsonSerializer = RuntimeContext.getInstance().getJSONSerializerFactory().getDefaultSerializer();
	}
	
	
    public SFInvokeResponse create(Object object, String sfObjName) throws ClientException, SobjectAccessorException {
    	return create(serializerToSFMap(object), sfObjName);
    }
    
    /**
     * Mutates the caller's map: Id and excluded fields are removed, so the same map does not keep
     * its Id after this call.
     */
    public SFInvokeResponse create(SFMapObject mapObject, String sfObjName) throws ClientException, SobjectAccessorException {
    	if (Trace.isDebugEnabled(getClass())) Trace.logDebug(this, "Icomming object: " + mapObject);    	
    	mapObject.getMap().remove("Id");
    	applyExclusionList(mapObject.getMap(), "sf" + sfObjName);
    	byte[] serialized = serializeToSFcompatibleJSONobj(mapObject);
    	
    	HTTPRequest request = new HTTPRequest();
    	request.addHeader("Content-Type", "application/json");
        // Collapses a doubled slash when the resource directory ends with "/": "/data/" +
        // "/sobjects/" gives "/data//sobjects/", which becomes "/data/sobjects/".
        request.setUri((connection.getRecourseDirectory() + "/sobjects/").replace("//", "/") + sfObjName + "/");
    	request.setData(serialized);
        request.setMethod("POST"); 
    	
    	if (Trace.isDebugEnabled(getClass())) {
    		Trace.logDebug(this, "create URL: " + request.getUri());
            Trace.logDebug(this, new String(serialized)); 
    	}
    	
        HTTPResponse response = connection.execute(request);
        
        // The body is decoded with the platform default charset; a response without data gives a
        // null body.
        Trace.logInfo(this, "create response (" + response.getStatusCode() + "): " + (response.getData() != null ? new String(response.getData()) : null));
        return new SFInvokeResponse(response.getStatusCode(), response.getData() != null ? new String(response.getData()) : null);
    }

    /**
     * The given id overrides any Id the object itself carries before the map-based update runs.
     */
    public SFInvokeResponse update(String id, Object object, String sfObjName) throws SobjectAccessorException, ClientException {    	
        SFMapObject map = serializerToSFMap(object);
        map.getMap().put("Id", id);
        return update(map, sfObjName);
    }
    
    /**
     * Works only if the serialized object has a non-empty Id field; otherwise the map-based update
     * returns the "Id is not specified" response.
     */
    public SFInvokeResponse update(Object object, String sfObjName) throws SobjectAccessorException, ClientException {
    	SFMapObject map = serializerToSFMap(object);
        return update(map, sfObjName);
    }
    
    public SFInvokeResponse update(SFMapObject mapObject, String sfObjName) throws SobjectAccessorException, ClientException 
    {
    	// The Id is read before it is removed, because it goes into the URL path rather than the
    	// PATCH body.
    	String id = mapObject.getMap().get("Id");
    	if (id == null || id.isEmpty()) return new SFInvokeResponse("Id is not specified. Cannot update " + sfObjName + " without Id.");
    	
    	mapObject.getMap().remove("Id");
    	applyExclusionList(mapObject.getMap(), "sf" + sfObjName);
    	byte[] serialized = serializeToSFcompatibleJSONobj(mapObject);
    	
    	HTTPRequest request = new HTTPRequest();
    	request.addHeader("Content-Type", "application/json");
        request.setUri((connection.getRecourseDirectory() + "/sobjects/").replace("//", "/") + sfObjName + "/" + id);
    	request.setData(serialized);
        request.setMethod("PATCH"); 
        
    	if (Trace.isDebugEnabled(getClass())) {
    		Trace.logDebug(this, "upsert URL: " + request.getUri());
            Trace.logDebug(this, new String(serialized)); 
    	}
        
    	HTTPResponse response = connection.execute(request);
		
        Trace.logInfo(this, "update response (" + response.getStatusCode() + "): " + (response.getData() != null ? new String(response.getData()) : null));
        return new SFInvokeResponse(response.getStatusCode(), response.getData() != null ? new String(response.getData()) : null);        
    }

	
    /**
     * The external id is written into the map only so that the map-based upsert can take it back
     * out and put it in the URL.
     */
    public SFInvokeResponse upsert(String externaIdName, String externalId, Object object, String sfObjName) throws SobjectAccessorException, ClientException {    	
        SFMapObject map = serializerToSFMap(object);
        map.getMap().put(externaIdName, externalId);
        return upsert(externaIdName, map, sfObjName);
    }	
    
    public SFInvokeResponse upsert(String externaIdName, Object object, String sfObjName) throws SobjectAccessorException, ClientException {    	
        SFMapObject map = serializerToSFMap(object);
        return upsert(externaIdName, map, sfObjName);
    }    

    public SFInvokeResponse upsert(String externaIdName, SFMapObject mapObject, String sfObjName) throws SobjectAccessorException, ClientException {
    	// Removing returns the value and drops the field from the body in one step. The field is
    	// gone from the caller's map even when the check below fails.
    	String externalId = mapObject.getMap().remove(externaIdName);
    	if (externalId == null || externalId.isEmpty()) return new SFInvokeResponse("ExternalId '" + externaIdName + "' is not specified. Cannot upsert " + sfObjName + " without Id.");
    	
    	mapObject.getMap().remove("Id");
    	applyExclusionList(mapObject.getMap(), "sf" + sfObjName);
    	byte[] serialized = serializeToSFcompatibleJSONobj(mapObject);
    	
    	HTTPRequest request = new HTTPRequest();
    	request.addHeader("Content-Type", "application/json");
        // The URL takes the form .../sobjects/<sobject>/<external id field>/<external id value>.
        request.setUri((connection.getRecourseDirectory() + "/sobjects/").replace("//", "/") + sfObjName + "/" + externaIdName + "/" + externalId);
    	request.setData(serialized);
        request.setMethod("PATCH"); 
        
    	if (Trace.isDebugEnabled(getClass())) {
    		Trace.logDebug(this, "upsert URL: " + request.getUri());
            Trace.logDebug(this, new String(serialized)); 
    	}
        
    	HTTPResponse response = connection.execute(request);
		
        Trace.logInfo(this, "upsert response (" + response.getStatusCode() + "): " + (response.getData() != null ? new String(response.getData()) : null));
        return new SFInvokeResponse(response.getStatusCode(), response.getData() != null ? new String(response.getData()) : null);
    }

	
	/**
	 * Wraps the id in a one-entry map so that the id check and URL building of the map-based
	 * delete are reused.
	 */
	public SFInvokeResponse delete(String id, String sfObjName) throws ClientException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Id", id);
		return delete(new SFMapObject(map), sfObjName);
	}
	
    /**
     * No body is sent, and no exclusion list applies; only the Id entry is read, and the map is
     * left unchanged.
     */
    public SFInvokeResponse delete(SFMapObject mapObject, String sfObjName) throws ClientException {
    	String id = mapObject.getMap().get("Id");
    	if (id == null || id.isEmpty()) return new SFInvokeResponse("Id is not specified. Cannot delete " + sfObjName + " without Id.");
    	
    	HTTPRequest request = new HTTPRequest();
    	request.addHeader("Content-Type", "application/json");
        request.setUri((connection.getRecourseDirectory() + "/sobjects/").replace("//", "/") + sfObjName + "/" + id);
        request.setMethod("DELETE"); 
        
    	if (Trace.isDebugEnabled(getClass())) {
    		Trace.logDebug(this, "delete URL: " + request.getUri());
    	}
        
        HTTPResponse response = connection.execute(request);
		
        Trace.logInfo(this, "delete response (" + response.getStatusCode() + "): " + (response.getData() != null ? new String(response.getData()) : null));
        return new SFInvokeResponse(response.getStatusCode(), response.getData() != null ? new String(response.getData()) : null);        
	}
	

    /**
     * Only the message of a conversion failure is kept; the original exception is not chained.
     */
    private SFMapObject serializerToSFMap(Object object) throws SobjectAccessorException
    {
    	try {
			return new SFMapObject(object);	
		} catch (Exception exception) {
			throw new SobjectAccessorException("Failed to serialize object. Cause: " + exception.getMessage());
		} 
    }
	
    private byte[] serializeToSFcompatibleJSONobj(SFMapObject mapObject) throws SobjectAccessorException
    {
    	byte[] serialized;
    	
    	try {
    		// The root name given here must match the name passed to makeSFcompatibleJSONobj
    		// below, or the byte offsets cut the wrong span.
    		serialized = jsonSerializer.serialize("SFMapObject", mapObject).getBytes();	
		} catch (Exception exception) {
			throw new SobjectAccessorException("Failed to serialize SFMapObject. Cause: " + exception.getMessage());
		}
    	
    	return makeSFcompatibleJSONobj("SFMapObject", "map", serialized);
    }
    /**
     * transforms json object 
     * {"SFMapObject":{"map":{fields}}} 
     * to
     * {fields}
     * that's compatible with Salesforce
     */
    private byte[] makeSFcompatibleJSONobj(String objName, String fieldName, byte[] input)
    {
		// Offsets assume compact output with ASCII names. For "SFMapObject" and "map" the prefix
		// {"SFMapObject":{"map": is 11 + 3 + 8 = 22 bytes. The last 2 bytes are the two closing
		// braces, which leaves just the inner {fields} object.
		return Arrays.copyOfRange(input, objName.length() + fieldName.length() + 8, input.length - 2);
    } 
    

	/**
	 * Returns the same map it was given, modified in place.
	 */
	private HashMap<String, String> applyExclusionList(HashMap<String, String> hashMap, String simpleClassName) {
		
		/* An OwnerId without a value is not sent */
		if (hashMap.get("OwnerId") == null || hashMap.get("OwnerId").isEmpty()) hashMap.remove("OwnerId");
		for (String exclude : sharedExclusionList) hashMap.remove(exclude);
		if (exclusionListByClass != null) {
			// Per-object exclusions are applied after the shared ones; a missing key just means no
			// extra fields are removed.
			Vector<String> list = exclusionListByClass.get(simpleClassName);
			if (list != null) for (String exclude : list) hashMap.remove(exclude);
        } 
        
        return hashMap;
	}	    
    


/*
------------------------------------------------------------------------------------

	salesforce describe staff

------------------------------------------------------------------------------------
 */

	private String listSobjects() throws ClientException, SobjectAccessorException
    {
		// Plain GET of the sobjects directory with no body or Content-Type header. A status other
		// than 200, or a missing body, throws instead of returning.
		HTTPRequest request = new HTTPRequest();
		request.setUri((connection.getRecourseDirectory() + "/sobjects/").replace("//", "/"));
		request.setMethod("get");
		
		HTTPResponse response = connection.execute(request);
		if (response.getStatusCode() != 200) throw new SobjectAccessorException("Salesforce response is not OK. Status: " + response.getStatusCode() + ", data: " + (response.getData() != null ? new String(response.getData()) : null));
		if (response.getData() == null) throw new SobjectAccessorException("Salesforce response is null.");
		if (Trace.isDebugEnabled(getClass())) Trace.logDebug(this, "Salesforce response: " + new String(response.getData()));
		
		return new String(response.getData());
    }
    
    /**
     * Validates the shape {"sobjects":[...]}; any other shape throws, and unparseable text is
     * logged in full before the exception is thrown.
     */
    private Iterator<JsonNode> getSobjectsIterator() throws ClientException, SobjectAccessorException {
    	JsonNode root;
    	String json;
    	
    	json = listSobjects();
    	try {
    		root = JSONSerializerFactory.getInstance().getDefaultEmptyMapper().readTree(json);
            if (!root.isObject()) throw new SobjectAccessorException("Salesforce response is not json object.");
            if (!root.has("sobjects")) throw new SobjectAccessorException("Salesforce response doesn't contain sobjects.");
            root = root.get("sobjects");
            if (root == null || !root.isArray()) throw new SobjectAccessorException("Salesforce sobjects is not array.");

    	} catch (IOException ioe) {
    		Trace.logError(this, "Salesforce response: " + json); 
    		throw new SobjectAccessorException("Failed to parse salesforce response. Cause: " + ioe.getMessage());
    	} 
    	
    	return root.iterator();
    }
    
    /**
     * A non-object entry aborts the whole listing, while an entry without a name is logged and
     * skipped.
     */
    public List<String> listSobjectNames() throws ClientException, SobjectAccessorException {
    	List<String> result = new ArrayList<String>();
    	
    	Iterator<JsonNode> i = getSobjectsIterator();
    	while (i.hasNext()) {
    		JsonNode sobject = i.next();
    		if (!sobject.isObject()) throw new SobjectAccessorException("Salesforce sobjects array contains not object members.");
    		if (!sobject.has("name")) {
    			Trace.logError(this, "Salesforce sobjects array object doesn't contain name field.");
    			continue;
    		}
    		String name = sobject.get("name").asText();
    		if (name != null) result.add(name);
    	}	
    	
    	return result;
    }
    
    public String describeObject(String objectName) throws ClientException, SobjectAccessorException {
    	return describeObject(objectName, null);
    }
    
    /**
     * Each call fetches the full sobjects list again before the describe request, so it costs two
     * round trips.
     */
    public String describeObject(String objectName, String id) throws ClientException, SobjectAccessorException {
    	Iterator<JsonNode> i = getSobjectsIterator();
    	while (i.hasNext()) {
    		JsonNode sobject = i.next();
    		if (!sobject.isObject()) throw new SobjectAccessorException("Salesforce sobjects array contains not object members.");
    		if (!sobject.has("name")) {
    			Trace.logError(this, "Salesforce sobjects array object doesn't contain name field.");
    			continue;
    		}
    		String name = sobject.get("name").asText();
    		// Name matching is exact and case-sensitive; the first matching entry decides the
    		// outcome, whether it succeeds or throws.
    		if (objectName.equals(name)) {
    			
    			JsonNode urls = sobject.get("urls");
    			
    			// With no id the "describe" URL is used; with an id the "rowTemplate" URL is used
    			// to fetch that single record.
    			String urlName = id != null ? "rowTemplate" : "describe";
    			
    			if (urls != null && urls.isObject() && urls.get(urlName) != null) {
    				String describeUrl = urls.get(urlName).asText();
    				if (describeUrl != null) {
    					// Fills the {ID} placeholder: a template ending in /Account/{ID} with id
    					// "001A" becomes /Account/001A.
    					if (id != null) describeUrl = describeUrl.replace("{ID}", id);
    					
    					HTTPRequest request = new HTTPRequest();
    	    			// The URL from the listing is used as given, without the resource
    	    			// directory prefix that the write paths add.
    	    			request.setUri(describeUrl);
    	    			request.setMethod("get");
    	    			
    					HTTPResponse response = connection.execute(request);
    	    			if (response.getStatusCode() != 200) throw new SobjectAccessorException("Salesforce response is not OK. Status: " + response.getStatusCode() + ", data: " + (response.getData() != null ? new String(response.getData()) : null));
    	    			if (response.getData() == null) throw new SobjectAccessorException("Salesforce response is null.");
    	    			if (Trace.isDebugEnabled(getClass())) Trace.logDebug(this, "Salesforce response: " + new String(response.getData()));
    	    			
    	    			return new String(response.getData());
    	    		}
    			}
    			
    			// Reached when the named entry has no usable URL; later entries are not searched.
    			throw new SobjectAccessorException("Describe url not found for collection '" + objectName + "'.");
    		}
    	}
    	
    	// Reached only when no entry in the list has the requested name.
    	throw new SobjectAccessorException("Collection '" + objectName + "' doesn't exist."); 				
    }
	
}
