/*
 * Builds Jersey HTTP clients and runs GET or POST calls that return the response body as a string.
 * On the instance path, init(configFile) loads JaxClientConfig, and the six-argument init then
 * builds one Client with timeouts and a scheduled thread pool. Each createMethod then hands that
 * Client and the base URI to a new JAXClientRequest. An init must run before createMethod, because
 * client and baseUrl are passed on as they stand. The static path, callUrl, needs no instance:
 * given only a URL, it builds a throwaway client through createWebTarget and releases it when the
 * call ends.
 */
package com.talberia.jax.client.helper;

import com.talberia.jax.client.config.JaxClientConfig;
import com.talberia.utils.textbase.StringUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

public class JAXClientHelper {
	
	protected String clientId;
	protected String clientName;
	protected URI baseUrl;
	protected int connectTimeout;
	protected int readTimeout;
	protected int poolSize;
	/**
	 * Shared by every JAXClientRequest that createMethod returns; rebuilt on each six-argument
	 * init.
	 */
	protected Client client;
	protected JaxClientConfig jaxClientConfig;
	
	protected static Log logger = LogFactory.getLog(JAXClientHelper.class);
	
	/**
	 * Builds the config with auto-reload and the reloader both off, loads it, logs every value,
	 * then delegates to the six-argument init with those values.
	 */
	public void init(String configFile) throws Exception {
		jaxClientConfig = new JaxClientConfig(configFile, false, 0, false);
		jaxClientConfig.startLoad();
		
		logger.info(String.format("CLIENT_ID: %s, CLIENT_NAME: %s, TARGET_API_BASE_URL: %s, TARGET_API_CONNECT_TIMEOUT: %s, TARGET_API_READ_TIMEOUT: %s, TARGET_API_CLIENT_POOL_SIZE: %s",
				jaxClientConfig.CLIENT_ID, jaxClientConfig.CLIENT_NAME, jaxClientConfig.TARGET_API_BASE_URL, jaxClientConfig.TARGET_API_CONNECT_TIMEOUT, jaxClientConfig.TARGET_API_READ_TIMEOUT, jaxClientConfig.TARGET_API_CLIENT_POOL_SIZE));
		
		init(jaxClientConfig.CLIENT_ID,
				jaxClientConfig.CLIENT_NAME,
				jaxClientConfig.TARGET_API_BASE_URL,
				jaxClientConfig.TARGET_API_CONNECT_TIMEOUT,
				jaxClientConfig.TARGET_API_READ_TIMEOUT,
				jaxClientConfig.TARGET_API_CLIENT_POOL_SIZE);
	}
	
	public void init(String clientId, String clientName, String uri, int connectTimeout, int readTimeout, int poolSize) throws Exception {
		this.clientId = clientId;
		this.clientName = clientName;
		// clientId and clientName are already stored when a malformed string makes new URI throw
		// URISyntaxException, and no new client is built in that case.
		this.baseUrl = new URI(uri);
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.poolSize = poolSize;

		ClientConfig clientConfig = new ClientConfig();
		clientConfig.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout);
		clientConfig.property(ClientProperties.READ_TIMEOUT, readTimeout);
		// newScheduledThreadPool throws IllegalArgumentException for a negative poolSize. This
		// path does not apply createWebTarget's defaults for non-positive values.
		clientConfig.scheduledExecutorService(Executors.newScheduledThreadPool(poolSize));
		client = ClientBuilder.newClient(clientConfig);
	}
	
	/**
	 * The four overloads differ only in which media types and headers they pass; null media types
	 * become JSON later, in JAXClientRequest.invoke.
	 */
	public JAXClientRequest createMethod(String transid, String path) {
		return new JAXClientRequest(transid, client, baseUrl, path, null, null, null);
	}
	
	public JAXClientRequest createMethod(String transid, String path, HashMap<String,Object> headers) {
		return new JAXClientRequest(transid, client, baseUrl, path, null, null, headers);
	}
	
	public JAXClientRequest createMethod(String transid, String path, MediaType inputMediaType, MediaType targetMediaType) {
		return new JAXClientRequest(transid, client, baseUrl, path, inputMediaType, targetMediaType, null);
	}
	
	public JAXClientRequest createMethod(String transid, String path, MediaType inputMediaType, MediaType targetMediaType, HashMap<String,Object> headers) {
		return new JAXClientRequest(transid, client, baseUrl, path, inputMediaType, targetMediaType, headers);
	}

	/**
	 * A blank urlCall is rejected before any client is made. Timeouts of zero or less become 30000
	 * ms, and a pool is attached only when poolSize is above zero. For example, (url, 0, 5000, 0)
	 * gives 30000 connect, 5000 read and no scheduled pool of its own.
	 */
	public static WebTarget createWebTarget(String urlCall, int connectTimeout, int readTimeout, int poolSize) throws Exception {
		if(StringUtil.isNullOrEmpty(urlCall)) {
			throw new Exception("urlCall cannot null or empty");
		}
		
		ClientConfig clientConfig = new ClientConfig();
		clientConfig.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout <= 0 ? 30000 : connectTimeout);
		clientConfig.property(ClientProperties.READ_TIMEOUT, readTimeout <= 0 ? 30000 : readTimeout);
		if(poolSize > 0) {
			clientConfig.scheduledExecutorService(Executors.newScheduledThreadPool(poolSize));
		}
		
		// A new Client is made on each call, and the caller can reach it through the returned
		// target's configuration, as callUrl does to close it.
		Client _client = ClientBuilder.newClient(clientConfig);
		
		return _client.target(urlCall);
	}
	
	/**
	 * Uses webTarget when one is given, taking urlCall from its URI only for logging. Otherwise it
	 * builds a target from urlCall and frees it in the finally block. Media types default to JSON,
	 * and headers with null or empty keys are skipped. A method of POST in any case posts
	 * postBody, and anything else runs as GET.
	 */
	public static String callUrl(String transid, WebTarget webTarget, String urlCall, String method, MediaType _inputMediaType, MediaType _targetMediaType, HashMap<String,Object> _headers, Object postBody, int connectTimeout, int readTimeout, int poolSize) throws Exception {
		ClientConfig ownConfig = null;
		if(webTarget == null) {
			if (StringUtil.isNullOrEmpty(urlCall)) {
				throw new Exception(String.format("transid: %s, urlCall cannot null or empty", transid));
			}
			webTarget = createWebTarget(urlCall, connectTimeout, readTimeout, poolSize);
			// A non-null ownConfig marks the client as created here; a target supplied by the
			// caller is never closed by this method.
			ownConfig = (ClientConfig) webTarget.getConfiguration();
		}else {
			urlCall = webTarget.getUri().toString();

		}
		
		try {
			Response response = null;
			Invocation.Builder builder = null;
		
			if(_inputMediaType == null) {
				_inputMediaType = MediaType.APPLICATION_JSON_TYPE;
			}
		
			if(_targetMediaType == null) {
				_targetMediaType = MediaType.APPLICATION_JSON_TYPE;
			}
		
			builder = webTarget.request(_targetMediaType);

			if(_headers != null) {
				if(!_headers.isEmpty()) {
					for (Map.Entry<String, Object> header : _headers.entrySet()) {
						if(header.getKey() != null && !header.getKey().isEmpty()) {
							builder.header(header.getKey(), header.getValue());
						}
					}
				}
			}

			// method must not be null, since equalsIgnoreCase is called on it; for example, "put"
			// falls to the GET branch.
			if(method.equalsIgnoreCase("POST")) {
				Entity<?> entityReq = Entity.entity(postBody, _inputMediaType);
				logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity request: %s", transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, entityReq));
				response = builder.post(entityReq);
			}else {
				logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity request: %s", transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, ""));
				response = builder.get();
			}

			logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, response: %s", transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, response));

			// A status of 400 or more throws with a response rebuilt from the status alone, so the
			// original body is never read.
			if(response.getStatus() >= 400) {
				response.close();
				throw new WebApplicationExceptionMessage(transid, Response.status(response.getStatusInfo()).build());
			}
		
			// readEntity consumes the stream, so the body is logged from this string and the
			// response is closed after.
			String entityResponse = response.readEntity(String.class);
			logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity response: %s", transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, entityResponse));
			response.close();
			return entityResponse;
		}finally {
			// The Client and pool built above for urlCall serve this call alone.
			if(ownConfig != null) {
				// The null check covers a non-positive poolSize, where createWebTarget attached no
				// pool to shut down.
				ownConfig.getClient().close();
				if(ownConfig.getScheduledExecutorService() != null) {
					ownConfig.getScheduledExecutorService().shutdown();
				}
			}
		}
	}
	
	/**
	 * Manual check: sends a GET to args[0], or to a built-in sample URL, with 10-second timeouts
	 * and a one-thread pool. It prints the body, or null if the call threw.
	 */
	public static void main(String[] args) {
		String callUrl = args.length > 0 ? args[0] : "http://203.0.113.10:10100/cms/api/report/revenue?channel=cms&transid=xxx&start_time=02-02-2020_14:00:00&end_time=02-02-2020_14:00:00";
		String response = null;
		try {
			response = callUrl("XXX", null, callUrl, "GET", null, null, null, "", 10000, 10000, 1);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(response);
		
	}
	
}
