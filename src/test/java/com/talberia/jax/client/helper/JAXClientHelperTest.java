/*
 * Runs JAXClientHelper against an in-process server that echoes each request's method, URI,
 * Accept, Content-Type, X-Test header and body as JSON. A Spy filter, which Jersey adds to every
 * client, records the last client configuration and whether the response body was closed. This
 * lets the tests see resource handling that the helper does not expose.
 */
package com.talberia.jax.client.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.internal.spi.AutoDiscoverable;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the helper and its requests against a server on 127.0.0.1 that answers with what it got,
 * as JSON; a path ending in /missing answers 404.
 */
public class JAXClientHelperTest {

	/**
	 * Gson fills these fields from the echo map keys of the same name.
	 */
	static class Echo {
		String method, uri, accept, contentType, header, body;
	}

	/**
	 * Found by Jersey through META-INF/services on every client; keeps the last request's client
	 * settings and whether the last response's body was closed.
	 */
	public static class Spy implements AutoDiscoverable, ClientRequestFilter, ClientResponseFilter {
		/**
		 * Static and overwritten by every request, so a test must read it right after its own
		 * call.
		 */
		static Configuration configuration;
		static boolean bodyClosed;

		public void configure(FeatureContext context) {
			context.register(Spy.class);
		}

		public void filter(ClientRequestContext request) {
			configuration = request.getConfiguration();
		}

		public void filter(ClientRequestContext request, ClientResponseContext response) {
			// Reset for each response, so a value left by an earlier call cannot pass the check.
			bodyClosed = false;
			// Wrapping the entity stream lets the spy see when the reader closes it.
			response.setEntityStream(new FilterInputStream(response.getEntityStream()) {
				public void close() throws IOException {
					bodyClosed = true;
					super.close();
				}
			});
		}
	}

	static HttpServer server;
	static String baseUrl;
	JAXClientHelper helper = new JAXClientHelper();

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> echo = new HashMap<>();
			echo.put("method", exchange.getRequestMethod());
			echo.put("uri", exchange.getRequestURI().toString());
			echo.put("accept", exchange.getRequestHeaders().getFirst("Accept"));
			echo.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
			echo.put("header", exchange.getRequestHeaders().getFirst("X-Test"));
			// The \A delimiter and a dot-all match read the whole body as one string.
			echo.put("body", new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").findWithinHorizon("(?s).*", 0));
			byte[] out = new Gson().toJson(echo).getBytes("UTF-8");
			// A path such as /api/missing gets 404, so the error path can be tested.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		// The base includes /api, so a relative path such as items reaches the server as
		// /api/items.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void initHelper() throws Exception {
		// JUnit makes a new instance for each test, so every test starts from a freshly set-up
		// helper, even after a test closes its client.
		helper.init("shop-1", "shop", baseUrl, 5000, 5000, 2);
	}

	@Test
	public void settingsFromFileSetUpTheHelperAndAbsentKeysKeepDefaults() throws Exception {
		File file = File.createTempFile("jax-client", ".xml");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(("<config><CLIENT_ID>shop-9</CLIENT_ID><TARGET_API_BASE_URL>" + baseUrl
					+ "</TARGET_API_BASE_URL><TARGET_API_READ_TIMEOUT>7000</TARGET_API_READ_TIMEOUT></config>").getBytes("UTF-8"));
		}
		JAXClientHelper fromFile = new JAXClientHelper();
		// Only three keys are set; the assertions below fix the defaults for the rest: an empty
		// name, a 30000 connect timeout and a pool of 100.
		fromFile.init(file.getPath());

		assertEquals("shop-9", fromFile.clientId);
		assertEquals("", fromFile.clientName);
		assertEquals(7000, fromFile.readTimeout);
		assertEquals(30000, fromFile.connectTimeout);
		assertEquals(100, fromFile.poolSize);
		assertEquals("/api/items", fromFile.createMethod("t1", "items").get(Echo.class).uri);
	}

	@Test
	public void malformedBaseUrlIsRefused() throws Exception {
		try {
			// The space in the host makes the URL unparsable, and init must throw
			// URISyntaxException.
			helper.init("shop-1", "shop", "http://bad host/api", 5000, 5000, 2);
			fail();
		}catch(URISyntaxException e) {}
	}

	@Test
	public void getSendsPathRepeatedQueryKeysAndNamedHeadersAsJson() throws Exception {
		HashMap<String, Object> headers = new HashMap<>();
		headers.put("X-Test", "v1");
		// Entries with an empty or null name must not break the request.
		headers.put("", "skipped");
		headers.put(null, "skipped");
		JAXClientRequest request = helper.createMethod("t2", "items", headers);
		// The same key added twice keeps both values in order, giving ?k=a&k=b.
		request.queryParam("k", "a");
		request.queryParam("k", "b");

		Echo echo = request.get(Echo.class);
		assertEquals("GET", echo.method);
		assertEquals("/api/items?k=a&k=b", echo.uri);
		assertEquals("v1", echo.header);
		// With no media type given, the request asks for JSON.
		assertEquals(MediaType.APPLICATION_JSON, echo.accept);

		// The fourth argument sets Accept to text/plain, and get() with no class returns the raw
		// body.
		String text = helper.createMethod("t3", "items", null, MediaType.TEXT_PLAIN_TYPE).get();
		assertEquals(MediaType.TEXT_PLAIN, new Gson().fromJson(text, Echo.class).accept);
	}

	@Test
	public void postSendsObjectsAsJsonAndRawBodiesAsGiven() throws Exception {
		Map<String, Object> input = new HashMap<>();
		input.put("name", "pen");
		// A map body goes out as JSON text with a JSON Content-Type.
		Echo echo = helper.createMethod("t4", "orders").post(input, Echo.class);
		assertEquals("POST", echo.method);
		assertEquals("{\"name\":\"pen\"}", echo.body);
		assertEquals(MediaType.APPLICATION_JSON, echo.contentType);

		// The third argument sets Content-Type, and a string body is sent unchanged.
		String text = helper.createMethod("t5", "notes", MediaType.TEXT_PLAIN_TYPE, null).post("raw text");
		echo = new Gson().fromJson(text, Echo.class);
		assertEquals("raw text", echo.body);
		assertEquals(MediaType.TEXT_PLAIN, echo.contentType);
	}

	@Test
	public void statusOf400OrAboveThrowsWithStatusAndTransid() throws Exception {
		try {
			helper.createMethod("t6", "missing").get();
			fail();
		}catch(WebApplicationExceptionMessage e) {
			assertEquals(404, e.getResponse().getStatus());
			assertTrue(e.getMessage().contains("t6"));
			// The helper must close the error response's body before throwing.
			assertTrue(Spy.bodyClosed);
		}
		try {
			// With no WebTarget, callUrl builds its own from the URL and throws the same exception
			// type.
			JAXClientHelper.callUrl("t7", null, baseUrl + "/missing", "GET", null, null, null, null, 0, 0, 0);
			fail();
		}catch(WebApplicationExceptionMessage e) {
			assertEquals(404, e.getResponse().getStatus());
		}
	}

	@Test
	public void callUrlByUrlOrWebTargetAndRefusesAnEmptyUrl() throws Exception {
		String text = JAXClientHelper.callUrl("t8", null, baseUrl + "/one?x=1", "GET", null, null, null, null, 0, 0, 2);
		assertEquals("/api/one?x=1", new Gson().fromJson(text, Echo.class).uri);
		// The configuration seen by the spy is the one callUrl built, and its client and scheduled
		// executor must both be shut once the call returns.
		ClientConfig built = (ClientConfig) Spy.configuration;
		assertTrue(built.getClient().isClosed());
		assertTrue(built.getScheduledExecutorService().isShutdown());

		// When a WebTarget is given, the empty URL goes unused and the lower-case post is still
		// sent as POST.
		text = JAXClientHelper.callUrl("t9", JAXClientHelper.createWebTarget(baseUrl + "/two", 1000, 1000, 1), "", "post", MediaType.TEXT_PLAIN_TYPE, null, null, "hello", 0, 0, 0);
		Echo echo = new Gson().fromJson(text, Echo.class);
		assertEquals("POST", echo.method);
		assertEquals("hello", echo.body);

		try {
			// With neither a target nor a URL, the call fails with a message naming the transid.
			JAXClientHelper.callUrl("t10", null, "", "GET", null, null, null, null, 0, 0, 0);
			fail();
		}catch(Exception e) {
			assertTrue(e.getMessage().contains("t10"));
		}
	}

	@Test
	public void closeClosesTheSharedClient() throws Exception {
		// Closing one request closes the helper's shared client, so its next request throws
		// IllegalStateException.
		helper.createMethod("t11", "items").close();
		try {
			helper.createMethod("t12", "items").get();
			fail();
		}catch(IllegalStateException e) {}
	}

	@Test
	public void mainPrintsTheBodyOfTheUrlItIsGiven() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Restored in finally, so later output still reaches the console even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JAXClientHelper.main(new String[] { baseUrl + "/by-hand" });
		}finally {
			System.setOut(out);
		}
		// main must fetch the URL given as its first argument and print the echoed JSON.
		assertTrue(printed.toString("UTF-8").contains("\"uri\":\"/api/by-hand\""));
	}
}
