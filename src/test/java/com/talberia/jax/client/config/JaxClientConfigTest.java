/*
 * Checks that a settings file rewritten after startLoad reaches the config's fields through the
 * reloader thread, and that reloadProcess gets called.
 */
package com.talberia.jax.client.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class JaxClientConfigTest {

	static void write(File file, String clientId) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("<config><CLIENT_ID>" + clientId + "</CLIENT_ID></config>").getBytes("UTF-8"));
		}
	}

	@Test
	public void changedFileReachesTheFieldsAndReloadProcessRuns() throws Exception {
		File file = File.createTempFile("jax-client", ".xml");
		file.deleteOnExit();
		write(file, "shop-1");
		AtomicInteger reloads = new AtomicInteger();
		// Turns on reload on file change, a 50 ms delay and the reloader thread; the override
		// counts reloadProcess calls.
		JaxClientConfig config = new JaxClientConfig(file.getPath(), true, 50, true) {
			@Override
			public void reloadProcess() {
				reloads.incrementAndGet();
			}
		};
		config.startLoad();
		assertEquals("shop-1", config.CLIENT_ID);

		write(file, "shop-2");
		// Moving the modification time ahead makes the change visible even when both writes fall
		// in the same timestamp tick.
		file.setLastModified(System.currentTimeMillis() + 10000);
		// Polls for up to 100 × 50 ms, about 5 s.
		for(int i = 0; i < 100 && !"shop-2".equals(config.CLIENT_ID); i++) {
			Thread.sleep(50);
		}
		assertEquals("shop-2", config.CLIENT_ID);
		assertTrue(reloads.get() > 0);
	}
}
