/*
 * Wraps any object so that printing or concatenating it yields its Gson JSON text.
 */
package com.talberia.utils.webservice;

import com.google.gson.Gson;

/**
 * An object whose toString() is its JSON text, written by Gson.
 */
public class EntityToJson {

	/**
	 * One Gson instance serves every wrapper.
	 */
	protected static final Gson gson = new Gson();
	protected final Object entity;

	public EntityToJson(Object entity) {
		this.entity = entity;
	}

	@Override
	public String toString() {
		return gson.toJson(entity);
	}
}
