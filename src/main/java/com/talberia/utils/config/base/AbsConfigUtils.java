package com.talberia.utils.config.base;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * Base of a settings class: startLoad() loads the XML file into xmlConfig, then readProperties()
 * copies the values it needs.
 */
public abstract class AbsConfigUtils {

	protected String configFiles;
	protected boolean autoReload;
	protected long reloadDelay;
	protected boolean runReloader;
	protected XMLConfiguration xmlConfig;

	public AbsConfigUtils(String configFiles, boolean autoReload, long reloadDelay, boolean runReloader) {
		this.configFiles = configFiles;
		this.autoReload = autoReload;
		this.reloadDelay = reloadDelay;
		this.runReloader = runReloader;
	}

	public void startLoad() throws Exception {
		xmlConfig = new XMLConfiguration(configFiles);
		readProperties();
	}

	public abstract void readProperties() throws Exception;

	public abstract void reloadProcess() throws Exception;
}
