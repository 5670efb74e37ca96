/*
 * Describes one call against a base URI plus path on a Client it is given, and runs it as GET or
 * POST. The result comes back as the body string or, through Gson, as an object. The URI builder
 * stays open, so queryParam calls made before invoke add to the URL; each invoke builds a fresh
 * target from its current state. Media types left null are set to JSON on the first invoke and
 * stay that way.
 */
package com.talberia.jax.client.helper;

import com.google.gson.Gson;
import com.talberia.utils.webservice.EntityToJson;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JAXClientRequest {
	
	protected static Log logger = LogFactory.getLog(JAXClientRequest.class);

	protected String _transid;
	protected final Client _client;
	protected UriBuilder _uriBuilder;
	protected HashMap<String, Object> _headers;
	protected final Gson gson = new Gson();
	protected MediaType _inputMediaType;
	protected MediaType _targetMediaType;
	
	public JAXClientRequest(String transid, Client client, URI baseUrl, String path, MediaType inputMediaType, MediaType targetMediaType, HashMap<String,Object> headers) {
		_transid = transid;
		_client = client;
		_uriBuilder = UriBuilder.fromUri(baseUrl);
		_uriBuilder = _uriBuilder.path(path);
		_inputMediaType = inputMediaType;
		_targetMediaType = targetMediaType;
		_headers = headers;
	}
	
	/**
	 * The input is turned into a string by EntityToJson before posting, and Gson parses the reply
	 * string into returnType.
	 */
	public <T> T post(Object input, Class<T> returnType) throws Exception {
		String resp = post(new EntityToJson(input).toString());
		return gson.fromJson(resp, returnType);
	}
	
	
	public <T> T get(Class<T> returnType) throws Exception {
		String resp = get();
		return gson.fromJson(resp, returnType);
	}
	
	
	/**
	 * postBody goes into Entity.entity as it is, with the input media type, so a String is sent
	 * unchanged.
	 */
	public String post(Object postBody) throws Exception {
		return invoke("POST", postBody);
	}
	
	public String get() throws Exception {
		return invoke("GET", null);
	}
	
	/**
	 * Any method other than POST, in any case, runs as GET, and postBody is then only logged.
	 */
	public String invoke(String method, Object postBody) throws Exception {
		
		String urlCall = _uriBuilder.toString();
		WebTarget webTarget = _client.target(urlCall);
		Response response = null;
		Invocation.Builder builder = null;

		// Defaults are written back to the fields, so later invokes on this request also use JSON.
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

		if(method.equalsIgnoreCase("POST")) {
			Entity<?> entityReq = Entity.entity(postBody, _inputMediaType);
			logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity request: %s", _transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, entityReq));
			response = builder.post(entityReq);
		}else {
			logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity request: %s", _transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, ""));
			response = builder.get();
		}

		logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, response: %s", _transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, response));

		// A status of 400 or more closes the response and throws with a response rebuilt from the
		// status alone; the body is not read.
		if(response.getStatus() >= 400) {
			response.close();
			throw new WebApplicationExceptionMessage(_transid, Response.status(response.getStatusInfo()).build());
		}
		
		String entityResp = response.readEntity(String.class);
		logger.info(String.format("transid: %s, URL: %s, method: %s, inputMediaType: %s, targetMediaType: %s, postBody: %s, entity response: %s", _transid, urlCall, method, _inputMediaType, _targetMediaType, postBody, entityResp));
		response.close();
		return entityResp;
	}
	
	/**
	 * Appends to the builder and never removes anything, so two calls with key a and values 1 then
	 * 2 send a=1&a=2. It must come before invoke to take effect.
	 */
	public void queryParam(String key, Object value ) {
		_uriBuilder.queryParam(key, value);
	}
	
	/**
	 * _client is the one passed in, which createMethod shares across every request it creates, so
	 * this close reaches all of them. Any exception from close is ignored.
	 */
	public void close() {
		if(_client != null) {
			try {
				_client.close();
			}catch(Exception e) {}
		}
	}
	
	
}
