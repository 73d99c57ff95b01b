/*
 * Keeps an authenticated HTTP link to a REST service. init copies credentials and settings from
 * the client factory, and connect or resume posts a password-grant token request whose reply
 * supplies the instance URL and bearer token used to build the shared HTTP client. execute sends
 * requests through that client; when a reply is an INVALID_SESSION_ID error, it fetches a new
 * token once and repeats the request. Lifecycle failures are not thrown but passed to the
 * exception listener while the state moves to RECONNECTING, which an optional observer thread,
 * started for reliable factories, polls in order to call resume.
 */
package com.alvitra.sf.connection;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.HTTPRequestExecutor;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.http.ProtocolNotSuppException;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.sf.connection.service.SFConnectionService;
import com.alvitra.sf.connection.soql.SOQLExecutor;
import com.alvitra.sf.util.ErrorResponse;
import com.alvitra.sf.util.SFAuthenticationResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class SFConnection extends AbstractClientConnection implements UsableClientConnection  {
	
	/**
	 * These start as empty strings until init runs; tokenRequestUrl must hold an absolute URL
	 * before requestAccessToken, or new URL fails.
	 */
	private String tokenRequestUrl = "";
	private String username = "";
	private String password = ""; 
	private String securityToken = "";
	private String client_id = "";
	private String client_secret="";
	/**
	 * instanceURL, accessToken and id are overwritten by each token request, even when the reply
	 * lacks them.
	 */
	private String instanceURL = "";
	private String accessToken = ""; 
	private String recourseDirectory = ""; 
	private String id = "";
	
    /**
     * This is created at most once, by the first connect on a reliable factory; it stays set after
     * being stopped, so a later connect starts no new observer.
     */
    private SFConnectionObserver observer = null;
	/**
	 * This is built only after a token request returns both a token and an instance URL; until
	 * then it is null, which execute treats as not connected.
	 */
	private HTTPClient httpClient = null;
	/**
	 * The value is in seconds. A negative value leaves the HTTP client's own timeout in place;
	 * otherwise it is multiplied by 1000, so 30 becomes 30000.
	 */
	private int timeOut = -1;
	
	/**
	 * This is rebuilt by every requestAccessToken call and read by isInvalidTokenResponse; since
	 * httpClient is only set after it, execute never reaches that check with it null.
	 */
	protected JSONSerializer jsonSerializer = null;
	
	private final  String INVALID_ACCESS_TOKEN = "Access Token is invalid.";
	
	/**
	 * This must run before connect: it stores the factory that connect, disconnect and
	 * getRecourseDirectoryWithVersion read, and it fills the credential fields from factory
	 * settings.
	 */
	public void init(ClientFactory factory) throws ClientException {
		this.factory = factory;
		this.username = factory.getDefaultUser();
		this.password = factory.getDefaultPassword();
		this.timeOut = factory.getConnectionTimeout();
		this.tokenRequestUrl = factory.getProperty("tokenRequestUrl");
		this.securityToken = factory.getProperty("securityToken");
		this.client_id = factory.getProperty("Client_ID");
		this.client_secret = factory.getProperty("Client_Secret");
		this.recourseDirectory = factory.getProperty("recourseDirectory");
	}

	/**
	 * The observer starts first so that a failed token request, which leaves the state
	 * RECONNECTING, is retried by its resume; the error goes to raiseException rather than being
	 * thrown.
	 */
	public void connect() throws ClientException {
		if(factory.isReliable() && observer==null){
			Trace.logInfo(this, "Starting reliable connection observer thread");
			this.observer = new SFConnectionObserver(this,factory);
			observer.start();
		}

		Trace.logInfo(this, "Get SalesForce access token");
		setState(ConnectionState.CONNECTING);
		try {
			requestAccessToken();
		} catch (Exception e) {
			Trace.logException(this, e, true);
			setState(ConnectionState.RECONNECTING);
			raiseException(new ClientException(1011 , "Cannot connect to SalesForce. Exception: " + e.getMessage()));
		} 
	}

	/**
	 * With an active observer, the state stays CLOSING here. Stopping the observer ends its loop,
	 * and its thread then calls disconnect again; finding the observer inactive, that call sets
	 * CLOSED.
	 */
	public void disconnect() {
		setState(ConnectionState.CLOSING);
		if(factory.isReliable() && observer!=null && observer.isActive()){
			Trace.logInfo(this, "Stopping reliable connection observer thread");
			observer.stop();
		}else{
			setState(ConnectionState.CLOSED);
		}
	}
	
	/**
	 * The observer calls this while the state is RECONNECTING; unlike connect, it does not set
	 * CONNECTING first.
	 */
	public void resume() {

		Trace.logInfo(this, "Try to get SalesFroce access token");
		try {
			requestAccessToken();
		} catch (Exception e) {
			Trace.logException(this, e, true);
			setState(ConnectionState.RECONNECTING);
			raiseException(new ClientException(1011 , "Cannot resume connection to SalesForce. Exception: " + e.getMessage()));
		} 
	}
	
	public void suspend() {
		Trace.logInfo(this, "Suspend SalesFroce connection");
		setState(ConnectionState.RECONNECTING);
	}
	
	/**
	 * Synchronized, so two renewals do not interleave their writes to the token fields and the
	 * shared client. A missing token or instance URL is reported to the listener and leaves the
	 * state RECONNECTING without throwing; only URL, I/O, module and parsing errors propagate.
	 */
	public synchronized void requestAccessToken() throws IOException, ModuleException, SerializerException{
		URL url = new URL(tokenRequestUrl); 

		HTTPClient  client = new HTTPClient(url);
		client.setAllowUserInteraction(false);
		if (timeOut >= 0)
			client.setTimeout(timeOut*1000);

		NVPair[] formData = new NVPair[5];
		formData[0] = new NVPair("grant_type", "password");
		formData[1] = new NVPair("client_id", client_id);
		formData[2] = new NVPair("client_secret", client_secret);
		formData[3] = new NVPair("username", username);
		// The grant's password is the account password followed by the security token, so pass
		// plus tok gives passtok; a null token sends the password alone.
		formData[4] = new NVPair("password", securityToken!=null ? password + securityToken : password);
		Trace.logDebug(this, "client_id: "+ client_id);
		Trace.logDebug(this, "client_secret: ****");
		Trace.logDebug(this, "username: "+ username);
		Trace.logDebug(this, "securityToken: ****");
		
		// The pairs are posted as form data to the path and query of the token URL, on the host
		// the client was built for.
		HTTPClientResponse resp = client.Post(url.getFile(), formData);

		// The response body carries the access token, so only its size is traced
		Trace.logDebug(this, "SF connect response received (" + resp.getData().length + " bytes)");
		jsonSerializer = JSONSerializer.builder().setAliasManager((ObjectMediationAliasManager) RuntimeContext.getInstance().getSemanticAliasManager())
				.setName("SalesforceJSerializer")
				.setJsonNotation(JsonNotation.TYPE)
				.setJsonNotationLevel(JsonNotationLevel.NONE).build();
		
		SFAuthenticationResponse authResp = (SFAuthenticationResponse)jsonSerializer.deserialize(SFAuthenticationResponse.class.getSimpleName(), resp.getData());
		instanceURL = authResp.getInstanceUrl();
		accessToken = authResp.getAccessToken();
		id = parseId(authResp.getId());
		Trace.logDebug(this, "instanceURL: "+ instanceURL);
		Trace.logDebug(this, "accessToken: ****");
		
		// The token is checked before the instance URL, so a reply that lacks both reports only
		// the missing token.
		if(accessToken == null || accessToken.isEmpty()){
			raiseException(new ClientException(1011 , "Unable to obtain Access Token from http End-Point \"" + tokenRequestUrl + "\", Response message: " + new String(resp.getData())));
			setState(ConnectionState.RECONNECTING); 
		}else if(instanceURL == null  || instanceURL.isEmpty()){
			raiseException(new ClientException(1011 , "Unable to obtain instance URL from http End-Point \"" + tokenRequestUrl + "\", Response message: " + new String(resp.getData())));
			setState(ConnectionState.RECONNECTING); 
		} else{
			Trace.logInfo(this, "SalesForce access token has been received");
			// A new client replaces the old one, so later requests carry the new bearer token.
			initializeHTTPClient(instanceURL,accessToken);
			setState(ConnectionState.CONNECTED);
		} 
		
	}
	
	private void initializeHTTPClient(String instanceUrl, String accessToken) throws MalformedURLException, ProtocolNotSuppException{
		URL instanceURL = new URL(instanceUrl);
		httpClient = new HTTPClient(instanceURL);
		httpClient.setAllowUserInteraction(false);

		NVPair[] headers = new NVPair[1];
		headers[0] = new NVPair("Authorization","Bearer " + accessToken);
		httpClient.setDefaultHeaders(headers);
		
		// This removes each module registered on the new client, so it runs with none.
		Class<?>[] allmodules = httpClient.getModules();
		for(Class<?> module : allmodules){
			httpClient.removeModule(module);
		}
		
		if (timeOut >= 0)
			httpClient.setTimeout(timeOut*1000);
    }

	/**
	 * This always reports 0 without contacting the service.
	 */
	public int ping() throws ClientException {
		return 0;
	}

	@Override
	public void raiseException(Exception exception) {
		if(getExceptionEventListener() != null){
			getExceptionEventListener().onEvent(exception instanceof ClientException ? (ClientException)exception : new ClientException(1031,exception));
		}		
	}

	@Override
	public ClientFactory getFactory() {
		return this.factory;
	}	
	
	@Override
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}
	
	@Override
	public int getTimeOut(){
		return this.timeOut;
	}
	
	public String getUrl() {
		return tokenRequestUrl;
	}
	
	public String getInstanceURL() {
		return instanceURL;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public String getRecourseDirectory() {
		return recourseDirectory;
	}
	/**
	 * The factory's sfVersion property is appended after a slash when it is set; otherwise the
	 * bare directory is returned.
	 */
	public String getRecourseDirectoryWithVersion() {
		String sfVersion = this.getFactory().getProperty("sfVersion");
		if(sfVersion != null){
			return recourseDirectory + "/" + sfVersion;			
		}
		
		return recourseDirectory;
	}
	
	public String getId() {
		return id;
	}
	
	public HTTPClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Returns the text after the last slash, so "a/b/c" gives "c". Text with no slash, or ending
	 * in a slash such as "a/b/", is returned unchanged, and so is null.
	 */
	private String parseId(String id){
		int pos = id == null ? -1 : id.lastIndexOf("/");
		
		if( pos != -1 && pos < id.length()-1){
			return id.substring(pos+1);
		}else{
			return id;
		}
	}

	@Override
	public FactoryConnectionService createConnectionService() {	
		return new SFConnectionService(this);
	}

	@Override
	public SOQLExecutor createSOQLExecutor() {
		return new SOQLExecutor(this);
	}

	@Override
	public SobjectAccessor createSobjectAccessor() {
		return new SobjectAccessor(this);
	}

	/**
	 * Only one renewal is attempted per call. If the repeated request still reports an invalid
	 * session, the state becomes RECONNECTING and that error response is still returned. Any
	 * exception, including one from the renewal, is wrapped as ClientException 1031.
	 */
	public HTTPResponse execute(HTTPRequest request) throws ClientException {		
		if(httpClient == null) {
			throw new ClientException(1011, "Connection not opened.");
		}

		try{
			HTTPResponse response = new HTTPRequestExecutor(httpClient).execute(request);
						
			//Reconnect and try again with new access token
			if(isInvalidTokenResponse(response.getData())){
				Trace.logInfo(this,"Trying to get a new access token.");
				sendTokenRenewNotification("Access token has expired. Requesting a new one...", ConnectionState.RECONNECTING);
				
				// If this renewal gets no token, it only reports to the listener, so the repeat
				// below still uses the existing client.
				requestAccessToken();
				response = new HTTPRequestExecutor(httpClient).execute(request);
				if(isInvalidTokenResponse(response.getData())){
					sendTokenRenewNotification("Access token renew failed.", ConnectionState.RECONNECTING);
					suspend();
				}else{
					sendTokenRenewNotification("New access token retrieved successfully.", ConnectionState.CONNECTED);
				}		
			}
			
			return response;	
		}catch(Exception exception){
			throw new ClientException(1031, "Failed to execute http request. Cause: " + exception.getMessage(), exception);
		}
		
	}	
	
	
	/**
	 * A reply that does not parse as an error object counts as valid, so ordinary data responses
	 * return false.
	 */
	private boolean isInvalidTokenResponse(byte[] response){
		byte[] prResp = response;
		if(response.length > 1){
			// An error array such as [{...}] loses its first and last bytes, leaving {...} to
			// parse as a single object.
			if(response[0] == '['){
				prResp = Arrays.copyOfRange(response, 1, response.length - 1);
			}
		}
		
		ErrorResponse errResp = null;
		try{
			 errResp = (ErrorResponse)jsonSerializer.deserialize(ErrorResponse.class.getSimpleName(), prResp);
		}catch(Exception ex){
			Trace.logDebug(this,new String(response));
			Trace.logDebug(this,new String(prResp));
			return false;
		}
		
		if(errResp.getErrorCode()!= null && errResp.getErrorCode().equals("INVALID_SESSION_ID")) {
			Trace.logError(this, this.INVALID_ACCESS_TOKEN);
			return true;
		}
		return false;
	}
	
	/**
	 * This sends a state advisory keyed Token that carries the token URL. Unlike raiseException,
	 * it calls the state listener without a null check.
	 */
	private void sendTokenRenewNotification(String message, ConnectionState state){
		ConnectionStateChangeAdvisory e = new ConnectionStateChangeAdvisory();
		e.setConnectionName(getName());
		e.setMessage(message);
		e.setState(state);
		e.setEventKey("Token");
		e.setConnectionUrl(getUrl());
		
		getStateNotificationEventListener().onEvent(e);
	}

}
