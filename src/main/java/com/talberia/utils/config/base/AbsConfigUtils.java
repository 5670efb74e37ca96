/*
 * Loads an XML settings file and lets a subclass copy values out of it, then keeps them fresh in
 * one of two ways: the file-change strategy makes xmlConfig re-read a changed file, and a
 * background loop re-runs the subclass hooks.
 */
package com.talberia.utils.config.base;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of a settings class: startLoad() loads the XML file into xmlConfig, then readProperties()
 * copies the values it needs. With autoReload, xmlConfig re-reads the file once it has changed; with
 * runReloader, a daemon thread calls readProperties() and reloadProcess() every reloadDelay ms.
 */
public abstract class AbsConfigUtils {

	protected static Log logger = LogFactory.getLog(AbsConfigUtils.class);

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
		if(autoReload) {
			FileChangedReloadingStrategy strategy = new FileChangedReloadingStrategy();
			// The strategy compares the file's modification time at most once per reloadDelay ms,
			// and only when a property is read.
			strategy.setRefreshDelay(reloadDelay);
			xmlConfig.setReloadingStrategy(strategy);
		}
		// Runs once before any reloader starts, so the values are in place by the time startLoad
		// returns.
		readProperties();
		if(runReloader) {
			Thread reloader = new Thread(() -> {
				while(true) {
					try {
						Thread.sleep(reloadDelay);
						readProperties();
						reloadProcess();
					}catch(Exception e) {
						logger.error(String.format("config: %s, reload failed", configFiles), e);
					}
				}
			}, "config-reloader");
			// Daemon, so the endless loop never keeps the JVM alive.
			reloader.setDaemon(true);
			reloader.start();
		}
	}

	public abstract void readProperties() throws Exception;

	public abstract void reloadProcess() throws Exception;
}
