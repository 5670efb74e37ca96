/*
 * Holds the settings a JAX-RS client needs (client identity, target base URL, connect and read
 * timeouts, pool size), which readProperties fills from the loaded configuration. Each key falls
 * back to the field's current value, so the initialisers act as defaults. reloadProcess does
 * nothing here.
 */
package com.talberia.jax.client.config;

import com.talberia.utils.config.base.AbsConfigUtils;

public class JaxClientConfig extends AbsConfigUtils{

	public JaxClientConfig(String configFiles, boolean autoReload, long reloadDelay, boolean runReloader) {
		super(configFiles, autoReload, reloadDelay, runReloader);
	}
	
	public String CLIENT_ID = "";
	public String CLIENT_NAME = "";
	public String TARGET_API_BASE_URL = "";
	/**
	 * Milliseconds, since JAXClientHelper passes it unchanged to Jersey's CONNECT_TIMEOUT
	 * property.
	 */
	public int TARGET_API_CONNECT_TIMEOUT = 30000;
	public int TARGET_API_READ_TIMEOUT = 30000;
	public int TARGET_API_CLIENT_POOL_SIZE = 100;
	
	@Override
	public void readProperties() throws Exception {
		CLIENT_ID = xmlConfig.getString("CLIENT_ID", CLIENT_ID);
		CLIENT_NAME = xmlConfig.getString("CLIENT_NAME", CLIENT_NAME);
		TARGET_API_BASE_URL = xmlConfig.getString("TARGET_API_BASE_URL", TARGET_API_BASE_URL);
		TARGET_API_CONNECT_TIMEOUT = xmlConfig.getInt("TARGET_API_CONNECT_TIMEOUT", TARGET_API_CONNECT_TIMEOUT);
		TARGET_API_READ_TIMEOUT = xmlConfig.getInt("TARGET_API_READ_TIMEOUT", TARGET_API_READ_TIMEOUT);
		TARGET_API_CLIENT_POOL_SIZE = xmlConfig.getInt("TARGET_API_CLIENT_POOL_SIZE", TARGET_API_CLIENT_POOL_SIZE);
	}

	@Override
	public void reloadProcess() throws Exception {
		
	}
}
