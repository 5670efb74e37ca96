/*
 * Carries the failed response and a message such as "transid: t6, status: 404 Not Found", built
 * from the transid, status code and reason phrase.
 */
package com.talberia.jax.client.helper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Thrown for a status of 400 or above; keeps the response, and its message names the transid and
 * the status.
 */
public class WebApplicationExceptionMessage extends WebApplicationException {

	private static final long serialVersionUID = 1L;

	public WebApplicationExceptionMessage(String transid, Response response) {
		super(String.format("transid: %s, status: %s %s", transid, response.getStatus(), response.getStatusInfo().getReasonPhrase()), response);
	}
}
