/*
 * Sends REST requests over a connection that start() creates from the client factory named by the
 * connection.factory property. It returns the reply either as text (invoke) or as an
 * SFInvokeResponse (invokeBS). doInit reads optional service properties, and applySettings writes
 * them over each request before sendRequest or sendRequestBS branch by request type into query or
 * body building and then into per-verb HTTP calls. A reply whose error code is INVALID_SESSION_ID
 * triggers one token renewal and one resend, and a second such reply suspends the connection.
 * Connection state changes come back through onEvent, which sets or clears the service's suspect
 * state and raises the advisory again.
 */
package com.alvitra.sf.service;

import com.alvitra.Trace;
import com.alvitra.lib.http.HTTPClientResponse;
import com.alvitra.lib.http.ModuleException;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.utils.Base64;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.sf.connection.SFConnection;
import com.alvitra.sf.util.ErrorResponse;
import com.alvitra.sf.util.HTTPRestRequest;
import com.alvitra.sf.util.SFInvokeResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * The service registers itself as both listeners on its own connection, so the connection's state
 * and exception events come back into the two onEvent overloads.
 */
public class SFMethodInvoker extends AbstractService implements StateNotificationEventListener, ExceptionEventListener
{

	/**
	 * Property read in start(); the factory must create SFConnection instances, since any other
	 * connection type fails the cast there and start throws ServiceFrameworkException 6065.
	 */
	private static final String CONNECTION_FACTORY = "connection.factory";

	/**
	 * Assigned only in start(), so start must run before invoke or invokeBS, which read the state
	 * and HTTP client from it.
	 */
	private SFConnection sfConnection = null;			// SalesForce connection
	private ClientFactory connectionFactory = null;		// SalesForce connection factory

	// JSON serializer
	private JSONSerializer jsonSerializer = null;

	// Service properties
	private HTTPRestRequest.HTTPVerb httpVerb = null;
	/**
	 * Service-level overrides filled by doInit; a null value (or an empty string for the URI and
	 * semantic type) keeps the value the caller put on the request.
	 */
	private String uri = null;
	private HTTPRestRequest.ContentType contentType = null;
	private HTTPRestRequest.RequestType requestType = null;
	private String sematicType = null;
	/**
	 * Charset used to encode JSON and XML bodies and to log request data; it stays UTF-8 when the
	 * property is absent.
	 */
	private String httpRequestPayloadEncoding = "UTF-8";

	/**
	 * Marker message that parseSFInvokeResponse stores in an SFInvokeResponse for an
	 * invalid-session reply; invokeBS compares messages against it to decide on token renewal.
	 */
	private final String eInvalidAccessToken = "Access Token is invalid.";

	public SFMethodInvoker()
	{
	}

	/**
	 * Returns the reply body text, or an error text for a null request, a state other than
	 * CONNECTED, a missing HTTP client or a caught exception; both come back as plain strings of
	 * the same type.
	 */
	public String invoke( HTTPRestRequest request )
	{
		try
		{
			if ( request == null )
			{
				ctx.logError( "HTTPRestRequest object is null" );
				return "HTTPRestRequest object is null";
			}

			// Get current connection state
			ConnectionState state = sfConnection.getState();

			// Make sure that connection is in CONNECTED state
			if ( state != ConnectionState.CONNECTED )
			{
				ctx.logError( "Cannot send message to SalesForce. Connection state is " + state );
				return "Cannot send message to SalesForce. Connection state is " + state;
			}

			// Make sure that HTTPClient is created
			if ( sfConnection.getHttpClient() == null )
			{
				ctx.logError( "HTTPClient is not initialized" );
				return "HTTPClient is not initialized";
			}

			// Apply request settings from service properties
			applySettings( request );

			ctx.logInfo( "Invoke Sematic Type: " + request.getSematicType() );
			ctx.logDebug( "Invoke: " + request.getHttpVerb() + ", " + request.getURI() + ", " + request.getContentType() +
					", " + request.getRequestType() + ", " + request.getSematicType() );

			// Send http request
			String response = sendRequest( request );

			// Check if token is invalid
			if ( isInvalidTokenResponse( response.getBytes() ) )
			{
				// Trying to renew access token
				ctx.logInfo( "Trying to get a new access token." );
				// The advisory reports RECONNECTING so that listeners learn of the renewal before
				// requestAccessToken runs.
				this.sendTokenRenewNotification( "Access token has expired. Requesting a new one...", ConnectionState.RECONNECTING );

				// After renewal the same request object is sent again; applySettings has already
				// adjusted it, so the second send uses the same settings.
				sfConnection.requestAccessToken();

				// Resend request with renewed token
					response = sendRequest( request );

					// Only one renewal is tried per call; a second invalid-token reply suspends
					// the connection and replaces the reply with a fixed message.
					if ( isInvalidTokenResponse( response.getBytes() ) )
					{
						// Suspend connection
						this.sendTokenRenewNotification( "Access token renew failed.", ConnectionState.RECONNECTING );

						sfConnection.suspend();

						response = "Access Token is invalid. Connection is suspended.";
					}
					else
					{
						// The CONNECTED state in this advisory tells listeners that the renewed
						// token was accepted.
						this.sendTokenRenewNotification( "New access token retrieved successfully.", ConnectionState.CONNECTED );
					}
			}

			return response;
		}
		catch ( SerializerException e )
		{
			ctx.logError( "SerializerException in invoke(): " + e.getMessage() );
			Trace.logException( this, e, true );
			return "SerializerException in invoke(): " + e.getMessage();
		}
		catch ( IOException e )
		{
			ctx.logError( "IOException in invoke(): " + e.getMessage() );
			Trace.logException( this, e, true );
			return "IOException in invoke(): " + e.getMessage();
		}
		catch ( ModuleException e )
		{
			ctx.logError( "ModuleException in invoke(): " + e.getMessage() );
			Trace.logException( this, e, true );
			return "ModuleException in invoke(): " + e.getMessage();
		}
	}

	/**
	 * Runs the same checks and renewal as invoke but parses the reply into an SFInvokeResponse;
	 * local failures return code -1 with the error text, and every Exception subtype, not only the
	 * three caught by invoke, becomes such a response.
	 */
	public SFInvokeResponse invokeBS( HTTPRestRequest request )
	{
		try
		{
			if ( request == null )
			{
				ctx.logError( "HTTPRestRequest object is null" );
				return new SFInvokeResponse( -1, "HTTPRestRequest object is null" );
			}

			// Get current connection state
			ConnectionState state = sfConnection.getState();

			// Make sure that connection is in CONNECTED state
			if ( state != ConnectionState.CONNECTED )
			{
				ctx.logError( "Cannot send message to SalesForce. Connection state is " + state );
				return new SFInvokeResponse( -1, "Cannot send message to SalesForce. Connection state is " + state );
			}

			// Make sure that HTTPClient is created
			if ( sfConnection.getHttpClient() == null )
			{
				ctx.logError( "HTTPClient is not initialized" );
				return new SFInvokeResponse( -1, "HTTPClient is not initialized" );
			}

			// Apply request settings from service properties
			applySettings( request );

			ctx.logInfo( "Invoke Sematic Type: " + request.getSematicType() );
			ctx.logDebug( "Invoke: " + request.getHttpVerb() + ", " + request.getURI() + ", " + request.getContentType() +
					", " + request.getRequestType() + ", " + request.getSematicType() );

			// Send http request
			SFInvokeResponse response = sendRequestBS( request );

			// Check if token is invalid
			if ( response.getMessage().equals(eInvalidAccessToken) )
			{
				// Trying to renew access token
				ctx.logInfo( "Trying to get a new access token." );
				this.sendTokenRenewNotification( "Access token has expired. Requesting a new one...", ConnectionState.RECONNECTING );

				sfConnection.requestAccessToken();

				// Resend request with renewed token
				response = sendRequestBS( request );

				// The invalid token is recognised by the marker message that parseSFInvokeResponse
				// set, not by parsing the bytes again.
				if ( response.getMessage().equals(eInvalidAccessToken) )
				{
					// Suspend connection
					this.sendTokenRenewNotification( "Access token renew failed.", ConnectionState.RECONNECTING );

					sfConnection.suspend();

					// Keeps the -1 code that parseSFInvokeResponse set and replaces only the
					// message.
					response.setMessage( "Access Token is invalid. Connection is suspended." );
				}
				else
				{
					this.sendTokenRenewNotification( "New access token retrieved successfully.", ConnectionState.CONNECTED );
				}
			}

			return response;
		}
		catch ( Exception e )
		{
			ctx.logError( "Exception in invoke(): " + e.getMessage() );
			Trace.logException( this, e, true );
			return new SFInvokeResponse( -1, e.getMessage() );
		}
	}

	/**
	 * Build number from SFMethodInvokerVersion, exposed under the name minor build.
	 */
	public int getMinorBuild()
	{
		return SFMethodInvokerVersion.getBuild();
	}

	public int getMajorVersion()
	{
		return SFMethodInvokerVersion.getMajorVersion();
	}

	public int getMinorVersion()
	{
		return SFMethodInvokerVersion.getMinorVersion();
	}

	public String getVersion()
	{
		return SFMethodInvokerVersion.getVersionString();
	}

	/**
	 * Handles connection state changes: CONNECTED clears the service-originated suspect state, and
	 * any other state sets it with the advisory's message. The advisory is then stamped with this
	 * service's type and name and raised again; dispatch failures are only logged.
	 */
	public void onEvent( ConnectionStateChangeAdvisory e )
	{
		ctx.logInfo( "SalesForce connection state changed: " + e.getState().toString() );

		try
		{
			// Set/reset suspect state
			if ( e.getState() == ConnectionState.CONNECTED )
			{
				ctx.resetSuspectState( SuspectState.SuspectStateOriginator.service() );
			}
			else
			{
				ctx.setSuspectState( SuspectState.SuspectStateOriginator.service(), e.getMessage() );
			}

			e.setComponentName( ctx.getType() + "." + ctx.getName() );

			ctx.raiseAdvisory( e );
		}
		catch ( Exception ex )
		{
			ctx.logError( "Event dispatch exception: " + ex.getMessage() );
			Trace.logException( this, ex, true );
		}
	}

	/**
	 * Raises an advisory with event key Token so the renewal steps in invoke and invokeBS reach
	 * the same advisory channel as connection events; exceptions are logged and do not abort the
	 * calling invoke.
	 */
	private void sendTokenRenewNotification( String message, ConnectionState state )
	{
		try
		{
			ConnectionStateChangeAdvisory e = new ConnectionStateChangeAdvisory();
			e.setConnectionName( sfConnection.getName() );
			e.setMessage( message );
			e.setState( state );
			e.setEventKey( "Token" );
			e.setConnectionUrl( sfConnection!=null?sfConnection.getUrl():"" );

			e.setComponentName( ctx.getType() + "." + ctx.getName() );
			ctx.raiseAdvisory( e );
		}
		catch ( Exception ex )
		{
			ctx.logError( "Event dispatch exception: " + ex.getMessage() );
			Trace.logException( this, ex, false );
		}
	}

	/**
	 * Receives client exceptions from the connection, logs them and raises them again through the
	 * service context; if raising fails, the failure is only logged.
	 */
	public void onEvent( ClientException e )
	{
		ctx.logError( e.getMessage() );
		try
		{
			ctx.raiseException( e );
		}
		catch ( Exception exception )
		{
			ctx.logError( "Failed to raise exception. Cause: " + exception.getMessage() );
		}
	}

	/**
	 * Builds the JSON serializer before connecting, because isInvalidTokenResponse and
	 * parseSFInvokeResponse need it for every reply; any failure is wrapped in
	 * ServiceFrameworkException 6065 with the cause.
	 */
	public void start() throws ServiceFrameworkException
	{
		try
		{
			// JSON serializer initialization
			JSONSerializer.JsonSerializerBuilderImpl jsonSerializerBuilder = JSONSerializer.builder();
			jsonSerializerBuilder.setJsonNotation( JsonNotation.TYPE );
			jsonSerializer = jsonSerializerBuilder.build();

			ctx.logInfo( "SFMethodInvoker starting..." );

			// Lookup SalesForce connection factory
			connectionFactory = ctx.lookupClientFactoryProperty( CONNECTION_FACTORY );
			sfConnection = (SFConnection)connectionFactory.createConnection();
			// Registration happens before connect(), so state changes during the first connect
			// already reach onEvent.
			sfConnection.setStateNotificationEventListener( this );
			sfConnection.setExceptionEventListener( this );
			// The name has the form Sys$Default.<factory type>.<factory name> and is also the
			// connection name in token-renewal advisories.
			sfConnection.setName( "Sys$Default." + connectionFactory.getFactoryType() + "." + connectionFactory.getFactoryName() );

			// Connect to SalesForce endpoint
			sfConnection.connect();
		}
		catch( Exception error )
		{
			ctx.logError( "Exception during SFMethodInvoker service starting. " + error.getMessage() );
			Trace.logException(this, error, true);
			throw new ServiceFrameworkException( 6065, error );
		}
	}

	/**
	 * Each optional property is read in its own try block, so a missing or invalid one is logged
	 * and leaves its field at the prior value (null, or UTF-8 for the encoding) without stopping
	 * the rest.
	 */
	protected void doInit() throws ServiceFrameworkException
	{
		try
		{
			ctx.logInfo( "SFMethodInvoker initialization..." );

			// Read optional properties
			try {
				// valueOf needs the exact, case-sensitive enum constant name; any other text is
				// logged and the field stays null, so the caller's verb is used.
				httpVerb = HTTPRestRequest.HTTPVerb.valueOf( ctx.lookupStringProperty( "HTTPVerb" ) );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "HTTPVerb property is not specified" );
			}
			catch( IllegalArgumentException e ) {
				ctx.logError( "HTTPVerb property is incorrect. Ignored." );
			}

			try {
				uri = ctx.lookupStringProperty( "URI" );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "URI property is not specified" );
			}

			try {
				contentType = HTTPRestRequest.ContentType.valueOf( ctx.lookupStringProperty( "ContentType" ) );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "ContentType property is not specified or incorrect" );
			}
			catch( IllegalArgumentException e ) {
				ctx.logError( "ContentType property is incorrect. Ignored." );
			}

			try {
				requestType = HTTPRestRequest.RequestType.valueOf( ctx.lookupStringProperty( "RequestType" ) );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "RequestType property is not specified or incorrect" );
			}
			catch( IllegalArgumentException e ) {
				ctx.logError( "RequestType property is incorrect. Ignored." );
			}

			try {
				sematicType = ctx.lookupStringProperty( "SematicType" );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "SematicType property is not specified or incorrect" );
			}

			try {
				// The value is only used by String.getBytes and new String, so an unknown charset
				// name shows up when a request is sent, as an UnsupportedEncodingException, which
				// invoke catches as an IOException.
				httpRequestPayloadEncoding = ctx.lookupStringProperty( "http.request.payload.encoding" );
			}
			catch( ServiceConfigurationException e ) {
				ctx.logInfo( "HTTP request payload encoding is not specified. Using default: " + httpRequestPayloadEncoding );
			}
		}
		catch( Exception error )
		{
			ctx.logError( "Unable to initialize SFMethodInvoker service. " + error.getMessage() );
			Trace.logException(this, error, true);
			throw new ServiceFrameworkException( 6065, error.getMessage() );
		}
	}

	/**
	 * Destroys all connections made by the factory; if start never got as far as the factory
	 * lookup, nothing is done.
	 */
	public void destroy() throws ServiceFrameworkException
	{
		if ( connectionFactory != null )
		{
			try {
				connectionFactory.destroyAll();
			}
			catch ( Exception exception ) {
				ctx.logError( "Failed to destroy connection factory '" + connectionFactory.toString() + "'. Cauae: " + exception.getMessage() );
			}
		}
	}

	/**
	 * Picks the query or content path by request type; an unknown type returns an error text
	 * without any network call, and invoke then checks that text for an invalid token like a
	 * server reply.
	 */
	private String sendRequest( HTTPRestRequest request ) throws IOException, ModuleException, SerializerException
	{
		if ( request.getRequestType() == HTTPRestRequest.RequestType.HTTPQuery )
		{
			String result = queryRequestType( request );
			ctx.logInfo( "Result: " + result );
			return result;
		}
		else if ( request.getRequestType() == HTTPRestRequest.RequestType.HTTPContent )
		{
			String result = contentRequstType( request );
			ctx.logInfo( "Result: " + result );
			return result;
		}
		else
		{
			return "Unknown request type: " + request.getRequestType();
		}
	}

	/**
	 * Every text, including error texts from queryRequestType or contentRequstType, is parsed as
	 * SFInvokeResponse JSON; text that does not parse ends up as the message of a -1 response.
	 */
	private SFInvokeResponse sendRequestBS( HTTPRestRequest request ) throws IOException, ModuleException, SerializerException
	{
		if ( request.getRequestType() == HTTPRestRequest.RequestType.HTTPQuery )
		{
			String result = queryRequestType( request );
			ctx.logInfo( "Result: " + result );
			return parseSFInvokeResponse( result.getBytes() );
		}
		else if ( request.getRequestType() == HTTPRestRequest.RequestType.HTTPContent )
		{
			String result = contentRequstType( request );
			ctx.logInfo( "Result: " + result );
			return parseSFInvokeResponse( result.getBytes() );
		}
		else
		{
			return new SFInvokeResponse( -1, "Unknown request type: " + request.getRequestType() );
		}
	}

	/**
	 * Builds URI?query and sends it with no body. Only the String content type is accepted, and
	 * the semantic type decides how the content becomes the query.
	 */
	private String queryRequestType( HTTPRestRequest request ) throws IOException, ModuleException
	{
		if ( request.getContentType() == HTTPRestRequest.ContentType.String )
		{
			if ( request.getSematicType().equals( "string" ) )
			{
				ctx.logDebug( "Request content: " + request.getRequestContent().toString() );
				// The string content is appended without encoding, so it must already be a valid
				// query string.
				return queryHttpCall( request, request.getURI() + "?" + request.getRequestContent() );
			}
			else if ( request.getSematicType().equals( "map" ) )
			{
				String query = "";
				ctx.logDebug( "Request content: " + request.getRequestContent().toString() );
				// The content must be a Map with String keys; each value is sent as its toString()
				// text.
				Map<String, ?> map = (Map<String, ?>)request.getRequestContent();
				for ( String key : map.keySet() )
				{
					// Keys and values are URL-encoded as UTF-8 and joined in the map's iteration order.
					query += URLEncoder.encode( key, StandardCharsets.UTF_8 ) + "=" + URLEncoder.encode( map.get( key ).toString(), StandardCharsets.UTF_8 ) + "&";
				}
				// Drops the trailing '&'. For example, {a=1, b=2} builds "a=1&b=2&", which becomes
				// "a=1&b=2"; an empty map gives no parameters.
				return queryHttpCall( request, request.getURI() + "?" + new String( query.toCharArray(), 0, Math.max( query.length() - 1, 0 ) ) );
			}
			else if ( request.getSematicType().equals( "byte_array" ) )
			{
				String encodedContent = request.getRequestContent().toString();
				ctx.logDebug( "Encoded content: " + encodedContent );
				// The decoded bytes become text with the platform default charset, not
				// httpRequestPayloadEncoding.
				byte[] result = Base64.decode( encodedContent );
				String decodedContent = new String( result );
				ctx.logDebug( "Decoded content: " + decodedContent );
				return queryHttpCall( request, request.getURI() + "?" + decodedContent );
			}
			else
			{
				// This text is returned as if it were the reply, so the caller receives it the
				// same way as a server answer.
				return "Only string, map and byte_array semantic types are allowed by HTTPQuery request type. Semantic type: " + request.getSematicType();
			}
		}
		else
		{
			return "Only String content type is allowed by HTTPQuery request type. Content type: " + request.getContentType();
		}
	}

	/**
	 * Turns the content into body bytes for the content type, adds a matching Content-Type header
	 * and sends to the request URI unchanged. byte_array content is Base64-decoded first, so the
	 * JSON and XML serializers then get a byte[] rather than the original value.
	 */
	@SuppressWarnings("unchecked")
	private String contentRequstType( HTTPRestRequest request ) throws IOException, ModuleException, SerializerException
	{
		Object requestContent = request.getRequestContent();

		if ( request.getSematicType().equals( "byte_array" ) )
		{
			String encodedContent = request.getRequestContent().toString();
			requestContent = Base64.decode( encodedContent );
			ctx.logDebug( "Encoded content: " + encodedContent );
			ctx.logDebug( "Decoded content: " + new String( (byte[])requestContent ) );
		}

		if ( request.getContentType() == HTTPRestRequest.ContentType.JSON )
		{
			// The semantic type is passed to the serializer as the type name, and the resulting
			// text is encoded with httpRequestPayloadEncoding.
			requestContent = jsonSerializer.serialize( request.getSematicType(), requestContent ).getBytes(httpRequestPayloadEncoding);
		}
		else if ( request.getContentType() == HTTPRestRequest.ContentType.XML )
		{
			// A String is taken as ready-made XML; any other object is serialized by the context's
			// default XML serializer under the semantic type.
			if ( !(requestContent instanceof String) )
			{
				XSerializerFactory xmlSerializerFactory = context.getXSerializerFactory();
				XSerializer xmlSerializer = xmlSerializerFactory.getDefaultSerializer();
				requestContent = xmlSerializer.serialize( request.getSematicType(), requestContent );
			}
			requestContent = ((String)requestContent).getBytes(httpRequestPayloadEncoding);
		}
		else if ( request.getContentType() == HTTPRestRequest.ContentType.String )
		{
			// Decoded byte_array content is sent as it is; other content uses the platform default
			// charset, not httpRequestPayloadEncoding.
			requestContent = requestContent instanceof byte[] ? requestContent : requestContent.toString().getBytes();
		}
		else
		{
			// An unknown content type returns this text without any send.
			return "Unknown content type: " + request.getContentType();
		}

		return contentHttpCall( request, (byte[])requestContent, getAdditionalHeaders( request.getContentType() ) );
	}

	/**
	 * Sends the full URI with query and no body, passing an empty string as the body for PUT and
	 * PATCH; the reply bytes are decoded with the platform default charset.
	 */
	private String queryHttpCall( HTTPRestRequest request, String file ) throws IOException, ModuleException
	{
		HTTPClientResponse resp = null;

		ctx.logDebug( "file: " + file );

		if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.GET )
		{
			resp = sfConnection.getHttpClient().Get( file );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.POST )
		{
			resp = sfConnection.getHttpClient().Post( file );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.PUT )
		{
			resp = sfConnection.getHttpClient().Put( file, "" );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.PATCH )
		{
			resp = sfConnection.getHttpClient().Patch( file, "" );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.DELETE )
		{
			resp = sfConnection.getHttpClient().Delete( file );
		}
		else
		{
			return "Unknown http verb: " + request.getHttpVerb();
		}

		return new String( resp.getData() );
	}

	/**
	 * Sends the body bytes with the extra headers for POST, PUT and PATCH; GET and DELETE drop the
	 * body even though it was built and logged.
	 */
	private String contentHttpCall( HTTPRestRequest request, byte[] data, NVPair[] additionalHeaders ) throws IOException, ModuleException
	{
		String file = request.getURI();
		HTTPClientResponse resp = null;

		ctx.logDebug( "file: " + file );
		ctx.logDebug( "data: " + new String( data, httpRequestPayloadEncoding ) );

		if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.GET )
		{
			ctx.logDebug( "Skip content for HTTP Get" );
			resp = sfConnection.getHttpClient().Get( file, "", additionalHeaders );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.POST )
		{
			resp = sfConnection.getHttpClient().Post( file, data, additionalHeaders );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.PUT )
		{
			resp = sfConnection.getHttpClient().Put( file, data, additionalHeaders );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.PATCH )
		{
			resp = sfConnection.getHttpClient().Patch( file, data, additionalHeaders );
		}
		else if ( request.getHttpVerb() == HTTPRestRequest.HTTPVerb.DELETE )
		{
			ctx.logDebug( "Skip content for HTTP Delete" );
			resp = sfConnection.getHttpClient().Delete( file, additionalHeaders );
		}
		else
		{
			return "Unknown http verb: " + request.getHttpVerb();
		}

		return new String( resp.getData() );
	}

	/**
	 * Only JSON and XML get an explicit Content-Type header; String content is sent with an empty
	 * header array.
	 */
	private NVPair[] getAdditionalHeaders( HTTPRestRequest.ContentType contentType )
	{
		if ( contentType == HTTPRestRequest.ContentType.JSON )
		{
			return new NVPair[] { new NVPair("Content-Type", "application/json") };
		}
		else if ( contentType == HTTPRestRequest.ContentType.XML )
		{
			return new NVPair[] { new NVPair("Content-Type", "application/xml") };
		}
		else
		{
			return new NVPair[] {};
		}
	}

	/**
	 * Service properties win over the caller's values: empty URI or semantic type strings count as
	 * unset, while the enum fields only need to be non-null. The request is changed in place, so
	 * the resend after token renewal reuses the overridden values.
	 */
	private void applySettings( HTTPRestRequest request )
	{
		if ( httpVerb != null )
			request.setHttpVerb( httpVerb );

		if ( uri != null && !uri.isEmpty() )
			request.setURI( uri );

		if ( contentType != null )
			request.setContentType( contentType );

		if ( requestType != null )
			request.setRequestType( requestType );

		if ( sematicType != null && !sematicType.isEmpty() )
			request.setSematicType( sematicType );
	}

	/**
	 * Tries to read the reply as an SFInvokeResponse first; if that fails, an invalid-session
	 * reply gives -1 with the eInvalidAccessToken marker, and any other reply gives -1 with its
	 * raw text.
	 */
	private SFInvokeResponse parseSFInvokeResponse( byte[] response )
	{
		try
		{
			return (SFInvokeResponse)jsonSerializer.deserialize( "SFInvokeResponse", response );
		}
		catch ( SerializerException e )
		{
			ctx.logDebug( "Cannot deserialize response to SFInvokeResponse. Check for invalid token." );

			try
			{
				if ( isInvalidTokenResponse( response ) )
					return new SFInvokeResponse( -1, eInvalidAccessToken );
				else
					return new SFInvokeResponse( -1, new String(response) );
			}
			catch ( Exception e1 )
			{
				ctx.logError( "Cannot deserialize response: " + new String(response) );
				ctx.logDebug( "Exception message: " + e1.getMessage() );
				return new SFInvokeResponse( -1, "Cannot deserialize response: " + new String(response) );
			}
		}
	}

	/**
	 * Returns true only if the reply, with its first and last bytes removed, parses as an
	 * ErrorResponse whose errorCode is INVALID_SESSION_ID; for example
	 * [{"errorCode":"INVALID_SESSION_ID"}] is trimmed to the inner object. Any parse failure
	 * returns false.
	 */
	private boolean isInvalidTokenResponse( byte[] response )
	{
		// Too short to hold an enclosed error object
		if ( response.length < 2 )
			return false;

		// Strip the enclosing first and last characters before deserializing
		byte[] prResp = Arrays.copyOfRange( response, 1, response.length - 1 );

		ErrorResponse errResp;
		try {
			errResp = (ErrorResponse)jsonSerializer.deserialize( "ErrorResponse", prResp );
		}catch ( Exception e ) {
			ctx.logDebug( "" + new String( response ) );
			ctx.logDebug( "" + new String( prResp ) );
			ctx.logError( "isInvalidTokenResponse serialization failed" );
			return false;
		}

		// A missing error code counts as a valid token.
		if ( errResp.getErrorCode() != null && errResp.getErrorCode().equals( "INVALID_SESSION_ID" ) )
		{
			ctx.logError( eInvalidAccessToken );
			return true;
		}
		else
		{
			return false;
		}
	}

}
